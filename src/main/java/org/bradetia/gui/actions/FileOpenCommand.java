package org.bradetia.gui.actions;

import java.util.EventObject;

/**
 * What a {@link FileOpenAction} does when it is triggered.
 */
public interface FileOpenCommand
{
	/**
	 * Called with the event that triggered the action.
	 */
	void run(EventObject ev);
}
