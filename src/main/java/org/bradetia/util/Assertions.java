package org.bradetia.util;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Static checks of conditions and values.
 */
public final class Assertions
{
	/**
	 * A supplier that may throw.
	 */
	@FunctionalInterface
	public interface ThrowingSupplier<T>
	{
		T get() throws Exception;
	}

	private Assertions()
	{
	}

	/**
	 * Returns whether <code>supplier</code> delivers without throwing.
	 */
	public static boolean test(ThrowingSupplier<?> supplier)
	{
		// Only an Exception counts as failure; an Error still propagates.
		try
		{
			// A null result also counts as success.
			supplier.get();
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Throws an <code>IllegalArgumentException</code> with <code>message</code> when the condition is false.
	 */
	public static void isTrue(String message, BooleanSupplier condition)
	{
		// The message is built by the caller even when the condition holds.
		if (!condition.getAsBoolean())
		{
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Returns the value of <code>supplier</code>; throws an <code>IllegalArgumentException</code>
	 * with <code>message</code> when it is <code>null</code>.
	 */
	public static <T> T check(String message, Supplier<T> supplier)
	{
		// The supplier is called exactly once, and its value is returned as is.
		T value = supplier.get();
		if (value == null)
		{
			throw new IllegalArgumentException(message);
		}
		return value;
	}
}
