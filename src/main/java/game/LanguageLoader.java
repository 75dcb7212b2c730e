package game;

import java.io.DataInputStream;

public class LanguageLoader
{
	private static final int NUM_STRINGS = 27;
	public static final String[] strings = new String[NUM_STRINGS];

	public static void loadStrings()
	{
		try
		{
			final int language = GameController.getLanguage();
			// Reads 27 UTF strings in order. Any failure, including a missing resource, stops
			// loading silently and leaves the remaining entries as they were.
			DataInputStream dataInputStream = new DataInputStream((new Object()).getClass().getResourceAsStream("/lang" + language + ".dat"));

			for (int i = 0; i < NUM_STRINGS; ++i)
			{
				strings[i] = dataInputStream.readUTF();
			}

			dataInputStream.close();
			System.gc();
		}
		catch (final Exception exception)
		{
		}
	}

	public static void clearStrings()
	{
		for (int i = 0; i < NUM_STRINGS; ++i)
		{
			strings[i] = null;
		}
	}
}
