package org.bradetia.process.gui;

import static org.bradetia.process.gui.GuiTestSupport.assertExampleGraph;
import static org.bradetia.process.gui.GuiTestSupport.document;
import static org.bradetia.process.gui.GuiTestSupport.onEdt;
import static org.bradetia.process.gui.GuiTestSupport.openExample;
import static org.bradetia.process.gui.GuiTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import com.mxgraph.swing.mxGraphComponent;

import org.bradetia.appfw.appbeans.AppGUI;
import org.bradetia.appfw.plugin.PluginManager;
import org.bradetia.appfw.plugin.projectTree.ProjectTreePlugin;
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
		Files.createDirectories(dir.resolve("projects/demo"));
		AppGUI gui = onEdt(() -> {
			AppGUI frame = new AppGUI("test");
			PluginManager manager = new PluginManager(frame);
			manager.loadPlugin(ProjectTreePlugin.class.getName(), "Projects", new String[] { dir.toUri().toString() });
			manager.loadPlugin(ProcessViewerPlugin.class.getName(), "ProcessViewerPlugin", new String[0]);
			return frame;
		});

		JMenuItem openItem = onEdt(() -> {
			for (int i = 0; i < gui.getMenubar().getMenuCount(); i++) {
				JMenu menu = gui.getMenubar().getMenu(i);
				if ("ProcessViewer".equals(menu.getText())) {
					menu.getMenuListeners()[0].menuSelected(null);
					return (JMenuItem) menu.getMenuComponent(0);
				}
			}
			return null;
		});
		assertEquals("open file", openItem.getText());
		openExample(openItem::doClick);
		assertExampleGraph(waitFor("the graph document", () ->
			document(gui, DOCUMENT) instanceof mxGraphComponent ? document(gui, DOCUMENT) : null));
	}
}
