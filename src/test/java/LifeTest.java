/*
 * Checks lives, deaths, persistence and the sound switch on games built from emptied record
 * stores. Each death starts in paint: health at 0 or less enters state 27 with the lock set and
 * plays sound 6 while sound is on, and loseLife runs once stateTimer reaches 30. The midlet is
 * kept so quit can be called; Phone.start then builds a new game on the same in-memory stores to
 * show what persisted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/*
 * Lives, the save that quit leaves and the next start continues, the best score and the sound
 * switch, through the game as GameMidlet builds it.
 */
public class LifeTest
{
	private GameMidlet midlet;
	private GameCore game;

	@Before
	public void start() throws Exception
	{
		midlet = Phone.newGame();
		game = midlet.gameCanvas;
	}

	private void assertBackAtTheCheckpointBlinking(int lives)
	{
		Phone.tick(game, 15);
		assertEquals(26, PlayerController.state);
		assertEquals(lives, game.lives);
		assertEquals(100, PlayerController.health);
		// No pickup has been taken, so the checkpoint is still startLevel's x 30.
		assertEquals(30, GameCore.cameraX + PlayerController.offsetX);
		assertTrue(GameCore.movementLocked);
		Phone.tick(game, 12);
		assertEquals(0, PlayerController.state);
		assertTrue(!GameCore.movementLocked);
	}

	@Test
	public void aHazardTileCostsALife()
	{
		Phone.place(game, 1002, 152);
		assertEquals(27, PlayerController.state);
		assertBackAtTheCheckpointBlinking(2);
	}

	@Test
	public void healthAtZeroCostsALife()
	{
		PlayerController.health = 0;
		Phone.tick(game, 1);
		assertEquals(27, PlayerController.state);
		assertBackAtTheCheckpointBlinking(2);
	}

	@Test
	public void theLastLifeStartsANewGame()
	{
		// With one life, loseLife drops lives to 0, so saveScores lifts the best score to 30 and
		// newGame resets lives to 3 and demonsKilled to 0.
		game.lives = 1;
		game.demonsKilled = 30;
		Phone.place(game, 1002, 152);
		Phone.tick(game, 15);
		assertEquals(3, game.lives);
		assertEquals(0, game.demonsKilled);
		assertEquals(30, game.bestScore);
		assertEquals(0, PlayerController.state);
	}

	@Test
	public void quitSavesTheCheckpointAndTheNextStartContinuesIt()
	{
		game.startTime -= 90000;
		// Standing at 240, 152 takes pickup 1 and makes that spot the checkpoint; the move to 600
		// takes nothing. The next start is expected back at 240, the checkpoint, not at 600.
		Phone.place(game, 240, 152);
		Phone.place(game, 600, 152);
		game.keyPressed(Canvas.KEY_STAR);

		game = Phone.start().gameCanvas;
		assertEquals(240, GameCore.cameraX + PlayerController.offsetX);
		assertEquals(1, LevelData.objects[1][3]);
		assertTrue(game.elapsedTime >= 90000 && game.elapsedTime < 95000);
	}

	@Test
	public void theBestScoreSurvivesARestartAndIsNotLowered()
	{
		game.demonsKilled = 50;
		midlet.quit();
		game = Phone.start().gameCanvas;
		assertEquals(50, game.bestScore);
		game.demonsKilled = 20;
		// saveScores keeps bestScore at 50 because 20 is not greater, and it writes 50 back.
		game.saveScores();
		game = Phone.start().gameCanvas;
		assertEquals(50, game.bestScore);
	}

	@Test
	public void soundPlaysOnlyWhileSwitchedOn()
	{
		PlayerController.health = 0;
		Phone.tick(game, 1);
		assertEquals(Player.STARTED, SoundManager.players[6].getState());
		// KEY_POUND switches sound off and stops every player. The 30 ticks let the first death
		// end, so the second death in the same state 27 plays no sound.
		game.keyPressed(Canvas.KEY_POUND);
		assertTrue(SoundManager.players[6].getState() != Player.STARTED);
		Phone.tick(game, 30);
		PlayerController.health = 0;
		Phone.tick(game, 1);
		assertEquals(27, PlayerController.state);
		assertTrue(SoundManager.players[6].getState() != Player.STARTED);
	}
}
