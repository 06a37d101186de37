/*
 * Drives each player move through the real key handlers on a freshly built game and checks the
 * state and map position that result. Every test gets a new game from Phone.newGame, so the static
 * player fields start from startLevel's idle pose at x 30, y 152. press and release send a key,
 * then run the given number of ticks, each tick being one paint of GameCore. Positions are map
 * pixels, camera plus player offset, as GameCore.paint computes them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/*
 * Each move as a player makes it: the keys on the game as GameMidlet builds it, on the shipped
 * chapter 5 map (see the README's legend for where each feature stands).
 */
public class ControlsTest
{
	private GameCore game;

	@Before
	public void start() throws Exception
	{
		game = Phone.newGame().gameCanvas;
	}

	private void press(int action, int ticks)
	{
		// A positive argument is a raw key code such as KEY_NUM1; a game action is passed negated,
		// so -Canvas.RIGHT becomes the phone's key code for RIGHT.
		game.keyPressed(action > 0 ? action : game.getKeyCode(-action));
		// A tick count of 0 delivers the key without painting, so the key only changes the state
		// and facing.
		Phone.tick(game, ticks);
	}

	private void release(int action, int ticks)
	{
		// Only negated game actions are released, so the argument is always turned back into a key
		// code.
		game.keyReleased(game.getKeyCode(-action));
		Phone.tick(game, ticks);
	}

	private static int x()
	{
		return GameCore.cameraX + PlayerController.offsetX;
	}

	private static int y()
	{
		return GameCore.cameraY + PlayerController.offsetY;
	}

	private static void assertAt(int state, int x, int y)
	{
		assertEquals("state", state, PlayerController.state);
		assertEquals("x", x, x());
		assertEquals("y", y, y());
	}

	@Test
	public void walkThenRunStopsAtTheStepAndClimbsIt()
	{
		press(-Canvas.RIGHT, 12);
		assertEquals(11, PlayerController.state);
		Phone.tick(game, 40);
		assertAt(0, 184, 152);
		// Standing at x 184, isStepAhead holds, so keyPressed enters state 12 with the lock set.
		// The climb ends one tile on and 24 px up: from 184, 152 to 192, 128.
		press(-Canvas.RIGHT, 1);
		assertEquals(12, PlayerController.state);
		Phone.tick(game, 15);
		assertAt(0, 192, 128);
	}

	@Test
	public void jumpLandsFiftySixPixelsOn()
	{
		// KEY_NUM1 from state 0 enters state 14 with the lock set. The test expects the peak 32 px
		// above the floor at y 120 and the landing at 86, which is 56 px past the start at 30.
		press(Canvas.KEY_NUM1, 9);
		assertEquals(14, PlayerController.state);
		assertEquals(120, y());
		Phone.tick(game, 16);
		assertAt(0, 86, 152);
	}

	@Test
	public void leapFromARun()
	{
		press(-Canvas.RIGHT, 16);
		// Once the walk has become state 11, KEY_NUM1 enters state 13 and keeps the current frame.
		press(Canvas.KEY_NUM1, 4);
		assertEquals(13, PlayerController.state);
		assertTrue(y() < 120);
		Phone.tick(game, 12);
		assertAt(0, 132, 152);
	}

	@Test
	public void diveOffTheEdgeOfARun()
	{
		Phone.place(game, 352, 128);
		// State 11 is set directly because keyPressed sends DOWN to state 30 only from state 11.
		PlayerController.state = 11;
		Phone.tick(game, 1);
		press(-Canvas.DOWN, 4);
		assertEquals(30, PlayerController.state);
		assertTrue(x() > 360 && y() > 128);
		Phone.tick(game, 20);
		assertEquals(0, PlayerController.state);
		assertEquals(152, y());
	}

	@Test
	public void crouchCrawlAndStayCrouchedUnderTheCeiling()
	{
		Phone.place(game, 660, 152);
		press(-Canvas.DOWN, 6);
		assertEquals(2, PlayerController.state);
		press(-Canvas.RIGHT, 20);
		assertEquals(3, PlayerController.state);
		assertTrue(x() > 690);
		// Releasing DOWN calls standUp, which leaves the player crouched in state 2 while
		// isBlockedAbove holds. 40 ticks of crawling left bring the player out from under the
		// ceiling, so the second release stands up.
		release(-Canvas.RIGHT, 1);
		release(-Canvas.DOWN, 2);
		assertEquals(2, PlayerController.state);
		press(-Canvas.LEFT, 40);
		release(-Canvas.LEFT, 1);
		release(-Canvas.DOWN, 2);
		assertEquals(0, PlayerController.state);
	}

	@Test
	public void runningOffThePlatformLandsSoftly()
	{
		Phone.place(game, 310, 128);
		press(-Canvas.RIGHT, 30);
		assertEquals(152, y());
		assertEquals(100, PlayerController.health);
	}

