package org.bradetia.framework.events;

/**
 * A task has been paused.
 */
public class PauseEvent extends FrameworkEvent
{
	/**
	 * @param source the task the event is about.
	 */
	public PauseEvent(Object source)
	{
		// Carries only the source; no pause details are recorded.
		super(source);
	}
}
