/*
 * Uses a temporary directory as both the project tree root and the information directory that
 * published() reads back. The first test drives the plugin only through its buttons, menu and
 * dialogs, and polls where publishing may finish later. The second test skips the GUI and calls
 * deriveProcessTemplate on an in-memory process that contains a nested process.
 */
package org.bradetia.process.gui;

import static org.bradetia.process.gui.GuiTestSupport.assertExampleGraph;
import static org.bradetia.process.gui.GuiTestSupport.document;
import static org.bradetia.process.gui.GuiTestSupport.find;
import static org.bradetia.process.gui.GuiTestSupport.loadPlugin;
import static org.bradetia.process.gui.GuiTestSupport.menu;
import static org.bradetia.process.gui.GuiTestSupport.onEdt;
import static org.bradetia.process.gui.GuiTestSupport.openExample;
import static org.bradetia.process.gui.GuiTestSupport.waitFor;
import static org.bradetia.process.gui.GuiTestSupport.waitForGraph;
import static org.bradetia.process.gui.GuiTestSupport.waitForShowing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.bradetia.appfw.appbeans.AppGUI;
import org.bradetia.appfw.objgui.FormPanel;
import org.bradetia.appfw.plugin.PluginManager;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.Process;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.ToolActivity;
import org.bradetia.binding.erm.Transition;
import org.bradetia.directory.DirectoryUtilities;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.Project;
import org.bradetia.directory.schema.Tiss;
import org.bradetia.jeb.MemoryObjectSet;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.objects.ObjectManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * In the application frame, the template plugin opens a PDSL file, derives a template from it,
 * edits the template's properties form and publishes the template to the project selected in the
 * project tree, by its Publish button and when it closes with changes.
 */
@Timeout(120)
class ProcessTemplatePluginTest
{
	/**
	 * Each test gets its own directory, so templates published by one test are never seen by
	 * another.
	 */
	@TempDir
	Path dir;

	/**
	 * Disposing every window leaves no file chooser or question dialog waiting after a test fails
	 * midway.
	 */
	@AfterEach
	void closeWindows() throws Exception
	{
		GuiTestSupport.disposeWindows();
	}

	@Test
	void openDeriveEditPublishAndPublishOnClose() throws Exception
	{
		PluginManager manager = loadPlugin(dir, ProcessTemplatePlugin.class, "ProcessTemplatePlugin");
		AppGUI gui = manager.getAppGUI();
		onEdt(() -> {
			// Publishing later goes to the project selected in this tree, and published() reads it
			// back from project demo.
			find(gui.getContentPane(), JTree.class, t -> true).setSelectionRow(1);
			return null;
		});

		// openExample posts the click with invokeLater and only then waits for the chooser, so a
		// click that waits on the chooser does not hold up the test.
		openExample(button(gui, "view process defined in local file")::doClick);
		assertExampleGraph(waitForGraph(gui, ProcessTemplatePlugin.PROCESS_GRAPH));

		// Deriving and the field lookup run in one event-thread task, so the properties document
		// already exists when it is searched. Fields are in container order: index 0 shows the
		// template name, index 1 is edited below as the description.
		List<JTextField> fields = onEdt(() -> {
			button(gui, "derive new process template from currently loaded process").doClick();
			return GuiTestSupport.findAll(find((Container) document(gui, ProcessTemplatePlugin.TEMPLATE_PROPS),
				FormPanel.class, f -> true), JTextField.class);
		});
		assertEquals(ProcessTemplatePlugin.TEMPLATE_PROPS, gui.getCurrentDocumentName());
		assertEquals("Example", fields.get(0).getText());
		// Right after deriving, the publish item is disabled; the edit below is what enables it.
		assertFalse(onEdt(() -> publishItem(gui).isEnabled()));

		onEdt(() -> {
			fields.get(1).setText("first edit");
			return null;
		});
		assertTrue(onEdt(() -> publishItem(gui).isEnabled()), "an edit marks the template changed");
		onEdt(() -> {
			button(gui, "publish currently edited process template").doClick();
			return null;
		});
		// published() opens a new connection to the directory, so it sees only what was stored.
		// The 3 activities are Example's prepare, calculate and report.
		assertEquals("first edit", published().getDescription());
		assertEquals(3, published().getActivities().size());

		onEdt(() -> {
			fields.get(1).setText("second edit");
			return null;
		});
		// Closing is posted with invokeLater because it waits on the question dialog. Running it
		// through onEdt would block this thread before the dialog could be answered.
		SwingUtilities.invokeLater(manager::closePlugins);
		JOptionPane question = waitForShowing("the question to publish", JOptionPane.class);
		assertEquals("Publish changes before closing ?", question.getMessage());
		onEdt(() -> {
			// Setting the option pane's value to OK_OPTION answers the question as pressing OK
			// would.
			question.setValue(JOptionPane.OK_OPTION);
			return null;
		});
		// Publishing on close may complete after the dialog goes away, so the stored description
		// is polled; any non-null result ends waitFor.
		waitFor("the template published on close", () -> "second edit".equals(published().getDescription()) ? "" : null);
	}

