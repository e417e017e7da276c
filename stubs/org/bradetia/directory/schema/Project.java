/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory.schema;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.event.DirectoryEventListener;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.util.TimeStamp;

/**
 * A project context, kept in the folder <code>projects/&lt;name&gt;</code> of the directory; a
 * project is made by making its folder.
 * <p>
 * Event listeners are served by a watcher thread of the project that looks at the event logs
 * every {@value #WATCH_INTERVAL_MS} ms, so it also reports events logged by other runs using the
 * same directory folder.
 */
public class Project extends Context
{
	private static final Logger log = Logger.getLogger(Project.class);

	static final long WATCH_INTERVAL_MS = 100;

	private DirectoryEntry productContext;
	private final List<Registration> registrations = new ArrayList<>();
	private Thread watcher;

	public Project(InformationDirectory infoDir, String name, Path folder)
	{
		super(infoDir, name, folder);
	}

	/**
	 * @param poid the POID (pattern) of the product object, e.g. a Ship
	 * @return the latest stored object matching the POID as a product, or null if none
	 */
	public Product getProduct(POID poid)
	{
		IOTypeExtent extent = getIOTypeExtent(poid.getTypeName());
		if (extent == null)
			return null;
		List<InformationObjectEntry> entries = extent.search(Tiss.tEQ("tgisPOID", poid.toLDAPSearchExpr()));
		return entries.isEmpty() ? null : new Product(getInfoDir(), entries.get(entries.size() - 1).getPOID());
	}

	public void setProductContext(Product product)
	{
		this.productContext = product;
	}

	/**
	 * @return the product set as context of this project, or null
	 */
	public DirectoryEntry getProductContext()
	{
		return productContext;
	}

	/**
	 * have the listener told of each event of the category logged in this project at or after
	 * since, including those logged before this call; it is called on the project's watcher
	 * thread
	 * @param listener the listener
	 * @param category the category of the events
	 * @param since the earliest time of the events
	 */
	public void addEventListener(DirectoryEventListener listener, EventCategory category, TimeStamp since)
	{
		synchronized (registrations)
		{
			registrations.add(new Registration(listener, getEventLog(category), since));
			if (watcher == null)
			{
				watcher = new Thread(this::watch, "event watcher of project " + getCommonName());
				watcher.setDaemon(true);
				watcher.start();
			}
		}
	}

	/**
	 * stop telling the listener of events; an event being delivered is still delivered
	 * @param listener the listener
	 */
	public void removeEventListener(DirectoryEventListener listener)
	{
		synchronized (registrations)
		{
			registrations.removeIf(r -> r.listener == listener);
		}
	}

	/**
	 * remove every listener of this project (when the directory is closed)
	 */
	public void removeAllEventListeners()
	{
		synchronized (registrations)
		{
			registrations.clear();
		}
	}

	private void watch()
	{
		while (true)
		{
			List<Registration> current;
			synchronized (registrations)
			{
				if (registrations.isEmpty())
				{
					watcher = null;
					return;
				}
				current = new ArrayList<>(registrations);
			}
			// listeners are called without holding the lock, so that they may remove themselves
			for (Registration registration : current)
				registration.deliverNewEvents();
			try
			{
				Thread.sleep(WATCH_INTERVAL_MS);
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private boolean isRegistered(Registration registration)
	{
		synchronized (registrations)
		{
			return registrations.contains(registration);
		}
	}

	/**
	 * A listener with its category's log, its start time and the event files already seen.
	 */
	private class Registration
	{
		private final DirectoryEventListener listener;
		private final EventLog eventLog;
		private final TimeStamp since;
		private final Set<Path> seen = new HashSet<>();

		Registration(DirectoryEventListener listener, EventLog eventLog, TimeStamp since)
		{
			this.listener = listener;
			this.eventLog = eventLog;
			this.since = since;
		}

		void deliverNewEvents()
		{
			for (Path file : eventLog.eventFiles())
			{
				if (!seen.add(file))
					continue;
				Event event = eventLog.read(file);
				if (event.getTimeStamp().before(since) || !isRegistered(this))
					continue;
				try
				{
					listener.onEvent(getInfoDir(), Project.this, event);
				}
				catch (RuntimeException ex)
				{
					log.error("event listener " + listener + " failed on " + event, ex);
				}
			}
		}
	}
}
