package org.bradetia.util;

import java.util.Collection;
import java.util.Map;

/**
 * Static helpers for collections and maps.
 */
public final class CollectionsHelper
{
	private CollectionsHelper()
	{
	}

	/**
	 * Returns whether <code>c</code> is <code>null</code> or has no elements.
	 */
	public static boolean isNullOrEmpty(Collection<?> c)
	{
		return c == null || c.isEmpty();
	}

	/**
	 * Returns whether <code>m</code> is <code>null</code> or has no entries.
	 */
	public static boolean isNullOrEmpty(Map<?, ?> m)
	{
		return m == null || m.isEmpty();
	}

	/**
	 * Returns whether <code>c</code> has at least one element.
	 */
	public static boolean isNotEmpty(Collection<?> c)
	{
		return !isNullOrEmpty(c);
	}

	/**
	 * Formats the entries of <code>map</code> one per line, keys padded to a common width
	 * so that the values form a column.
	 */
	public static String formatAsColumns(Map<String, ?> map)
	{
		int width = 0;
		for (String key : map.keySet())
		{
			// String.valueOf keeps a null key from failing; it counts as "null", 4 wide.
			width = Math.max(width, String.valueOf(key).length());
		}
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, ?> entry : map.entrySet())
		{
			// Every entry, the first included, starts with a line separator; an empty map gives
			// "".
			s.append(StringHelper.LINEFEED);
			// Width plus 2 leaves room for the colon and a blank: keys "a" and "host" give "a:
			// " and "host: ".
			s.append(String.format("%-" + (width + 2) + "s", entry.getKey() + ":"));
			s.append(entry.getValue());
		}
		return s.toString();
	}
}
