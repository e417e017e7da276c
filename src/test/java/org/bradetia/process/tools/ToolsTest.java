/*
 * Runs UploadProcessTemplate and then CreateProcessFromTemplate against an information directory
 * in a temporary folder. It then reads project demo back and checks the stored template, the
 * process and its planned instance. Exit codes of CreateProcessFromTemplate for missing or wrong
 * arguments are checked in child JVMs. The last test checks ProcessTemplateImporter and
 * ProcessStarter with assertEndsAtCheck and times ApplicationRunner.main.
 */
package org.bradetia.process.tools;

import static org.bradetia.ExpiryCheck.assertEndsAtCheck;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Process;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.directory.DirectoryUtilities;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.schema.Project;
import org.bradetia.directory.schema.Tiss;
import org.bradetia.objects.ObjectManager;
import org.bradetia.process.tasks.ApplicationRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uploads a template and creates a process from it in separate runs of the tools, as README does.
 */
class ToolsTest
{
	@TempDir
	Path dir;

	@Test
	void uploadThenCreateProcessAndInstance() throws Exception
	{
		// Project demo is the directory projects/demo under the root URI that both tools receive
		// with -i.
		Files.createDirectories(dir.resolve("projects/demo"));
		String uri = dir.toUri().toString();
		UploadProcessTemplate.main(new String[] { "-i", uri, "-p", "demo", "examples/Example.pdsl" });
		// The start date uses the default DateFormat date-time style, the form in which -s is
		// passed here.
		String start = DateFormat.getDateTimeInstance().format(new Date());
		CreateProcessFromTemplate.main(new String[] { "-i", uri, "-p", "demo", "-n", "run1", "Example", "-s", start });

		InformationDirectory infodir = InformationServer.connect(new URI(uri), null, null);
		Project project = infodir.getProjectByName("demo");
		ObjectManager om = ObjectManager.getInstance(project);
		List<POID> templates = DirectoryUtilities.findLastVersions(
			project.getIOTypeExtent(ProcessTemplate.class.getName()), Tiss.tEQ("cn", "Example"), true);
		assertEquals(1, templates.size());
		List<POID> processes = DirectoryUtilities.findLastVersions(
			project.getIOTypeExtent(Process.class.getName()), Tiss.tEQ("cn", "run1"), true);
		// Example.pdsl gives 3 activities chained by 2 transitions, prepare to calculate and
		// calculate to report.
		Process process = (Process) om.getProjectWorkingSet().loadObject(processes.get(0), null);
		assertEquals(3, process.getActivities().size());
		assertEquals(2, process.getTransitions().size());
		// The instance is found by tgisParent equal to the process's POID as an LDAP search
		// expression, which ties it to the process created above.
		List<POID> instances = DirectoryUtilities.findLastVersions(project.getIOTypeExtent(
			ProcessInstance.class.getName()), Tiss.tEQ("tgisParent", process.getPOID().toLDAPSearchExpr()), true);
		ProcessInstance instance = (ProcessInstance) om.getObjectById(instances.get(0));
		assertEquals(process, instance.getPlan());
		assertTrue(instance.getPlannedStartDate() != null);
		infodir.close();
	}

	@Test
	void createExitsWithCodeOfMissingArgument() throws Exception
	{
		Files.createDirectories(dir.resolve("projects/demo"));
		String uri = dir.toUri().toString();
		// Each call supplies one more option: code 2 without -i, 3 without -p, 4 without -n, 5 for
		// an unknown project, and 6 with all given, since no template Example exists in this
		// directory.
		assertEquals(2, run("-p", "demo", "-n", "x", "Example"));
		assertEquals(3, run("-i", uri, "-n", "x", "Example"));
		assertEquals(4, run("-i", uri, "-p", "demo", "Example"));
		assertEquals(5, run("-i", uri, "-p", "nope", "-n", "x", "Example"));
		assertEquals(6, run("-i", uri, "-p", "demo", "-n", "x", "Example"));
	}

	/**
	 * A separate JVM with the test's class path runs the tool, so its exit status can be read from
	 * waitFor; its output is discarded.
	 */
	private static int run(String... args) throws Exception
	{
		List<String> cmd = new java.util.ArrayList<>(List.of(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), CreateProcessFromTemplate.class.getName()));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
			.start().waitFor();
	}

	@Test
	void part002ToolsEndAtCheckAndApplicationRunnerRunsItsMain() throws Exception
	{
		assertEndsAtCheck(() -> ProcessTemplateImporter.main(new String[] { "examples/Example.pdsl" }));
		assertEndsAtCheck(() -> ProcessStarter.main(new String[] { "Example" }));
		// With "--error" ApplicationRunner.main throws IllegalStateException; with an ordinary
		// argument it must take at least 2900 milliseconds.
		assertThrows(IllegalStateException.class, () -> ApplicationRunner.main(new String[] { "--error" }));
		long t0 = System.currentTimeMillis();
		ApplicationRunner.main(new String[] { "x" });
		assertTrue(System.currentTimeMillis() - t0 >= 2900);
	}
}
