package org.bradetia.gui.actions;

import java.util.EventObject;

/**
 * What a {@link FileNewAction} does when it is triggered.
 */
public interface FileNewCommand
{
	/**
	 * Called with the event that triggered the action.
	 */
	void run(EventObject ev);
}
