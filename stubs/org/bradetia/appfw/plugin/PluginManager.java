// Stand-in for the application framework host (org.bradetia.appfw), which this machine lacks:
// the framework's plugin loader and registry.
package org.bradetia.appfw.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.appfw.appbeans.AppGUI;

/**
 * Loads the plugins of the main frame and keeps them in the order they were loaded. A plugin is
 * listed as soon as its constructor has returned, so a plugin's constructor finds every plugin
 * loaded before it.
 */
public class PluginManager
{
	private static final Logger log = Logger.getLogger(PluginManager.class);

	private final AppGUI appGUI;
	private final List<PluginBase> plugins = new ArrayList<PluginBase>();

	public PluginManager(AppGUI appGUI)
	{
		this.appGUI = appGUI;
	}

	public AppGUI getAppGUI()
	{
		return appGUI;
	}

	/**
	 * The plugins loaded so far, in the order they were loaded.
	 */
	public List<PluginBase> listPlugins()
	{
		return Collections.unmodifiableList(new ArrayList<PluginBase>(plugins));
	}

	/**
	 * Creates a plugin through its public (PluginManager, String, String[]) constructor and lists
	 * it.
	 *
	 * @throws IllegalArgumentException if the class is no plugin, has no such constructor or its
	 *         constructor fails
	 */
	public PluginBase loadPlugin(String className, String name, String[] args)
	{
		log.debug("loading plugin " + className + " as " + name);
		PluginBase plugin;
		try {
			plugin = Class.forName(className)
				.asSubclass(PluginBase.class)
				.getConstructor(PluginManager.class, String.class, String[].class)
				.newInstance(this, name, args);
		} catch (ReflectiveOperationException | ClassCastException ex) {
			throw new IllegalArgumentException("could not load plugin " + className, ex);
		}
		plugins.add(plugin);
		return plugin;
	}

	/**
	 * Asks every plugin whether it may close; if all agree, closes them, the last loaded first.
	 *
	 * @return false if a plugin asked to stay open; then none is closed
	 */
	public boolean closePlugins()
	{
		for (PluginBase plugin : plugins) {
			if (!plugin.prepareForClose()) {
				log.info("plugin " + plugin + " does not close");
				return false;
			}
		}
		for (int i = plugins.size() - 1; i >= 0; i--) {
			plugins.get(i).close();
		}
		return true;
	}
}
