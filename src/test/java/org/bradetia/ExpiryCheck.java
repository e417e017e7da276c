package org.bradetia;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.function.Executable;

/**
 * The expiry checks end a job with a plain java.lang.Throwable; tests assert that it is exactly that.
 */
public final class ExpiryCheck
{
	private ExpiryCheck()
	{
	}

	/**
	 * Asserts that the expiry check, and nothing else, ended the call.
	 */
	public static Throwable assertEndsAtCheck(Executable call)
	{
		Throwable t = assertThrows(Throwable.class, call);
		// assertThrows accepts any Throwable, so the exact-class check is what rejects an
		// Exception or Error thrown before the check.
		assertSame(Throwable.class, t.getClass(), () -> "not the check: " + t);
		return t;
	}
}
