package org.bradetia.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The "Publish" action of a menu or toolbar: publishes the edited object.
 * The command given to the constructor does the work.
 */
public class FilePublishAction extends AbstractAction
{
	private final FilePublishCommand command;

	public FilePublishAction(FilePublishCommand command)
	{
		// The name becomes the action's NAME, the label of a menu item or button built from it.
		super("Publish");
		this.command = command;
	}

	/**
	 * Hands the action event itself on to the command.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		// A null command given to the constructor fails here, on first use.
		command.run(ev);
	}
}
