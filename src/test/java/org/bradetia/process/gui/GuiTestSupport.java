package org.bradetia.process.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.view.mxGraph;

import org.bradetia.appfw.appbeans.AppGUI;
import org.bradetia.appfw.plugin.PluginManager;
import org.bradetia.appfw.plugin.projectTree.ProjectTreePlugin;

/**
 * Drives the Swing parts of the process GUI from a test: runs code on the event dispatch thread,
 * waits (at most {@link #WAIT_MS}) for components, answers a file chooser and checks the graph of
 * examples/Example.pdsl.
 */
final class GuiTestSupport
{
	/**
	 * The path is absolute, so the chooser's selection does not depend on its current directory.
	 */
	static final File EXAMPLE = new File("examples/Example.pdsl").getAbsoluteFile();
	static final long WAIT_MS = 30000;

	private GuiTestSupport()
	{
	}

	/**
	 * Runs the call on the event dispatch thread and returns its result.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception
	{
		// Slot 0 holds the result and slot 1 what the call threw. Catching inside avoids
		// invokeAndWait's InvocationTargetException, so the original is rethrown. This must not be
		// called from the event dispatch thread, where invokeAndWait throws an Error.
		Object[] result = new Object[2];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Throwable t) {
				result[1] = t;
			}
		});
		if (result[1] instanceof Exception) {
			throw (Exception) result[1];
		} else if (result[1] != null) {
			throw (Error) result[1];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/**
	 * Asks the probe on the event dispatch thread until it returns non-null; fails after WAIT_MS.
	 */
	static <T> T waitFor(String what, Callable<T> probe) throws Exception
	{
		// Each probe runs on the event dispatch thread. The 50 ms sleep happens off it, so the GUI
		// can make progress between probes.
		long end = System.currentTimeMillis() + WAIT_MS;
		while (System.currentTimeMillis() < end) {
			T value = onEdt(probe);
			if (value != null) {
				return value;
			}
			Thread.sleep(50);
		}
		// fail always throws; the return only satisfies the result type.
		return fail("timed out waiting for " + what);
	}

	/**
	 * The components of the type below the container, depth first.
	 */
	static <T> List<T> findAll(Container container, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		// A matching component is still searched into, so nested matches are found too.
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(findAll((Container) c, type));
			}
		}
		return found;
	}

	/**
	 * The first component of the type below the container that passes the test, or null.
	 */
	static <T> T find(Container container, Class<T> type, Predicate<T> test)
	{
		return findAll(container, type).stream().filter(test).findFirst().orElse(null);
	}

	/**
	 * Waits for a component of the type in a showing window.
	 */
	static <T> T waitForShowing(String what, Class<T> type) throws Exception
	{
		return waitFor(what, () -> {
			for (Window w : Window.getWindows()) {
				// Window.getWindows also lists windows that are not showing, and those are
				// skipped.
				T c = w.isShowing() ? find(w, type, x -> true) : null;
				if (c != null) {
					return c;
				}
			}
			return null;
		});
	}

	/**
	 * An application frame with the project tree of the directory, in which project demo is made,
	 * and the plugin loaded under the name.
	 */
	static PluginManager loadPlugin(Path dir, Class<?> plugin, String name) throws Exception
	{
		// Project demo must exist on disk before the project tree reads the directory.
		Files.createDirectories(dir.resolve("projects/demo"));
		// Both plugins are loaded on the event dispatch thread, as Swing requires.
		return onEdt(() -> {
			PluginManager m = new PluginManager(new AppGUI("test"));
			m.loadPlugin(ProjectTreePlugin.class.getName(), "Projects", new String[] { dir.toUri().toString() });
			m.loadPlugin(plugin.getName(), name, new String[0]);
			return m;
		});
	}

	/**
	 * The menu of the frame with that text, or null.
	 */
	static JMenu menu(AppGUI gui, String text)
	{
		for (int i = 0; i < gui.getMenubar().getMenuCount(); i++) {
			if (text.equals(gui.getMenubar().getMenu(i).getText())) {
				return gui.getMenubar().getMenu(i);
			}
		}
		return null;
	}

	/**
	 * Triggers the action (which opens a file chooser) and chooses examples/Example.pdsl in it.
	 */
	static void openExample(Runnable action) throws Exception
	{
		// invokeLater, not onEdt, because the action stays blocked in the modal chooser until it
		// is answered.
		SwingUtilities.invokeLater(action);
		JFileChooser chooser = waitForShowing("a file chooser", JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(EXAMPLE);
			chooser.approveSelection();
			return null;
		});
	}

	/**
	 * The document of that name in the frame, or null.
	 */
	static Component document(Container frame, String name)
	{
		JTabbedPane tabs = find(frame, JTabbedPane.class, x -> true);
		int index = tabs.indexOfTab(name);
		// indexOfTab gives -1 when no tab has that name.
		return index < 0 ? null : tabs.getComponentAt(index);
	}

	/**
	 * Waits for the graph document of that name in the frame.
	 */
	static Component waitForGraph(Container frame, String name) throws Exception
	{
		// The document is looked up twice, and the second lookup is the one returned.
		return waitFor("the graph document", () ->
			document(frame, name) instanceof mxGraphComponent ? document(frame, name) : null);
	}

	/**
	 * Checks that the component shows the graph of Example.pdsl: one vertex labelled with each
	 * activity, one edge labelled with each transition between the vertices of its activities.
	 */
	static void assertExampleGraph(Component component)
	{
		mxGraph graph = assertInstanceOf(mxGraphComponent.class, component).getGraph();
		assertInstanceOf(Display.class, graph);
		Object parent = graph.getDefaultParent();
		Map<Object, String> vertices = new HashMap<Object, String>();
		for (Object v : graph.getChildVertices(parent)) {
			vertices.put(v, graph.convertValueToString(v));
		}
		assertEquals(Set.of("prepare", "calculate", "report"), new HashSet<String>(vertices.values()));
		// The size check catches duplicate labels, which the set would merge.
		assertEquals(3, vertices.size());
		Set<String> edges = new HashSet<String>();
		for (Object e : graph.getChildEdges(parent)) {
			// Terminals are looked up among the vertices, so an edge to any other cell shows as
			// "null".
			edges.add(graph.convertValueToString(e) + ": " + vertices.get(graph.getModel().getTerminal(e, true))
				+ " -> " + vertices.get(graph.getModel().getTerminal(e, false)));
		}
		assertEquals(Set.of("prepare-to-calculate: prepare -> calculate", "calculate-to-report: calculate -> report"), edges);
	}

	/**
	 * Disposes every window, so that no dialog is left waiting.
	 */
	static void disposeWindows() throws Exception
	{
		// A modal dialog left open would keep its event loop running into the next test.
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
	}
}
