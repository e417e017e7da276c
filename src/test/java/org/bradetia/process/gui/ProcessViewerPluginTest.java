/*
 * Loads ProcessViewerPlugin, takes the first item of its ProcessViewer menu, picks Example.pdsl in
 * the file chooser it opens and checks the graph shown in the plugin's document.
 */
package org.bradetia.process.gui;

import static org.bradetia.process.gui.GuiTestSupport.assertExampleGraph;
import static org.bradetia.process.gui.GuiTestSupport.loadPlugin;
import static org.bradetia.process.gui.GuiTestSupport.menu;
import static org.bradetia.process.gui.GuiTestSupport.onEdt;
import static org.bradetia.process.gui.GuiTestSupport.openExample;
import static org.bradetia.process.gui.GuiTestSupport.waitForGraph;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.bradetia.appfw.appbeans.AppGUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * In the application frame, the viewer's menu opens a PDSL file and shows its graph in the
 * viewer's document.
 */
@Timeout(120)
class ProcessViewerPluginTest
{
	/**
	 * The plugin is loaded under this name, and waitForGraph finds its tab by the same name.
	 */
	static final String DOCUMENT = "ProcessViewerPlugin";

	@TempDir
	Path dir;

	@AfterEach
	void closeWindows() throws Exception
	{
		GuiTestSupport.disposeWindows();
	}

	@Test
	void menuOpensFileAndShowsItsGraph() throws Exception
	{
		AppGUI gui = loadPlugin(dir, ProcessViewerPlugin.class, DOCUMENT).getAppGUI();
		JMenuItem openItem = onEdt(() -> {
			JMenu menu = menu(gui, "ProcessViewer");
			// The menu's first listener is sent menuSelected directly, with a null event, before
			// item 0 is read, as selecting the menu would do.
			menu.getMenuListeners()[0].menuSelected(null);
			return (JMenuItem) menu.getMenuComponent(0);
		});
		assertEquals("open file", openItem.getText());
		// openExample clicks the item later on the event thread and answers the chooser that
		// appears.
		openExample(openItem::doClick);
		assertExampleGraph(waitForGraph(gui, DOCUMENT));
	}
}
