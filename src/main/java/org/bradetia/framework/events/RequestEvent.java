package org.bradetia.framework.events;

/**
 * A task asks its listeners for an interaction; a listener answers with a request event.
 */
public class RequestEvent extends FrameworkEvent
{
	/**
	 * @param source the task the event is about.
	 */
	public RequestEvent(Object source)
	{
		// A listener's answer is itself a RequestEvent; see FrameworkAdapter.
		super(source);
	}
}
