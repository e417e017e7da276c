package org.bradetia.framework.events;

/**
 * A task has finished without a pending error.
 */
public class FinishedEvent extends FrameworkEvent
{
	/**
	 * @param source the task the event is about.
	 */
	public FinishedEvent(Object source)
	{
		// Sent only when no error is pending; ErrorEvent covers the other case.
		super(source);
	}
}
