// Stand-in for the application framework host (org.bradetia.appfw), which this machine lacks:
// the framework's dialog for reporting an exception to the user.
package org.bradetia.appfw.dialog.error;

import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

/**
 * Shows an exception to the user: the exception with its message and, below, its stack trace.
 */
public class ErrorDialog
{
	private static final Logger log = Logger.getLogger(ErrorDialog.class);

	private ErrorDialog()
	{
	}

	/**
	 * Shows the exception in a modal dialog over the parent and returns when the user closes it.
	 * Call on the event dispatch thread.
	 *
	 * @param fatal true if the program cannot go on: it ends once the dialog is closed
	 */
	public static void showException(Component parent, Throwable ex, boolean fatal)
	{
		log.error(fatal ? "fatal error" : "error", ex);

		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		JTextArea traceArea = new JTextArea(trace.toString());
		traceArea.setEditable(false);
		JScrollPane traceScroller = new JScrollPane(traceArea);
		traceScroller.setPreferredSize(new Dimension(600, 250));

		JOptionPane.showMessageDialog(
			parent,
			new Object[] { ex.toString(), traceScroller },
			fatal ? "Fatal error" : "Error",
			JOptionPane.ERROR_MESSAGE);

		if (fatal) {
			System.exit(1);
		}
	}
}
