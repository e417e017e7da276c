// Stand-in for the application framework host (org.bradetia.appfw), which this machine lacks:
// the listener for a plugin's popup menu.
package org.bradetia.appfw.plugin;

import java.util.EventListener;

/**
 * Told when the user calls up the popup menu of a plugin.
 */
public interface PluginPopupListener extends EventListener
{
	void popupCalled(PluginPopupEvent ev);
}
