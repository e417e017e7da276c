package org.bradetia.gui.component;

import javax.swing.JFrame;

/**
 * A frame that ends the program when it is closed.
 */
public class ExitableJFrame extends JFrame
{
	public ExitableJFrame(String title)
	{
		super(title);
		// Closing this frame calls System.exit and ends the whole JVM, not just this window.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
}
