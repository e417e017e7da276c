// Stand-in for the application framework host (org.bradetia.appfw), which this machine lacks:
// the main frame that hosts the GUI plugins, and the start of the framework.
package org.bradetia.appfw.appbeans;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.bradetia.appfw.plugin.PluginManager;
import org.bradetia.appfw.plugin.projectTree.ProjectTreePlugin;
import org.bradetia.util.logging.LoggingSystem;

/**
 * The main frame of the application framework. Plugins add menus to its menubar, register named
 * toolbars of which one is shown at a time, and add named documents, shown as tabs. Change
 * listeners hear when the current document changes. The project tree sits on the left, a status
 * line with a progress bar at the bottom.
 * <p>
 * Start: <code>java org.bradetia.appfw.appbeans.AppGUI &lt;directory-URI&gt; [&lt;plugin class&gt; ...]</code>
 * opens the frame, loads the project tree plugin on the information directory the URI names and
 * then each plugin class named.
 */
public class AppGUI extends JFrame
{
	private static final Logger log = Logger.getLogger(AppGUI.class);

	private static volatile AppGUI instance;

	private final JMenuBar menubar = new JMenuBar();
	private final CardLayout toolbarCards = new CardLayout();
	private final JPanel toolbarArea = new JPanel(toolbarCards);
	private final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	private final JTabbedPane documents = new JTabbedPane();
	private final JLabel statusLine = new JLabel(" ");
	private final JProgressBar progressBar = new JProgressBar(0, 100);

	private final EventListenerList changeListeners = new EventListenerList();
	/** Name of the current document as last told to the change listeners. */
	private String notifiedDocumentName = "";
	/** Set while a document is added, shown or removed; the change is told once it is done. */
	private boolean updatingDocuments = false;

