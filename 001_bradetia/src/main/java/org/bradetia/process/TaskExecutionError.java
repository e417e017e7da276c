package org.bradetia.process;

/**
 * Unchecked error raised when a task fails during execution.
 */
public class TaskExecutionError extends RuntimeException
{

    public TaskExecutionError()
    {
        super();
    }

    public TaskExecutionError(String message)
    {
        super(message);
    }

    public TaskExecutionError(Throwable cause)
    {
        super(cause);
    }

    public TaskExecutionError(String message, Throwable cause)
    {
        super(message, cause);
    }

    public TaskExecutionError(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
