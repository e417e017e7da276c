package org.bradetia.gui.actions;

import java.util.EventObject;

/**
 * What a {@link FilePublishAction} does when it is triggered.
 */
public interface FilePublishCommand
{
	/**
	 * Called with the event that triggered the action.
	 */
	void run(EventObject ev);
}
