package org.bradetia.util.io;

import java.io.File;
import java.io.IOException;

/**
 * Static helpers for files of the user.
 */
public final class TgFile
{
	private TgFile()
	{
	}

	/**
	 * Returns the directory <code>sub</code> in the user's home directory.
	 * @param create whether to create the directory when it does not exist
	 * @throws IOException if the directory was to be created and could not be
	 */
	public static File getUserDir(String sub, boolean create) throws IOException
	{
		// sub may span several levels; without create the returned directory may not exist.
		File dir = new File(System.getProperty("user.home"), sub);
		// An existing directory passes; mkdirs also makes missing parents, and a plain file at the
		// path fails.
		if (create && !dir.isDirectory() && !dir.mkdirs())
		{
			throw new IOException("could not create directory " + dir);
		}
		return dir;
	}
}
