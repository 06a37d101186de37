import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void theGameLoadsChapterFiveAndDrawsThePlayerIdleOnTheFloor() throws Exception
	{
		GameCore game = Phone.newGame().gameCanvas;
		Phone.tick(game, 20);

		assertEquals(256, game.world.mapStride);
		assertEquals(2048, game.world.mapWidth);
		assertEquals(256, game.world.mapHeight);
		assertEquals(0, PlayerController.state);
		assertEquals(21, (GameCore.cameraY + PlayerController.offsetY + 20) / 8);
		assertEquals(21, game.animFrame);

		// the player's blue box stands on the screen where its map position is
		int[] pixel = new int[1];
		Phone.screen.getRGB(pixel, 0, 1, GameCore.cameraX + PlayerController.offsetX, 160, 1, 1);
		assertEquals(0x3060FF, pixel[0] & 0xFFFFFF);
		Phone.screen.getRGB(pixel, 0, 1, 150, 20, 1, 1);
		assertEquals(0x102040, pixel[0] & 0xFFFFFF);
		// map 5's light beam lightens the sky under it
		Phone.screen.getRGB(pixel, 0, 1, 165, 140, 1, 1);
		assertTrue((pixel[0] & 0xFF) > 0x50);
	}
}
