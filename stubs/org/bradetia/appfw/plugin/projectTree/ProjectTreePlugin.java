// Stand-in for the application framework host (org.bradetia.appfw), which this machine lacks:
// the framework's own plugin that shows the projects of the information directory.
package org.bradetia.appfw.plugin.projectTree;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JTree;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;
import org.bradetia.appfw.plugin.PluginBase;
import org.bradetia.appfw.plugin.PluginManager;
import org.bradetia.appfw.plugin.PluginPopupEvent;
import org.bradetia.appfw.plugin.PluginPopupListener;
import org.bradetia.appfw.plugin.tree.IOETreeNode;
import org.bradetia.appfw.plugin.tree.PluginTreeNode;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.schema.Project;

/**
 * Shows the projects of an information directory as a tree on the left of the main frame: the
 * root is this plugin's {@link PluginTreeNode}, below it one {@link IOETreeNode} per project. Its
 * one argument is the URI of the directory, which it opens as the user running the program.
 * Other plugins follow the selection through {@link #addTreeSelectionListener} and hear of a
 * right click through {@link #addPluginPopupListener}.
 */
public class ProjectTreePlugin extends PluginBase
{
	private static final Logger log = Logger.getLogger(ProjectTreePlugin.class);

	private final InformationDirectory infoDir;
	private final JTree tree;
	private final EventListenerList popupListeners = new EventListenerList();

	public ProjectTreePlugin(PluginManager manager, String name, String[] args)
	{
		super(manager, name, args);

		URI uri = URI.create(args[0]);
		infoDir = InformationServer.connect(uri, System.getProperty("user.name"), null);
		log.info("opened information directory " + uri);

		PluginTreeNode root = new PluginTreeNode(this);
		for (Project project : infoDir.listProjects()) {
			root.add(new IOETreeNode(project));
		}

		tree = new JTree(new DefaultTreeModel(root));
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addMouseListener(new PopupTrigger());

		getManager().getAppGUI().setNavigator(tree);
	}

	/**
	 * The listener hears each change of the selection; the source of its events is the tree.
	 */
	public void addTreeSelectionListener(TreeSelectionListener listener)
	{
		tree.addTreeSelectionListener(listener);
	}

	public void addPluginPopupListener(PluginPopupListener listener)
	{
		popupListeners.add(PluginPopupListener.class, listener);
	}

	public boolean prepareForClose()
	{
		return true;
	}

	/**
	 * Closes the information directory.
	 */
	public void close()
	{
		infoDir.close();
	}

	/**
	 * On a right click, selects the node under the mouse and tells the popup listeners.
	 */
	private class PopupTrigger extends MouseAdapter
	{
		public void mousePressed(MouseEvent ev)
		{
			popup(ev);
		}

		public void mouseReleased(MouseEvent ev)
		{
			popup(ev);
		}

		private void popup(MouseEvent ev)
		{
			if (!ev.isPopupTrigger()) {
				return;
			}
			TreePath path = tree.getPathForLocation(ev.getX(), ev.getY());
			if (path != null) {
				tree.setSelectionPath(path);
			}
			PluginPopupEvent pev = new PluginPopupEvent(ProjectTreePlugin.this);
			for (PluginPopupListener listener : popupListeners.getListeners(PluginPopupListener.class)) {
				listener.popupCalled(pev);
			}
		}
	}
}
