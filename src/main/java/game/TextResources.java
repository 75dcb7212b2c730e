/*
 * Loads 27 UTF strings for the detected locale from a resource named after its number into the
 * shared texts array. A failure is swallowed, leaving unread entries unchanged; clear nulls every
 * entry.
 */
package game;

import java.io.DataInputStream;

public class TextResources
{
	private static final int NUM_STRINGS = 27;
	public static final String[] texts = new String[NUM_STRINGS];

	public static void load()
	{
		try
		{
			final int language = GameEngine.detectLocale();
			DataInputStream dataInputStream = new DataInputStream(TextResources.class.getResourceAsStream("/lang" + language + ".dat"));

			for (int i = 0; i < NUM_STRINGS; ++i)
			{
				texts[i] = dataInputStream.readUTF();
			}

			dataInputStream.close();
			System.gc();
		}
		catch (final Exception exception)
		{
		}
	}

	public static void clear()
	{
		for (int i = 0; i < NUM_STRINGS; ++i)
		{
			texts[i] = null;
		}
	}
}
