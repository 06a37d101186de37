import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/*
 * The world around the player, through the game as GameMidlet builds it: the bat cluster, the
 * path enemy and the shot, the pickups and the reload they end in, and sprite collisions.
 */
public class WorldTest
{
	private GameCore game;

	@Before
	public void start() throws Exception
	{
		game = Phone.newGame().gameCanvas;
	}

	@Test
	public void theBatsAttackAndTheirContactCostsFiveHealth()
	{
		Phone.place(game, 1150, 152);
		for (int i = 0; i < 300 && PlayerController.state != 42; i++)
		{
			Phone.tick(game, 1);
		}
		assertEquals(42, PlayerController.state);
		assertEquals(95, PlayerController.health);
	}

	// burns the live member of the cluster with the fireball
	private void burn(BatSprite bats, int member)
	{
		PlayerController.fireState = 1;
		PlayerController.fireX = (short) (bats.points[member][0] - 6);
		PlayerController.fireY = bats.points[member][1];
		Phone.tick(game, 1);
	}

	@Test
	public void theFireballKillsAMemberForTenAndFourKillsOrMoreSendTheClusterAway()
	{
		Phone.place(game, 1060, 152);
		BatSprite bats = game.bats[0];
		burn(bats, 0);
		assertEquals(1, bats.states[0]);
		assertEquals(0, PlayerController.fireState);
		Phone.tick(game, 10);
		assertEquals(2, bats.states[0]);
		assertEquals(10, game.demonsKilled);

		for (int member = 1; member < 4; member++)
		{
			burn(bats, member);
			Phone.tick(game, 10);
		}
		assertEquals(40, game.demonsKilled);
		assertEquals(4, bats.mode);
		// the last member, burnt while the cluster rises, does not hold it back
		burn(bats, 4);
		Phone.tick(game, 10);
		assertEquals(50, game.demonsKilled);
		Phone.tick(game, 80);
		assertTrue(bats.posY <= -80);
		assertEquals(0, bats.checkDrop());
	}

	@Test
	public void theShotMarksThePathEnemyHitAndStopsAtAWall()
	{
		game.keyPressed(Canvas.KEY_NUM7);
		Phone.tick(game, 20);
		assertEquals(-1, LevelData.enemies[1][3]);
		assertEquals(0, PlayerController.shotState);
		assertTrue(PlayerController.shotX < 120);

		Phone.place(game, 250, 152);
		game.keyPressed(Canvas.KEY_NUM7);
		Phone.tick(game, 20);
		assertEquals(0, PlayerController.shotState);
		assertTrue(PlayerController.shotX > 260 && PlayerController.shotX < 288);
	}

	@Test
	public void takingEveryPickupRunsTheReloadAtTheLastCheckpoint()
	{
		Phone.place(game, 80, 152);
		Phone.place(game, 240, 152);
		assertEquals(2, game.collectedCount);
		assertEquals(0, PlayerController.state);
		Phone.place(game, 1400, 152);
		assertEquals(44, PlayerController.state);
		assertEquals(1400, game.checkpointX);
		Phone.tick(game, 29);
		assertEquals(0, PlayerController.state);
		assertEquals(5, GameCore.chapter);
		assertEquals(0, game.collectedCount);
		assertEquals(1408, GameCore.cameraX + PlayerController.offsetX);
		assertEquals(1, LevelData.objects[0][3]);
	}

	@Test
	public void aPickupIsTakenOnTheGroundSoItsCheckpointIsToo()
	{
		Phone.place(game, 240, 120);
		assertEquals(0, LevelData.objects[1][3]);
		Phone.tick(game, 6);
		assertEquals(1, LevelData.objects[1][3]);
		assertEquals(152, game.checkpointY);
	}

	@Test
	public void collisionBoxesFollowSizeAnchorAndMirror()
	{
		// the player's frame 0 is 16 x 36 with its anchor 4 px in; a bat is 20 x 20, anchor 10
		assertEquals(1, game.checkCollision(100, 100, 0, 0, 115, 100, 76, 0, 0));
		assertEquals(0, game.checkCollision(100, 100, 0, 4, 115, 100, 76, 0, 0));
		assertEquals(0, game.checkCollision(100, 100, 0, 0, 122, 100, 76, 0, 0));
		assertEquals(1, game.checkCollision(100, 100, 0, 0, 121, 100, 76, 0, 0));
		assertEquals(1, game.checkCollision(100, 100, 0, 4, 98, 100, 76, 4, 0));
		assertEquals(0, game.checkCollision(100, 100, 0, 0, 100, 126, 76, 0, 0));
	}
}
