package org.bradetia.util.thread;

import java.util.Map;

/**
 * A unit of work whose outcome can be read once it has run: either an output map or a
 * pending error.
 */
public interface Task
{
	/**
	 * Tells whether the task has recorded an error.
	 * @return true, if an error is pending
	 */
	boolean isErrorPending();

	/**
	 * Returns the error the task has recorded.
	 * @return the pending error, or null if none is pending
	 */
	Throwable getPendingError();

	/**
	 * Returns the values the task has produced, keyed by name.
	 * @return Map<String,Object>
	 */
	Map<String,Object> getOutput();
}
