/*
 * Stand-in for the phone's AMR sound device: MicroEmulator's own Manager knows no "audio/amr".
 * It must come before the emulator's jar on the class path. createPlayer reads the stream and
 * returns a player that goes through the MMAPI states; it makes no sound.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager
{
	public static Player createPlayer(InputStream stream, final String type) throws IOException, MediaException
	{
		byte[] buffer = new byte[512];
		while (stream.read(buffer) != -1)
		{
		}
		return new Player()
		{
			private int state = UNREALIZED;

			public void realize()
			{
				if (state == UNREALIZED)
				{
					state = REALIZED;
				}
			}

			public void prefetch()
			{
				realize();
				if (state == REALIZED)
				{
					state = PREFETCHED;
				}
			}

			public void start()
			{
				prefetch();
				if (state == PREFETCHED)
				{
					state = STARTED;
				}
			}

			public void stop()
			{
				if (state == STARTED)
				{
					state = PREFETCHED;
				}
			}

			public void deallocate()
			{
				if (state == PREFETCHED || state == STARTED)
				{
					state = REALIZED;
				}
			}

			public void close()
			{
				state = CLOSED;
			}

			public int getState()
			{
				return state;
			}

			public String getContentType()
			{
				return type;
			}

			public long setMediaTime(long now)
			{
				return 0;
			}

			public long getMediaTime()
			{
				return 0;
			}

			public long getDuration()
			{
				return TIME_UNKNOWN;
			}

			public void setLoopCount(int count)
			{
			}

			public void addPlayerListener(PlayerListener listener)
			{
			}

			public void removePlayerListener(PlayerListener listener)
			{
			}

			public Control[] getControls()
			{
				return new Control[0];
			}

			public Control getControl(String type)
			{
				return null;
			}
		};
	}
}
