/*
 * Unchecked exception whose five constructors pass their arguments straight to the matching
 * RuntimeException constructor. Callers can attach a message, a cause or both, and can choose
 * whether suppression and stack-trace capture are enabled.
 */
package org.bradetia.process;

public class TaskWaitForCompletionException extends RuntimeException
{

    public TaskWaitForCompletionException()
    {
        super();
    }

    public TaskWaitForCompletionException(String message)
    {
        super(message);
    }

    public TaskWaitForCompletionException(Throwable cause)
    {
        super(cause);
    }

    public TaskWaitForCompletionException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public TaskWaitForCompletionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
