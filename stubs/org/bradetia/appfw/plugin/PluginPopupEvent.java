// Stand-in for the application framework host (org.bradetia.appfw), which this machine lacks:
// the event of a plugin whose popup menu the user called up.
package org.bradetia.appfw.plugin;

import java.util.EventObject;

/**
 * Sent when the user calls up the popup menu of a plugin (e.g. a right click in the project
 * tree); the source is that plugin.
 */
public class PluginPopupEvent extends EventObject
{
	public PluginPopupEvent(PluginBase source)
	{
		super(source);
	}
}
