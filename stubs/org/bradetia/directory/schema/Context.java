/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory.schema;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityInstance;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;

/**
 * A context of the directory (a project or an organization), kept in a folder:
 * <ul>
 * <li><code>extents/&lt;type name&gt;/&lt;object name&gt;/</code> the stored versions of the
 * information objects, see {@link IOTypeExtent};</li>
 * <li><code>categories/&lt;category name&gt;.category</code> the event categories;</li>
 * <li><code>events/&lt;category name&gt;/</code> the event log of each category.</li>
 * </ul>
 */
public abstract class Context extends DirectoryEntry
{
	private final Path folder;

	protected Context(InformationDirectory infoDir, String name, Path folder)
	{
		super(infoDir, name);
		this.folder = folder;
	}

	/**
	 * @param className the name of the type (an ERM interface)
	 * @return the extent of that type, or null if no object of the type was stored
	 */
	public IOTypeExtent getIOTypeExtent(String className)
	{
		Path extentFolder = extentFolder(className);
		return Files.isDirectory(extentFolder) ? new IOTypeExtent(this, className, extentFolder) : null;
	}

	/**
	 * @return the extents of all types stored in this context
	 */
	public List<IOTypeExtent> getIOTypeExtents()
	{
		List<IOTypeExtent> extents = new ArrayList<>();
		for (Path extentFolder : Store.listFolders(folder.resolve("extents")))
			extents.add(new IOTypeExtent(this, Store.nameOf(extentFolder), extentFolder));
		return extents;
	}

	/**
	 * store the object as the latest version under its POID in the extent of its type, with the
	 * attributes <code>cn</code>, <code>tgisPOID</code>, <code>tgisParent</code> (the POID of an
	 * activity instance's plan) and <code>tgisCreator</code> (the creator of a process instance)
	 * @param object the object to store; it is stored with every object it refers to
	 * @return the new entry
	 */
	public InformationObjectEntry publish(InformationObject object)
	{
		POID poid = object.getPOID();
		Map<String, String> attributes = new HashMap<>();
		attributes.put("tgisPOID", poid.getFullID());
		if (object.getCommonName() != null)
			attributes.put("cn", object.getCommonName());
		if (object instanceof ActivityInstance && ((ActivityInstance) object).getPlan() != null)
			attributes.put("tgisParent", ((ActivityInstance) object).getPlan().getPOID().getFullID());
		if (object instanceof ProcessInstance && ((ProcessInstance) object).getCreator() != null)
			attributes.put("tgisCreator", ((ProcessInstance) object).getCreator());
		return new IOTypeExtent(this, poid.getTypeName(), extentFolder(poid.getTypeName())).store(poid, attributes, object);
	}

	/**
	 * @param name the name of the category
	 * @return the category of that name, or null if it was not added to this context
	 */
	public EventCategory getEventCategory(String name)
	{
		return (EventCategory) Store.readObject(categoryFile(name));
	}

	/**
	 * add (or replace) an event category of this context
	 * @param category the category
	 */
	public void addEventCategory(EventCategory category)
	{
		Store.writeObject(categoryFile(category.getName()), category);
	}

	/**
	 * @param category the category
	 * @return the log of the events of that category in this context
	 */
	public EventLog getEventLog(EventCategory category)
	{
		return getEventLog(category.getName());
	}

	/**
	 * log a new event of a state of the category
	 * @param category the category
	 * @param stateName the name of the state
	 * @param priority the priority
	 * @param publisher the publisher reporting the event
	 * @param entries the entries of the objects the event is about
	 * @return the logged event
	 */
	public Event createEvent(EventCategory category, String stateName, Priority priority, PooledPublisher publisher, List<InformationObjectEntry> entries)
	{
		return createEvent(category.createState(stateName, null), priority, publisher, entries);
	}

	/**
	 * log a new event of the state, in the log of the state's category
	 * @param state the state, made by {@link EventCategory#createState(String, Map)}
	 * @param priority the priority
	 * @param publisher the publisher reporting the event
	 * @param entries the entries of the objects the event is about
	 * @return the logged event
	 */
	public Event createEvent(State state, Priority priority, PooledPublisher publisher, List<InformationObjectEntry> entries)
	{
		List<POID> objects = new ArrayList<>();
		for (InformationObjectEntry entry : entries)
			objects.add(entry.getPOID());
		Event event = new Event(state, state.getCategory(), priority, new Date(), publisher.getRCID(), objects);
		getEventLog(state.getCategory().getName()).write(event);
		return event;
	}

	/**
	 * @param since the earliest time
	 * @return the events of all categories logged in this context at or after since, oldest first
	 */
	public List<Event> getEventsSince(Date since)
	{
		List<Event> events = new ArrayList<>();
		for (Path logFolder : Store.listFolders(folder.resolve("events")))
		{
			EventLog log = new EventLog(logFolder);
			for (Path file : log.eventFiles())
			{
				Event event = log.read(file);
				if (!event.getTimeStamp().before(since))
					events.add(event);
			}
		}
		events.sort(Comparator.comparing(Event::getTimeStamp));
		return events;
	}

	EventLog getEventLog(String categoryName)
	{
		return new EventLog(folder.resolve("events").resolve(Store.fileName(categoryName)));
	}

	private Path extentFolder(String typeName)
	{
		return folder.resolve("extents").resolve(Store.fileName(typeName));
	}

	private Path categoryFile(String name)
	{
		return folder.resolve("categories").resolve(Store.fileName(name) + ".category");
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + " " + getCommonName() + " in " + getInfoDir();
	}
}