	@Test
	public void jumpToALedgeHangAndClimbUp()
	{
		Phone.place(game, 372, 152);
		press(Canvas.KEY_NUM1, 8);
		assertAt(32, 400, 128);
		press(-Canvas.UP, 70);
		assertAt(0, 412, 88);
	}

	@Test
	public void pullUpOntoTheLedgeAhead()
	{
		Phone.place(game, 282, 152);
		// UP from state 0 enters state 31, 32, 14 or 33, depending on the wall and rope probes.
		press(-Canvas.UP, 4);
		assertAt(2, 302, 128);
		press(-Canvas.UP, 2);
		assertAt(0, 302, 128);
	}

	@Test
	public void climbDownOverTheEdgeHangAndLetGo()
	{
		Phone.place(game, 402, 88);
		press(-Canvas.DOWN, 40);
		assertAt(32, 400, 128);
		press(-Canvas.DOWN, 10);
		assertAt(0, 400, 152);
	}

	@Test
	public void climbThePoleAndJumpOff()
	{
		// caught from a jump; four climbs take it to the pole's top
		Phone.place(game, 786, 152);
		press(Canvas.KEY_NUM1, 6);
		assertAt(28, 804, 136);
		for (int i = 0; i < 4; i++)
		{
			// UP on the pole only sets poleClimbDir and resets stateTimer. Four climbs from 136 to
			// 72 make 16 px each.
			press(-Canvas.UP, 9);
		}
		assertAt(28, 804, 72);
		// RIGHT from state 28 moves the camera 14 px clear of the pole and enters state 14 with
		// the lock set.
		press(-Canvas.RIGHT, 60);
		assertAt(0, 878, 152);
		assertEquals(0, game.actionLock);
		// the pole ends over the floor: a climb down drops off its end onto it
		Phone.place(game, 786, 152);
		press(Canvas.KEY_NUM1, 6);
		press(-Canvas.DOWN, 16);
		assertAt(0, 804, 152);
	}

	@Test
	public void climbTheRopeAndJumpOff()
	{
		Phone.place(game, 874, 152);
		press(-Canvas.DOWN, 1);
		assertEquals(18, PlayerController.state);
		// the feet are on the floor, so no lower
		press(-Canvas.DOWN, 4);
		assertEquals(152, y());
		// up to the hands on the rope's top tile, no higher
		for (int i = 0; i < 9; i++)
		{
			// UP climbs only while ropeAt(-36) finds a rope tile. From 152 to 96 is 56 px, which
			// is seven climbs of 8 px, so two of the nine presses change nothing.
			press(-Canvas.UP, 4);
		}
		assertEquals(96, y());
		press(-Canvas.RIGHT, 30);
		assertAt(0, 944, 152);
		assertEquals(0, game.actionLock);
	}

	@Test
	public void hangUnderTheBarClimbOnWalkAlongAndHangAgain()
	{
		Phone.place(game, 500, 152);
		press(Canvas.KEY_NUM1, 8);
		assertAt(36, 520, 128);
		press(-Canvas.UP, 40);
		assertAt(34, 532, 84);
		press(-Canvas.RIGHT, 5);
		assertEquals(35, PlayerController.state);
		release(-Canvas.RIGHT, 1);
		assertAt(34, 542, 84);
		press(-Canvas.LEFT, 7);
		release(-Canvas.LEFT, 1);
		// These two key calls turn the player to face right without ticking: the press enters
		// state 35 and the release returns to state 34.
		press(-Canvas.RIGHT, 0);
		release(-Canvas.RIGHT, 0);
		press(-Canvas.DOWN, 16);
		assertEquals(36, PlayerController.state);
		assertEquals(128, y());
	}

	@Test
	public void kickPunchKickChain()
	{
		press(-Canvas.FIRE, 4);
		assertEquals(8, PlayerController.state);
		press(-Canvas.FIRE, 4);
		assertEquals(9, PlayerController.state);
		// The third FIRE enters state 10 at frame 35; four ticks later the test expects frame 37.
		press(-Canvas.FIRE, 4);
		assertEquals(10, PlayerController.state);
		assertEquals(37, PlayerController.frame);
		Phone.tick(game, 4);
		assertEquals(0, PlayerController.state);
	}

	@Test
	public void throwAndFireballLeaveThePlayer()
	{
		Phone.place(game, 300, 128);
		press(Canvas.KEY_NUM7, 6);
		assertEquals(1, PlayerController.shotState);
		assertTrue(PlayerController.shotX > x() + 10);
		press(Canvas.KEY_NUM9, 20);
		assertEquals(1, PlayerController.fireState);
		assertTrue(PlayerController.fireX > x() + 40);
	}
}
