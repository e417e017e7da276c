package org.bradetia.wrapper;

import java.util.EventObject;

/**
 * Sent by a wrapper after one of its object's attributes has been edited; the source is the
 * wrapper.
 */
public class ObjectAttributeChangedEvent extends EventObject
{
	/**
	 * Carries no attribute name or value; the listener reads them from the wrapper.
	 */
	public ObjectAttributeChangedEvent(Object source)
	{
		super(source);
	}
}
