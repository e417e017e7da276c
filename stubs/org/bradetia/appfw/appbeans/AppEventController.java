// Stand-in for the application framework host (org.bradetia.appfw), which this machine lacks:
// the channel through which components report progress and status to the main frame.
package org.bradetia.appfw.appbeans;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Passes progress and status messages to the main frame. May be called from any thread; without
 * a main frame (a component used on its own) the messages are only logged.
 */
public class AppEventController
{
	private static final Logger log = Logger.getLogger(AppEventController.class);

	/** Message type of a progress value: "0" to "100", or "-1" when the work is done. */
	static final int PROGRESS = 1;

	private static final AppEventController INSTANCE = new AppEventController();

	private AppEventController()
	{
	}

	public static AppEventController get()
	{
		return INSTANCE;
	}

	/**
	 * @param msg the progress value (type 1) or the status text (other types, e.g. 3)
	 * @param type the kind of message
	 */
	public void fireNewMessage(final String msg, final int type)
	{
		log.debug("message (" + type + "): " + msg);
		final AppGUI gui = AppGUI.getInstance();
		if (gui != null) {
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					gui.showMessage(msg, type);
				}
			});
		}
	}
}