	/**
	 * Creates the frame, which becomes the one {@link #getInstance()} returns.
	 */
	public AppGUI(String title)
	{
		super(title);
		setJMenuBar(menubar);

		splitPane.setLeftComponent(new JPanel());
		splitPane.setRightComponent(documents);
		splitPane.setDividerLocation(220);

		progressBar.setVisible(false);
		JPanel statusBar = new JPanel(new BorderLayout());
		statusBar.add(statusLine, BorderLayout.CENTER);
		statusBar.add(progressBar, BorderLayout.EAST);

		getContentPane().add(toolbarArea, BorderLayout.NORTH);
		getContentPane().add(splitPane, BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.SOUTH);

		// A user's click on a tab is told at once; changes made through the methods below are
		// told after the tabbed pane has finished them.
		documents.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ev)
			{
				if (!updatingDocuments) {
					currentDocumentChanged();
				}
			}
		});

		setSize(1000, 700);
		instance = this;
	}

	/**
	 * The frame created last, or null before one exists.
	 */
	public static AppGUI getInstance()
	{
		return instance;
	}

	public JMenuBar getMenubar()
	{
		return menubar;
	}

	/**
	 * Registers a toolbar under a name. The first toolbar registered is shown until
	 * {@link #showToolbar(String)} picks another.
	 */
	public void addToolbar(JToolBar toolbar, String name)
	{
		toolbarArea.add(toolbar, name);
		toolbarArea.revalidate();
	}

	/**
	 * Shows the toolbar registered under the name in place of the one shown so far.
	 */
	public void showToolbar(String name)
	{
		toolbarCards.show(toolbarArea, name);
	}

	/**
	 * Puts a component (the project tree) on the left of the documents.
	 */
	public void setNavigator(JComponent navigator)
	{
		splitPane.setLeftComponent(new JScrollPane(navigator));
		splitPane.setDividerLocation(220);
	}

	/**
	 * Adds a document as a tab with the name as its title. The first document becomes the current
	 * one.
	 */
	public void addDocument(String name, JComponent document)
	{
		updatingDocuments = true;
		try {
			documents.addTab(name, document);
		} finally {
			updatingDocuments = false;
		}
		currentDocumentChanged();
	}

	/**
	 * Removes the document of that name, if there is one.
	 */
	public void removeDocument(String name)
	{
		int index = documents.indexOfTab(name);
		if (index < 0) {
			return;
		}
		updatingDocuments = true;
		try {
			documents.removeTabAt(index);
		} finally {
			updatingDocuments = false;
		}
		currentDocumentChanged();
	}

	/**
	 * Makes the document of that name the current one, if there is one.
	 */
	public void showDocument(String name)
	{
		int index = documents.indexOfTab(name);
		if (index < 0) {
			log.warn("no document named " + name);
			return;
		}
		updatingDocuments = true;
		try {
			documents.setSelectedIndex(index);
		} finally {
			updatingDocuments = false;
		}
		currentDocumentChanged();
	}

	/**
	 * The name of the current document; "" when there is no document.
	 */
	public String getCurrentDocumentName()
	{
		int index = documents.getSelectedIndex();
		return index < 0 ? "" : documents.getTitleAt(index);
	}

	/**
	 * The listener hears each change of the current document, also when the last document goes.
	 * The source of its events is this frame.
	 */
	public void addChangeListener(ChangeListener listener)
	{
		changeListeners.add(ChangeListener.class, listener);
	}

	/**
	 * Shows the wait cursor over the frame. May be called from any thread.
	 */
	public void setBusyIndicator()
	{
		setFrameCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Shows the normal cursor again. May be called from any thread.
	 */
	public void unsetBusyIndicator()
	{
		setFrameCursor(Cursor.getDefaultCursor());
	}

	private void setFrameCursor(final Cursor cursor)
	{
		if (SwingUtilities.isEventDispatchThread()) {
			setCursor(cursor);
		} else {
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					setCursor(cursor);
				}
			});
		}
	}

	/**
	 * Shows a message of the {@link AppEventController}: type 1 sets the progress bar (a value
	 * from 0 to 100, -1 hides it), any other type sets the status line. Runs on the event
	 * dispatch thread.
	 */
	void showMessage(String msg, int type)
	{
		if (type == AppEventController.PROGRESS) {
			int percent = Integer.parseInt(msg.trim());
			progressBar.setVisible(percent >= 0);
			progressBar.setValue(Math.max(percent, 0));
		} else {
			statusLine.setText(msg);
		}
	}

	private void currentDocumentChanged()
	{
		String name = getCurrentDocumentName();
		if (name.equals(notifiedDocumentName)) {
			return;
		}
		notifiedDocumentName = name;
		ChangeEvent ev = new ChangeEvent(this);
		for (ChangeListener listener : changeListeners.getListeners(ChangeListener.class)) {
			listener.stateChanged(ev);
		}
	}

	static void usage(String msg)
	{
		if (msg != null) {
			System.err.println(msg);
		}
		System.err.println("usage: java [-cp ...] org.bradetia.appfw.appbeans.AppGUI <directory-URI> [<plugin class> ...]");
		System.err.println("  e.g. AppGUI file:/tmp/infodir org.bradetia.process.gui.ProcessViewerPlugin"
			+ " org.bradetia.process.gui.ProcessTemplatePlugin");
	}

	/**
	 * Opens the frame, creates the project tree plugin on the directory named by the first
	 * argument and then the plugins whose classes the other arguments name, each through its
	 * (PluginManager, String, String[]) constructor. Closing the frame asks each plugin whether it
	 * may close, closes them all and ends the program.
	 */
	public static void main(final String[] args)
	{
		LoggingSystem.setUp();

		if (args.length < 1) {
			usage("no directory URI given");
			System.exit(1);
		}

		try {
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					final AppGUI gui = new AppGUI("Bradetia");
					final PluginManager manager = new PluginManager(gui);

					manager.loadPlugin(ProjectTreePlugin.class.getName(), "Projects", new String[] { args[0] });
					for (int i = 1; i < args.length; i++) {
						String className = args[i];
						manager.loadPlugin(className, className.substring(className.lastIndexOf('.') + 1), new String[0]);
					}

					gui.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
					gui.addWindowListener(new WindowAdapter()
					{
						public void windowClosing(WindowEvent ev)
						{
							if (manager.closePlugins()) {
								gui.dispose();
								System.exit(0);
							}
						}
					});
					gui.setVisible(true);
				}
			});
		} catch (Exception ex) {
			log.error("could not start the application", ex);
			System.exit(1);
		}
	}
}
