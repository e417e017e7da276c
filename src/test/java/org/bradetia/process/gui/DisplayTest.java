/*
 * Runs Display.main on examples/Example.pdsl, finds the showing JFrame titled "Display" and checks
 * its graph component against the example graph.
 */
package org.bradetia.process.gui;

import static org.bradetia.process.gui.GuiTestSupport.EXAMPLE;
import static org.bradetia.process.gui.GuiTestSupport.assertExampleGraph;
import static org.bradetia.process.gui.GuiTestSupport.find;
import static org.bradetia.process.gui.GuiTestSupport.onEdt;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JFrame;

import com.mxgraph.swing.mxGraphComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Display's start opens a window with the graph of a PDSL file.
 */
@Timeout(60)
class DisplayTest
{
	@AfterEach
	void closeWindows() throws Exception
	{
		GuiTestSupport.disposeWindows();
	}

	@Test
	void mainShowsOneLabelledBoxPerActivityAndOneArrowPerTransition() throws Exception
	{
		Display.main(new String[] { EXAMPLE.getPath() });

		// The window search reads Swing state, so it runs on the event dispatch thread. If no such
		// frame is showing, it returns null, which assertExampleGraph rejects.
		mxGraphComponent shown = onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JFrame && "Display".equals(((Frame) w).getTitle())) {
					return find(w, mxGraphComponent.class, x -> true);
				}
			}
			return null;
		});
		assertExampleGraph(shown);
	}
}
