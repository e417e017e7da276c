package org.bradetia.util;

/**
 * Static helpers for strings.
 */
public final class StringHelper
{
	/**
	 * The line separator of this platform.
	 */
	public static final String LINEFEED = System.lineSeparator();

	private StringHelper()
	{
	}

	/**
	 * Returns whether <code>s</code> is <code>null</code> or has no characters.
	 */
	public static boolean isNullOrEmpty(String s)
	{
		// A string of only blanks counts as not empty.
		return s == null || s.isEmpty();
	}

	/**
	 * Returns whether <code>s</code> has at least one character.
	 */
	public static boolean isNotEmpty(String s)
	{
		return !isNullOrEmpty(s);
	}
}
