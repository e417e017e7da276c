// Stand-in for the application framework host (org.bradetia.appfw), which this machine lacks:
// the tree node of an entry of the information directory.
package org.bradetia.appfw.plugin.tree;

import javax.swing.tree.DefaultMutableTreeNode;

import org.bradetia.directory.schema.Project;

/**
 * A tree node for an entry of the information directory; here, a project.
 */
public class IOETreeNode extends DefaultMutableTreeNode
{
	public IOETreeNode(Project project)
	{
		super(project, false);
	}

	/**
	 * The project this node stands for.
	 */
	public Project getProject()
	{
		return (Project) getUserObject();
	}

	public String toString()
	{
		return getProject().getCommonName();
	}
}
