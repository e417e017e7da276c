package org.bradetia.lang;

/**
 * A running index, shared by several calls that number their results one after the other.
 */
public class Counter
{
	private int value = 0;

	/**
	 * Returns the current index and moves on to the next one.
	 */
	public int next()
	{
		// The first call returns 0, then 1, 2 and so on; after Integer.MAX_VALUE it wraps to
		// Integer.MIN_VALUE.
		return value++;
	}
}
