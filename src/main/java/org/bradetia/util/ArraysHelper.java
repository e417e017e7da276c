package org.bradetia.util;

import java.util.Arrays;

/**
 * Static helpers for arrays.
 */
public final class ArraysHelper
{
	private ArraysHelper()
	{
	}

	/**
	 * Returns a new array of the type of <code>rest</code> holding <code>first</code> followed by
	 * the elements of <code>rest</code>.
	 */
	public static <T> T[] prepend(T first, T[] rest)
	{
		// Arrays.copyOf keeps the runtime array type of rest, not a plain Object array.
		T[] result = Arrays.copyOf(rest, rest.length + 1);
		// Shifts the elements one place right; slot 0 is overwritten next.
		System.arraycopy(rest, 0, result, 1, rest.length);
		result[0] = first;
		return result;
	}
}
