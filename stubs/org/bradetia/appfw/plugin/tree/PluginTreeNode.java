// Stand-in for the application framework host (org.bradetia.appfw), which this machine lacks:
// the tree node that stands for a plugin in a tree.
package org.bradetia.appfw.plugin.tree;

import javax.swing.tree.DefaultMutableTreeNode;

import org.bradetia.appfw.plugin.PluginBase;

/**
 * The node of a plugin in a tree; the nodes the plugin shows hang below it.
 */
public class PluginTreeNode extends DefaultMutableTreeNode
{
	public PluginTreeNode(PluginBase plugin)
	{
		super(plugin);
	}
}
