import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/*
 * Test helper: brings MicroEmulator up headless once, then builds the game as the phone does
 * (new GameMidlet) and ticks it by painting into an off-screen image, without the repaint thread.
 */
public class Phone
{
	public static class Idle extends MIDlet
	{
		protected void startApp()
		{
		}

		protected void pauseApp()
		{
		}

		protected void destroyApp(boolean unconditional)
		{
		}
	}

	private static boolean up;

	// A game on a phone whose record stores are empty.
	public static GameMidlet newGame() throws Exception
	{
		phoneUp();
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++)
		{
			// an open store is not deleted: the game closes each it opens
			RecordStore.deleteRecordStore(stores[i]);
		}
		return start();
	}

	// A game on the phone as it is.
	public static GameMidlet start()
	{
		phoneUp();
		// a phone loads the sounds once a run; this run builds many games
		SoundManager.lastIndex = -1;
		GameMidlet midlet = new GameMidlet();
		tick(midlet.gameCanvas, 1);
		return midlet;
	}

	private static void phoneUp()
	{
		if (!up)
		{
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Phone$Idle"});
			up = true;
			screen = Image.createImage(176, 208);
		}
	}

	public static Image screen;

	// puts the player at map position x, y, then ticks once
	public static void place(GameCore game, int x, int y)
	{
		GameCore.cameraX = (short) (x - 80);
		GameCore.cameraY = 0;
		PlayerController.offsetX = 80;
		PlayerController.offsetY = (short) y;
		tick(game, 1);
	}

	public static void tick(GameCore game, int ticks)
	{
		for (int i = 0; i < ticks; i++)
		{
			game.paint(screen.getGraphics());
		}
	}
}
