/*
 * Loads the game's AMR sound effects from the /sfx/ resource folder into a static array of MMAPI
 * players when the manager is built. The static playSound and stopAll then address those players
 * by their position in soundFiles.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager
{
	public static Player[] players;
	public InputStream stream;
	public GameCore canvas;
	public String[] soundFiles;
	/**
	 * Last slot assigned while loading, starting at -1. playSound ignores indexes above it, and
	 * stopAll walks from 0 up to it.
	 */
	public static byte lastIndex = -1;
	public SoundManager(GameCore canvas)
	{
		this.canvas = canvas;
		this.soundFiles = new String[]{ "dcbats.amr",
		"ddie.amr","dooropen.amr","edie.amr","stompers.amr","wolf.amr","buffydie.amr","switch.amr"};
		this.loadSounds();
	}

	public void loadSounds()
	{
		players = new Player[soundFiles.length];

		try
		{
			for(byte i=0;i<soundFiles.length;i++)
			{

				// Entries are rewritten in place to absolute paths, which getResourceAsStream
				// resolves from the root of the resources.
				soundFiles[i] = "/sfx/"+soundFiles[i];

				if( soundFiles[i].endsWith("amr"))
				{
					try
					{
						stream = this.getClass().getResourceAsStream(soundFiles[i]);
						players[++lastIndex] = Manager.createPlayer(stream, "audio/amr");
						// Realizing at load time keeps that resource setup out of the first
						// playSound call.
						players[lastIndex].realize();
					}
					catch (Exception e)
					{
						System.out.println("Error amr"+e);
					} 
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("Exception loading sounds"+e);
		}
	}

	public static void stopAll()
	{
		try
		{
			int i = 0; 

			while( i <= lastIndex )
			{
				// A sound that failed to load leaves its slot empty.
				if( players[i] != null )
				{
					players[i].deallocate();
					players[i].stop();
				}
				i++;	
			}
		}
		catch(Exception e)
		{
		}	
	}

	public static void playSound( int index )
	{
		if( index>lastIndex )
		{

			return;
		}	

		try
		{

			// A player that isn't closed is realized again before start. Any exception is
			// swallowed, so a sound that fails stays silent.
			if( players[index].getState() != Player.CLOSED )
			{

				players[index].realize();
			}

			players[index].start();

		}

		catch ( Exception e)
		{

		}
	}



}
