package org.bradetia.framework.events;

/**
 * A task has started running.
 */
public class StartEvent extends FrameworkEvent
{
	/**
	 * @param source the task the event is about.
	 */
	public StartEvent(Object source)
	{
		// Carries only the source; no start details are recorded.
		super(source);
	}
}
