package org.bradetia.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The "Open" action of a menu or toolbar: opens a file.
 * The command given to the constructor does the work.
 */
public class FileOpenAction extends AbstractAction
{
	private final FileOpenCommand command;

	public FileOpenAction(FileOpenCommand command)
	{
		// The name becomes the action's NAME, the label of a menu item or button built from it.
		super("Open");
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
