package org.bradetia.process.gui;

import com.mxgraph.layout.mxFastOrganicLayout;

/**
 * Spring layout of a process graph: connected boxes pull together, all boxes push each other
 * apart, until the vertices of the {@link Display} settle.
 */
class Spring
{
	Spring()
	{
	}

	/**
	 * Moves the vertices of the graph to their settled places.
	 */
	void compute(Display graph)
	{
		// Uses the layout's default settings and moves the cells under the graph's default parent
		// in place.
		new mxFastOrganicLayout(graph).execute(graph.getDefaultParent());
	}
}
