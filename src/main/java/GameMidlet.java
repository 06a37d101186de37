/*
 * Sets up the game and runs its frame loop. The constructor builds a MapRenderer and a GameCore
 * canvas, links them to each other and shows the canvas. startApp launches a thread that repaints
 * the canvas forever, and quit saves the game and exits.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet implements Runnable
{
	public Thread gameThread;
	public Random random;
	public MapRenderer world;
	public GameCore gameCanvas;
	public static int frameDelay = 10;
	public long lastTime = 0;


	//Constructor: Initializes threads, state managers, and randomization
	public GameMidlet()
	{
		gameThread = new Thread(this);

		random = new Random( System.currentTimeMillis() );

		world = new MapRenderer();

		gameCanvas = new GameCore(world);

		// The canvas is built around the MapRenderer and then handed back to it, so each refers to
		// the other before the canvas is shown.
		world.setGame( gameCanvas );

		gameCanvas.midlet = this;
		Display.getDisplay(this).setCurrent(gameCanvas);
	}


	//Midlet Lifecycle Method: Starts the gameloop thread
	public void startApp()
	throws MIDletStateChangeException
	{
		// A Thread can be started only once, so gameThread is started only while
		// world.tileSheet is still null, as on the first startApp.
		if ( world.tileSheet == null )
		{
			gameThread.start(); //if first startup, start thread
		}
	}


	//Midlet Lifecycle Method: Shuts down the display and application container
	public void destroyApp(boolean unconditional)
	throws MIDletStateChangeException
	{
		Display.getDisplay(this).setCurrent(null);
	}


	//Saves player data and scores, then terminates the application
	public void quit()
	{
		// Each step has its own try, so a failing save neither skips the other save nor stops the
		// exit.
		try
		{
			gameCanvas.player.saveGame();
		}
		catch(Exception e)
		{
		}

		try
		{
			gameCanvas.saveScores();
		}
		catch(Exception e)
		{
		}

		try
		{
			this.destroyApp(true);
			this.notifyDestroyed();
		}
		catch(Exception e)
		{
		}
	}


	//Midlet Lifecycle Method: Stub to handle pausing (currently unused)
	public void pauseApp()
	{
	}


	//Main Gameloop: Repaints the canvas continuously
	public void run()
	{
		// This is the main loop that loops through drawing the game while updating.
		while(true)
		{
			try{
				// Waits until frameDelay ms have passed since the last frame started.
				long wait = lastTime + frameDelay - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
				lastTime = System.currentTimeMillis();
				gameCanvas.repaint();
				// serviceRepaints blocks until the pending paint has run, so each pass draws one
				// whole frame before the next repaint is queued.
				gameCanvas.serviceRepaints();
				//Pause briefly while animFrame is 14
				if (gameCanvas.animFrame == 14) {
					// A further pause on top of the frameDelay wait.
					Thread.sleep(10);
				} 
			}

			// Catch any errors that may occur that break the game.
			catch (Exception e){System.out.println("Game hung--"+e);}
		}
	} //run
} //GameMidlet
