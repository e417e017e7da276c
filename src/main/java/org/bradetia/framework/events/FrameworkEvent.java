package org.bradetia.framework.events;

import java.util.EventObject;

/**
 * Base of the events that a framework task reports to its listeners.
 */
public class FrameworkEvent extends EventObject
{
	/**
	 * @param source the task the event is about.
	 */
	public FrameworkEvent(Object source)
	{
		// EventObject throws IllegalArgumentException when source is null.
		super(source);
	}
}