	@Test
	void deriveLinksNestedProcessAndItsTransitions() throws Exception
	{
		// Index 1 is the template plugin because loadPlugin loads the project tree plugin first.
		ProcessTemplatePlugin plugin = (ProcessTemplatePlugin) loadPlugin(dir, ProcessTemplatePlugin.class,
			"ProcessTemplatePlugin").listPlugins().get(1);
		// The process is built only in memory; deriveProcessTemplate is called without publishing
		// anything.
		ObjectSet os = new MemoryObjectSet("test", "rc", ObjectSet.ORIGINAL, ObjectSet.VersioningModel.DEFAULT);
		Process outer = ErmFactory.newProcess(os, "outer");
		ToolActivity first = ErmFactory.newToolActivity(os, "first");
		first.setCommonName("first");
		Process nested = ErmFactory.newProcess(os, "nested");
		nested.setCommonName("nested");
		ToolActivity inner = ErmFactory.newToolActivity(os, "inner");
		inner.setCommonName("inner");
		nested.setActivities(List.of(inner));
		outer.setActivities(List.of(first, nested));
		Transition t = ErmFactory.newTransition(os, "first-to-nested");
		t.setFrom(first);
		t.setTo(nested);

		// The derived template mirrors outer: activity 1 becomes a ProcessTemplate for nested,
		// with its own activity templates.
		ProcessTemplate pt = plugin.deriveProcessTemplate(() -> "rc", os, outer, "1");
		ActivityTemplate nestedTemplate = pt.getActivities().get(1);
		assertEquals("nested", nestedTemplate.getCommonName());
		assertEquals("inner", ((ProcessTemplate) nestedTemplate).getActivities().get(0).getCommonName());
		Transition tt = pt.getTransitions().get(0);
		assertEquals("first", tt.getFrom().getCommonName());
		// assertSame shows the derived transition targets the very template in the activity list,
		// not the original nested process or a copy.
		assertSame(nestedTemplate, tt.getTo());
	}

	private static JButton button(AppGUI gui, String toolTip)
	{
		return find(gui.getContentPane(), JButton.class, b -> toolTip.equals(b.getToolTipText()));
	}

	private static JMenuItem publishItem(AppGUI gui)
	{
		// The publish item is taken to be item 2 of the Process menu.
		return (JMenuItem) menu(gui, "Process").getMenuComponent(2);
	}

	/**
	 * The template named Example that project demo holds, read as CreateProcessFromTemplate reads it.
	 */
	private ProcessTemplate published()
	{
		// The connection is closed in finally, even when the assertion or the lookup below fails.
		InformationDirectory infodir = InformationServer.connect(dir.toUri(), null, null);
		try {
			Project project = infodir.getProjectByName("demo");
			IOTypeExtent extent = project.getIOTypeExtent(ProcessTemplate.class.getName());
			assertNotNull(extent, "no template published");
			// Takes the last versions of templates whose cn is Example; the first of them is
			// loaded from the project working set.
			List<POID> found = DirectoryUtilities.findLastVersions(extent, Tiss.tEQ("cn", "Example"), true);
			return (ProcessTemplate) ObjectManager.getInstance(project).getProjectWorkingSet().loadObject(found.get(0), null);
		} finally {
			infodir.close();
		}
	}
}
