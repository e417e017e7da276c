package org.bradetia.gui;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Runs work on the Swing event dispatch thread for callers on other threads.
 */
public class SwingExecutor
{
	private SwingExecutor()
	{
	}

	/**
	 * Runs the task on the event dispatch thread and returns when it has finished. Called on the
	 * event dispatch thread itself, the task runs at once. An exception thrown by the task is
	 * thrown on to the caller.
	 */
	public static void executeSync(Runnable task)
	{
		// invokeAndWait throws when called on the event dispatch thread, so the task runs directly
		// here.
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(task);
		} catch (InterruptedException iex) {
			// Restores the interrupt flag, which was cleared when the exception was thrown.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted while waiting for the event dispatch thread", iex);
		} catch (InvocationTargetException itex) {
			Throwable cause = itex.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			// A checked Throwable is wrapped, because executeSync declares none.
			throw new IllegalStateException(cause);
		}
	}
}
