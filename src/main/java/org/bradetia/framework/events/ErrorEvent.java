package org.bradetia.framework.events;

/**
 * A task has ended with a pending error.
 */
public class ErrorEvent extends FrameworkEvent
{
	/**
	 * @param source the task the event is about.
	 */
	public ErrorEvent(Object source)
	{
		// As with every FrameworkEvent, EventObject refuses a null source.
		super(source);
	}
}
