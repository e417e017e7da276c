// Stand-in for the application framework host (org.bradetia.appfw), which this machine lacks:
// the base class of the plugins the framework hosts.
package org.bradetia.appfw.plugin;

import javax.swing.JComponent;

/**
 * A plugin of the application framework. The {@link PluginManager} creates it through its
 * (PluginManager, String, String[]) constructor, which sets up all the plugin's menus, toolbars
 * and documents; the manager calls no further opening method. When the frame closes, the manager
 * first asks every plugin {@link #prepareForClose()} and, if all agree, calls {@link #close()}.
 */
public abstract class PluginBase
{
	private final PluginManager manager;
	private final String name;

	/**
	 * @param manager the manager that loads the plugin
	 * @param name the name the plugin was loaded under
	 * @param args the plugin's arguments
	 */
	protected PluginBase(PluginManager manager, String name, String[] args)
	{
		this.manager = manager;
		this.name = name;
	}

	public PluginManager getManager()
	{
		return manager;
	}

	/**
	 * Adds a document (a tab) of this name to the main frame.
	 */
	public void addDocument(String name, JComponent document)
	{
		manager.getAppGUI().addDocument(name, document);
	}

	/**
	 * Removes the document of this name from the main frame.
	 */
	public void removeDocument(String name)
	{
		manager.getAppGUI().removeDocument(name);
	}

	/**
	 * Asked before the frame closes.
	 *
	 * @return false to keep the frame open
	 */
	public abstract boolean prepareForClose();

	/**
	 * Called once when the frame closes. Does nothing unless overridden.
	 */
	public void close()
	{
	}

	public String toString()
	{
		return name;
	}
}
