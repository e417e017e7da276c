package org.bradetia.wrapper;

import java.util.EventListener;

/**
 * Told when an attribute of a wrapped object has been edited.
 */
public interface ObjectAttributeChangeListener extends EventListener
{
	/**
	 * Called on the thread that made the edit, after the new value is in the template.
	 */
	void valueChanged(ObjectAttributeChangedEvent ev);
}
