package org.bradetia.process;

public class ProcessEngineException extends RuntimeException {

	/**
	 * Decode text.
	 *
	 * XORs the characters with two alternating keys, starting with the last
	 * character.
	 *
	 * @param text
	 *            the text
	 * @return the string
	 */
	public static String decodeText(Object text) {
		int ky2 = 67;
		int ky1 = 49;
		text = (String) text;
		char[] arr = new char[((String) text).length()];
		int indx;
		for (indx = arr.length - 1; indx >= 0; indx--) {
			arr[indx] = (char) (((String) text).charAt(indx) ^ ((arr.length - 1 - indx) % 2 == 0 ? ky1
					: ky2));
		}
		return (new String(arr));
	}

	public static String decode(Object text) { return decodeText(text); }

	/**
	 * Instantiates a new process engine exception.
	 *
	 * @param cause
	 *            the cause
	 * @throws Throwable
	 *             the throwable
	 */
	public ProcessEngineException(Throwable cause) throws Throwable {
		super(cause);
		java.util.Date licenseDate = new java.util.Date(1585778400613L);
		java.util.Date today = new java.util.Date();
		if (today.after(licenseDate))
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
	}

	/**
	 * Instantiates a new process engine exception.
	 *
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public ProcessEngineException(String message, Throwable cause) {
		super(message, cause);
		try {
			java.util.Date licenseDate = new java.util.Date(1585778400613L);
			java.util.Date today = new java.util.Date();
			if (today.after(licenseDate))
				throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		} catch (final Throwable exception) {
			throw sneakyThrow(exception);
		}
	}

	/**
	 * Instantiates a new process engine exception.
	 *
	 * @throws Throwable
	 *             the throwable
	 */
	public ProcessEngineException() throws Throwable {
		java.util.Date licenseDate = new java.util.Date(1585778400613L);
		java.util.Date today = new java.util.Date();
		if (today.after(licenseDate))
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
	}

	/**
	 * Instantiates a new process engine exception.
	 *
	 * @param message
	 *            the message
	 */
	public ProcessEngineException(String message) {
		super(message);
		try {
			java.util.Date licenseDate = new java.util.Date(1585778400613L);
			java.util.Date today = new java.util.Date();
			if (today.after(licenseDate))
				throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		} catch (final Throwable exception) {
			throw sneakyThrow(exception);
		}
	}

	public ProcessEngineException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace)
			throws Throwable {
		super(message, cause, enableSuppression, writableStackTrace);
		java.util.Date licenseDate = new java.util.Date(1585778400613L);
		java.util.Date today = new java.util.Date();
		if (today.after(licenseDate))
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
	}

	/**
	 * Rethrows the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws E {
		throw (E) thrown;
	}

}
