/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * A throw-away directory for tests: {@link #setUp()} makes it in a new temporary folder with one
 * project named after the test class (its simple name), {@link #tearDown()} deletes it.
 */
public class DirectoryTestSetup
{
	private static final Logger log = Logger.getLogger(DirectoryTestSetup.class);

	private final Class<?> testClass;
	private boolean dumpDB;
	private Path root;
	private InformationDirectory infoDir;

	/**
	 * @param testClass the class using the directory; it names the folder and the project
	 */
	public DirectoryTestSetup(Class<?> testClass)
	{
		this.testClass = testClass;
	}

	/**
	 * @param dumpDB true to log every file of the directory on tear down
	 */
	public void setDumpDB(boolean dumpDB)
	{
		this.dumpDB = dumpDB;
	}

	public void setUp() throws Exception
	{
		root = Files.createTempDirectory(testClass.getSimpleName());
		InformationDirectory.makeProjectFolder(root, testClass.getSimpleName());
		infoDir = InformationServer.connect(root.toUri(), System.getProperty("user.name"), null);
		log.info("test directory " + root + " with project " + testClass.getSimpleName());
	}

	public InformationDirectory getInfoDir()
	{
		return infoDir;
	}

	public void tearDown() throws Exception
	{
		infoDir.close();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(root))
		{
			files = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		}
		if (dumpDB)
			log.info("test directory " + root + ":\n" + files.stream().map(Path::toString).sorted().collect(Collectors.joining("\n")));
		for (Path file : files)
			Files.delete(file);
	}
}
