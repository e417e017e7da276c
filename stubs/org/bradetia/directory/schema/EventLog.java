/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory.schema;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bradetia.binding.POID;
import org.bradetia.directory.event.Event;
import org.bradetia.util.TimeStamp;

import com.unboundid.ldap.sdk.Filter;

/**
 * The events of one category in a context, kept in the folder
 * <code>events/&lt;category name&gt;</code> of the context, one file per event.
 */
public class EventLog
{
	private static final String EVENT_SUFFIX = ".event";

	private final Path folder;

	EventLog(Path folder)
	{
		this.folder = folder;
	}

	/**
	 * @param pattern the POID pattern one of the event's objects must match (empty parts match
	 *      anything); null for every event
	 * @return the logged events about an object matching the pattern
	 */
	public Set<Event> getEvents(POID pattern)
	{
		return getEvents(pattern, null);
	}

	/**
	 * @param pattern the POID pattern one of the event's objects must match (empty parts match
	 *      anything); null for every event
	 * @param since the earliest time of the events, null for any time
	 * @return the logged events about an object matching the pattern, made at or after since
	 */
	public Set<Event> getEvents(POID pattern, TimeStamp since)
	{
		Filter filter = pattern == null ? null : Store.parseFilter(Tiss.tEQ("tgisPOID", pattern.toLDAPSearchExpr()));
		Set<Event> events = new HashSet<>();
		for (Path file : eventFiles())
		{
			Event event = read(file);
			if ((since == null || !event.getTimeStamp().before(since)) && matches(filter, event))
				events.add(event);
		}
		return events;
	}

	/**
	 * @return the event files, oldest first
	 */
	List<Path> eventFiles()
	{
		List<Path> files = new ArrayList<>();
		for (Path file : Store.list(folder))
		{
			if (file.getFileName().toString().endsWith(EVENT_SUFFIX))
				files.add(file);
		}
		return files;
	}

	Event read(Path file)
	{
		return (Event) Store.readObject(file);
	}

	void write(Event event)
	{
		Store.writeObject(folder.resolve(String.format("%015d-%s%s", event.getTimeStamp().getTime(), UUID.randomUUID(), EVENT_SUFFIX)), event);
	}

	private static boolean matches(Filter filter, Event event)
	{
		List<String> poids = new ArrayList<>();
		for (POID poid : event.getObjects())
			poids.add(poid.getFullID());
		Map<String, List<String>> attributes = new HashMap<>();
		if (!poids.isEmpty())
			attributes.put("tgisPOID", poids);
		return Store.matches(filter, attributes);
	}
}
