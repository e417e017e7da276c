/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.NoSuchFileException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.jeb.ObjectSetRegistry;

/**
 * An information directory kept in a local folder:
 * <ul>
 * <li><code>projects/&lt;name&gt;/</code> one folder per project (making the folder makes the
 * project);</li>
 * <li><code>organizations/&lt;name&gt;/</code> one folder per organization.</li>
 * </ul>
 * The content of a context folder is described at {@link org.bradetia.directory.schema.Context}.
 */
public class InformationDirectory
{
	static final String PROJECTS = "projects";
	static final String ORGANIZATIONS = "organizations";

	private final URI serverURI;
	private final String userId;
	private final Path root;
	private final Map<String, Project> projects = new HashMap<>();
	private final Map<String, Organization> organizations = new HashMap<>();

	InformationDirectory(URI serverURI, String userId)
	{
		if (!"file".equals(serverURI.getScheme()))
			throw new IllegalArgumentException("not a file: URI: " + serverURI);
		this.root = Paths.get(serverURI);
		if (!Files.isDirectory(root))
			throw new IllegalArgumentException("no directory folder " + root);
		this.serverURI = serverURI;
		this.userId = userId;
	}

	/**
	 * @param name the name of the project
	 * @return the project, or null if there is none of that name
	 */
	public synchronized Project getProjectByName(String name)
	{
		Path folder = contextFolder(PROJECTS, name);
		if (folder == null)
			return null;
		return projects.computeIfAbsent(name, n -> new Project(this, n, folder));
	}

	/**
	 * @return the projects of this directory, by name (used by the project tree of the
	 *      application framework stand-in)
	 */
	public synchronized List<Project> listProjects()
	{
		List<Project> result = new ArrayList<>();
		try (Stream<Path> folders = Files.list(root.resolve(PROJECTS)))
		{
			folders.filter(Files::isDirectory).map(f -> f.getFileName().toString()).sorted().forEach(n -> result.add(getProjectByName(n)));
		}
		catch (NoSuchFileException ex)
		{
			// no project yet
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException("could not list the projects of " + root, ex);
		}
		return result;
	}

	/**
	 * @param name the name of the organization
	 * @return the organization, or null if there is none of that name
	 */
	public synchronized Organization getOrganizationByName(String name)
	{
		Path folder = contextFolder(ORGANIZATIONS, name);
		if (folder == null)
			return null;
		return organizations.computeIfAbsent(name, n -> new Organization(this, n, folder));
	}

	/**
	 * @param extent the extent
	 * @param name the name of the object
	 * @return the slot of the versions stored under the name, or null if there are none
	 */
	public IOSlot getIOSlot(IOTypeExtent extent, String name)
	{
		return extent.getIOSlot(name);
	}

	/**
	 * @param entry the entry
	 * @param timeoutMillis the time to wait for the object (reading the local folder does not
	 *      wait)
	 * @return a new copy of the object stored with the entry
	 */
	public Object retrieve(InformationObjectEntry entry, long timeoutMillis)
	{
		return entry.readObject();
	}

	/**
	 * @return the registry of the object sets this run works with
	 */
	public ObjectSetRegistry getOSR()
	{
		return ObjectSetRegistry.getCurrentRegistry();
	}

	public URI getServerURI()
	{
		return serverURI;
	}

	public String getUserId()
	{
		return userId;
	}

	/**
	 * close the connection: the event listeners of its projects are removed
	 */
	public synchronized void close()
	{
		for (Project project : projects.values())
			project.removeAllEventListeners();
	}

	/**
	 * @return the folder of the context, or null if it does not exist
	 */
	private Path contextFolder(String kind, String name)
	{
		if (name == null || name.isEmpty())
			return null;
		Path folder = root.resolve(kind).resolve(name);
		return Files.isDirectory(folder) ? folder : null;
	}

	/**
	 * make the folder of a project
	 * @return the folder
	 */
	static Path makeProjectFolder(Path root, String name) throws IOException
	{
		return Files.createDirectories(root.resolve(PROJECTS).resolve(name));
	}

	@Override
	public String toString()
	{
		return "information directory " + serverURI;
	}
}
