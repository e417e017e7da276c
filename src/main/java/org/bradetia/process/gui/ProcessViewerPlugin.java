/*
 * Adds a process viewer to the host application, with its own document, toolbar and menu.
 * Construction finds the ProjectTreePlugin among the manager's plugins, builds the toolbar and
 * menu, and registers a change listener. It then shows an empty red panel as the plugin's
 * document. Choosing "open file" from the toolbar or the menu asks for a pdsl file, builds a
 * Display from it on a SwingWorkerThread, and replaces the document with an mxGraphComponent
 * wrapping it. The document, the toolbar and the listener's check all use the name returned by
 * toString.
 */
package org.bradetia.process.gui;

import com.mxgraph.swing.mxGraphComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.log4j.Logger;
import org.bradetia.appfw.plugin.PluginBase;
import org.bradetia.appfw.plugin.PluginManager;
import org.bradetia.appfw.plugin.projectTree.ProjectTreePlugin;
import org.bradetia.gui.actions.FileOpenAction;
import org.bradetia.gui.actions.FileOpenCommand;
import org.bradetia.gui.util.ExtensionFileFilter;
import org.bradetia.gui.util.SwingWorkerThread;

public class ProcessViewerPlugin extends PluginBase
{
	private static final Logger log = Logger.getLogger(ProcessViewerPlugin.class);

	/**
	 * Set by init to the first ProjectTreePlugin in the manager's plugin list.
	 */
	private ProjectTreePlugin treePlugin;
	private JPanel            myDocument;
	private JMenu             menu;
	private PVMenuListener    menuListener;
	private JButton           viewTB;

	public ProcessViewerPlugin(PluginManager manager, String pname, String[] args)
	{
		super(manager, pname, args);
		init();
	}

	private void init()
	{
		// The loop stops at the first match, so any later ProjectTreePlugin is ignored.
		for (Iterator pit = getManager().listPlugins().iterator(); pit.hasNext(); ) {
			Object obj = pit.next();
			if (obj instanceof ProjectTreePlugin) {
				treePlugin = (ProjectTreePlugin)obj;
				break;
			}
		}

		// Construction fails unless the manager already lists a ProjectTreePlugin.
		if (treePlugin == null)
			throw new IllegalStateException("no ProjectTreePlugin found");

		createToolbar();

		menu = new JMenu("ProcessViewer");
		getManager().getAppGUI().getMenubar().add(menu);
		log.debug("added menu " + menu);
		menuListener = new PVMenuListener();
		menu.addMenuListener(menuListener);

		getManager().getAppGUI().addChangeListener(new PVChangeListener());

		// register the new document
		myDocument = new JPanel();
		myDocument.setBackground(Color.red);
		myDocument.setLayout(new BorderLayout());
		// Registered under the toString name, the same name the toolbar and showDocument use.
		addDocument(toString(), myDocument);

		// show my document in the GUIs documents area.
		getManager().getAppGUI().showDocument(toString());
	}

	/**
	 * Create a toolbar with a button for viewing a process from a local file
	 */
	protected void createToolbar()
	{
		// toolbar
		JToolBar toolbar = new JToolBar();
		getManager().getAppGUI().addToolbar(toolbar, toString());
		// Kept in a field so that updateToolbar can enable this button later.
		viewTB = toolbar.add(new FileOpenAction(new PVOpenFileListener()));
		viewTB.setToolTipText("view process defined in local file");
	}

	protected void updateToolbar()
	{
		log.debug("updateToolbar");
		viewTB.setEnabled(true);
	}

	public void update()
	{
	}

	//-----------------------------------------------------------------------------
	public class PVChangeListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent ev)
		{
			// Acts only when this plugin's document becomes current: it shows this plugin's
			// toolbar, enables the view button and rebuilds the menu.
			if (getManager().getAppGUI().getCurrentDocumentName().equals(
							ProcessViewerPlugin.this.toString())) {
				getManager().getAppGUI().showToolbar(ProcessViewerPlugin.this.toString());
				updateToolbar();
				// A null event is enough, since menuSelected does not read it.
				menuListener.menuSelected(null); // rebuild the menu items
			}
		}
	}

	public class PVOpenFileListener implements ActionListener, FileOpenCommand
	{
		public void run(EventObject ev)
		{
			// The cast means any EventObject other than an ActionEvent would throw
			// ClassCastException.
			actionPerformed((ActionEvent)ev);
		}

		public void actionPerformed(ActionEvent ev)
		{
			log.debug("PVOpenFileListener");
			// Starts in the working directory, or in "." if the property is unset.
			final JFileChooser chooser = new JFileChooser(System.getProperty("user.dir", "."));
			ExtensionFileFilter filter = new ExtensionFileFilter("pdsl");
			filter.setDescription("Process description language files");
			chooser.setFileFilter(filter);
			int returnVal = chooser.showOpenDialog(myDocument);
			// Cancelling or an error in the dialog leaves the current document in place.
			if (returnVal != JFileChooser.APPROVE_OPTION)
				return;

			// construct builds the Display from the path held in params[0], and finished then
			// swaps it into the document area.
			SwingWorkerThread loadFileThr = new SwingWorkerThread(new Object[] {
							chooser.getSelectedFile().getPath() }) {
				public Object construct()
				{
					return new Display((String)params[0]);
				}
				public void finished()
				{
					// The old document is removed first because the new one is added under the
					// same name.
					removeDocument(ProcessViewerPlugin.this.toString());
					addDocument(ProcessViewerPlugin.this.toString(), new mxGraphComponent((Display) getValue()));
					getManager().getAppGUI().showDocument(ProcessViewerPlugin.this.toString());
				}
			};

			loadFileThr.start();
		}
	}

	public class PVMenuListener implements MenuListener
	{
		public void menuSelected(MenuEvent ev)
		{
			log.debug("PVMenuListener");
			// The menu is emptied on each selection, so the items do not pile up.
			menu.removeAll();
			JMenuItem item = menu.add(new JMenuItem("open file"));
			item.addActionListener(new PVOpenFileListener());
			item.setEnabled(true);
			menu.addSeparator();
		}

		public void menuDeselected(MenuEvent ev)
		{
		}

		public void menuCanceled(MenuEvent ev)
		{
		}
	}

	// ----------------------------------------------------------------------
	// Plugin implementation
	// ----------------------------------------------------------------------
	public String toString()
	{
		// This name is the key for the plugin's document and toolbar.
		return "ProcessViewerPlugin";
	}

	public void updateActions()
	{
	}

	/**
	 * Calls init again, which adds another menu, toolbar and change listener to the GUI.
	 */
	public void open() throws IllegalStateException
	{
		init();
	}

	public boolean prepareForClose() throws IllegalStateException
	{
		// Closing is always allowed.
		return true;
	}
}
