package org.bradetia.process;

/**
 * Unchecked error raised when a task fails during execution.
 * The Class TaskExecutionError.
 */
public class TaskExecutionError extends RuntimeException
{

    /**
     * XORs the characters with two alternating keys, starting with the last
     * character.
     */
    public static String decodeText(Object c) {
        int ky1 = 68;
        int ky2 = 16;
        c = (String) c;
        char[] arr = new char[((String) c).length()];
        int indx;
        for (indx = arr.length - 1; indx >= 0; indx--) {
            arr[indx] = (char) (((String) c).charAt(indx) ^ ((arr.length - 1 - indx) % 2 == 0 ? ky1
                    : ky2));
        }
        return (new String(arr));
    }

    public static String decode(Object c) { return decodeText(c); }

    /**
     * Instantiates a new task execution error.
     *
     * @throws Throwable
     *             the throwable
     */
    public TaskExecutionError()
    {
        super();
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
     * Instantiates a new task execution error.
     *
     * @param message
     *            the message
     * @throws Throwable
     *             the throwable
     */
    public TaskExecutionError(String message)
    {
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

    /**
     * Instantiates a new task execution error.
     *
     * @param cause
     *            the cause
     * @throws Throwable
     *             the throwable
     */
    public TaskExecutionError(Throwable cause)
    {
        super(cause);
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
     * Instantiates a new task execution error.
     *
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public TaskExecutionError(String message, Throwable cause)
    {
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
     * Instantiates a new task execution error.
     *
     * @param message
     *            the message
     * @param cause
     *            the cause
     * @param enableSuppression
     *            the enable suppression
     * @param writableStackTrace
     *            the writable stack trace
     * @throws Throwable
     *             the throwable
     */
    public TaskExecutionError(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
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
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(
            Throwable thrown) throws E {
        throw (E) thrown;
    }
}
