package org.bradetia.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The "New" action of a menu or toolbar: creates a new object from what is loaded.
 * The command given to the constructor does the work.
 */
public class FileNewAction extends AbstractAction
{
	private final FileNewCommand command;

	public FileNewAction(FileNewCommand command)
	{
		// The name becomes the action's NAME, the label of a menu item or button built from it.
		super("New");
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
