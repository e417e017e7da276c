package org.bradetia.framework.events;

/**
 * A task has been stopped.
 */
public class StopEvent extends FrameworkEvent
{
	/**
	 * @param source the task the event is about.
	 */
	public StopEvent(Object source)
	{
		// Carries only the source; no stop details are recorded.
		super(source);
	}
}
