/*
 * Builds a ProcessEngineServiceProvider inside an in-memory JNDI context, then checks the project
 * it opened. Before each construction, construct binds the provider's settings under java:comp/env
 * and unbinds them afterwards, so each test starts from an empty environment. With an isuri the
 * provider opens the named project of that directory. With a null isuri, or no isuri entry at all,
 * it seeds a test directory with a project named after ProcessEngine. The test then deletes that
 * directory itself.
 */
package org.bradetia.process;

import static org.bradetia.ExpiryCheck.assertEndsAtCheck;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.directory.DirectoryTestSetup;
import org.bradetia.directory.DirectoryUtilities;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Project;
import org.bradetia.directory.schema.Tiss;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.naming.MemoryContextFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service provider reads its JNDI environment, opens the project of the directory (or of a
 * test directory it seeds) and then ends at the check of its ProcessingQueue.
 */
class ProcessEngineServiceProviderTest
{
	/**
	 * Binds the values in java:comp/env as the provider's host does, constructs the provider and
	 * unbinds them again.
	 */
	private static void construct(Map<String, String> env) throws Exception
	{
		// The memory factory becomes the initial context factory only until the finally block
		// reverts it, so other tests keep the default.
		MemoryContextFactory.setAsInitial();
		InitialContext ctx = new InitialContext();
		try
		{
			// java:comp has to exist before its env subcontext can be made.
			ctx.createSubcontext("java:comp");
			javax.naming.Context envContext = ctx.createSubcontext("java:comp/env");
			for (Map.Entry<String, String> e : env.entrySet())
				envContext.bind(e.getKey(), e.getValue());
			// The values are bound before the provider is constructed, because it reads them
			// during construction.
			assertEndsAtCheck(ProcessEngineServiceProvider::new);
		}
		finally
		{
			// Destroying java:comp drops env and its bindings, so the next call can create them
			// again.
			ctx.destroySubcontext("java:comp");
			MemoryContextFactory.revertSetAsInitial();
		}
	}

	private static Map<String, String> env(String isuri, String user, String project)
	{
		// A LinkedHashMap accepts null values, which Map.of would reject, and it binds the entries
		// in a fixed order.
		Map<String, String> env = new LinkedHashMap<>();
		env.put("isuri", isuri);
		env.put("username", user);
		// The password, prodCtx and orgName entries are bound with null values, so the names exist
		// in the context even though nothing is set for them.
		env.put("password", null);
		env.put("project", project);
		env.put("prodCtx", null);
		env.put("orgName", null);
		return env;
	}

	@Test
	void connectsToTheDirectoryAndOpensTheProject(@TempDir Path dir) throws Exception
	{
		Files.createDirectories(dir.resolve("projects").resolve("pespConnect"));
		// No manager exists for the project beforehand, so the one found afterwards was made by
		// the provider.
		assertNull(ObjectManager.lookupManagerByTypeAndName(Project.class, "pespConnect"));
		construct(env(dir.toUri().toString(), "tester", "pespConnect"));
		Context project = ObjectManager.lookupManagerByTypeAndName(Project.class, "pespConnect").getContext();
		assertEquals(dir.toUri(), project.getInfoDir().getServerURI());
	}

	@Test
	void withoutURISeedsATestDirectory() throws Exception
	{
		// the test directory has one project, named after ProcessEngine
		construct(env(null, null, "ProcessEngine"));
		Context project = ObjectManager.lookupManagerByTypeAndName(Project.class, "ProcessEngine").getContext();
		try
		{
			// The seeded project holds one ShrinkageCalculation and one testProcessInstance.
			assertEquals(1, DirectoryUtilities.findLastVersions(project, Tiss.tEQ("cn", "ShrinkageCalculation"), true).size());
			assertEquals(1, DirectoryUtilities.findLastVersions(project.getIOTypeExtent(ProcessInstance.class.getName()),
				Tiss.tEQ("cn", "testProcessInstance"), true).size());
		}
		finally
		{
			// The seeded directory is not the @TempDir, so it is deleted here.
			delete(Paths.get(project.getInfoDir().getServerURI()));
		}

		// without an isuri entry at all, the provider also makes a test directory
		Map<String, String> noURI = env(null, null, "ProcessEngine");
		// This time the isuri name is not bound at all, unlike the null binding above.
		noURI.remove("isuri");
		StringWriter log = new StringWriter();
		// The location of this second directory is known only from DirectoryTestSetup's log line,
		// which is recorded here.
		WriterAppender recorder = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger.getLogger(DirectoryTestSetup.class).addAppender(recorder);
		try
		{
			construct(noURI);
		}
		finally
		{
			Logger.getLogger(DirectoryTestSetup.class).removeAppender(recorder);
		}
		// The group captures the directory path written in the log message.
		Matcher made = Pattern.compile("test directory (.*) with project ProcessEngine").matcher(log.toString());
		assertTrue(made.find());
		delete(Paths.get(made.group(1)));
	}

	private static void delete(Path dir) throws Exception
	{
		try (Stream<Path> files = Files.walk(dir))
		{
			// Reverse order deletes the files before their folders, and the results of delete are
			// ignored.
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}
}
