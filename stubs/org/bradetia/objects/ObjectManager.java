/*
 * Stand-in for the object store of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.objects;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Tiss;
import org.bradetia.jeb.ObjectNotFoundException;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.TimeStamp;

/**
 * The object store of a context (a project or an organization), one manager per context object.
 * Objects made persistent are written into the context when the transaction commits: each one
 * (with the objects it refers to, serialized) as the latest version under its POID in the
 * {@link IOTypeExtent} named by the type of its POID (its ERM interface), with the attributes
 * <code>cn</code>, <code>tgisPOID</code>, <code>tgisParent</code> and <code>tgisCreator</code>.
 * So later runs on the same directory find them with {@link #getObjectById(POID)}, the queries
 * and {@link org.bradetia.directory.DirectoryUtilities}.
 */
public class ObjectManager
{
	private static final Logger log = Logger.getLogger(ObjectManager.class);

	/** the managers made in this run */
	private static final List<ObjectManager> managers = new ArrayList<>();

	private final Context context;
	/** the objects made persistent or loaded by this manager and not evicted, by POID */
	private final Map<POID, Object> cache = new HashMap<>();
	private final Transaction transaction = new Transaction();
	private final WorkingSet workingSet = new WorkingSet();

	private ObjectManager(Context context)
	{
		this.context = context;
	}

	/**
	 * @param context the context, may be null
	 * @return the manager of the context, null if context is null
	 */
	public static synchronized ObjectManager getInstance(Context context)
	{
		if (context == null)
			return null;
		for (ObjectManager manager : managers)
		{
			if (manager.context == context)
				return manager;
		}
		ObjectManager manager = new ObjectManager(context);
		managers.add(manager);
		return manager;
	}

	/**
	 * @param rcid a repository id
	 * @return the manager (made in this run) of the context whose publisher has that RCID, or
	 *      null
	 */
	public static synchronized ObjectManager lookupManagerByRCID(String rcid)
	{
		for (ObjectManager manager : managers)
		{
			if (PooledPublisher.getInstance(manager.context).getRCID().equals(rcid))
				return manager;
		}
		return null;
	}

	/**
	 * @param type the kind of context (Project, Organization), null for any
	 * @param name the name of the context
	 * @return the manager (made in this run) of that context, or null
	 */
	public static synchronized ObjectManager lookupManagerByTypeAndName(Class<? extends Context> type, String name)
	{
		for (ObjectManager manager : managers)
		{
			if ((type == null || type.isInstance(manager.context)) && manager.context.getCommonName().equals(name))
				return manager;
		}
		return null;
	}

	/**
	 * @param poid a POID
	 * @return the manager of the POID's RCID if it has one, else the first manager (made in this
	 *      run) whose context stores an object matching the POID; null if there is none
	 */
	public static synchronized ObjectManager lookupManagerByPOID(POID poid)
	{
		if (!poid.getRCID().isEmpty())
			return lookupManagerByRCID(poid.getRCID());
		for (ObjectManager manager : managers)
		{
			if (manager.findEntry(poid) != null)
				return manager;
		}
		return null;
	}

	public Context getContext()
	{
		return context;
	}

	/**
	 * @param prefix the prefix of the RCID of the set
	 * @return a new ORIGINAL ObjectSet of the directory's registry
	 */
	public ObjectSet createObjectSet(String prefix)
	{
		try
		{
			return context.getInfoDir().getOSR().getInstance("TGEB", prefix, ObjectSet.ORIGINAL, ObjectSet.VersioningModel.DEFAULT, null);
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException("could not create an ObjectSet", ex);
		}
	}

	/**
	 * create an information object in a new ObjectSet of this manager
	 * @param type the ERM interface
	 * @param rcid the RCID of the object's POID
	 * @param name the name of the object's POID
	 * @return the new object, with a new version
	 */
	public <T extends InformationObject> T createInformationObject(Class<T> type, String rcid, String name)
	{
		return ErmFactory.newInformationObject(createObjectSet("io_"), type, rcid, name, TimeStamp.currentTimeVersionString());
	}

	/**
	 * have the object (an InformationObject) written to the store when the transaction commits
	 * @param obj the object
	 */
	public synchronized void makePersistent(Object obj)
	{
		InformationObject io = (InformationObject) obj;
		transaction.pending.add(io);
		cache.put(io.getPOID(), io);
	}

	/**
	 * drop the object from this manager's cache; a later look-up reads it from the store
	 * @param obj the object
	 */
	public synchronized void evict(Object obj)
	{
		cache.values().remove(obj);
	}

	public Transaction currentTransaction()
	{
		return transaction;
	}

	public WorkingSet getProjectWorkingSet()
	{
		return workingSet;
	}

	/**
	 * @param poid the POID of the object; empty parts match anything (the latest matching version
	 *      is taken)
	 * @return the object, from the cache or read from the store
	 * @throws ObjectNotFoundException if the store holds no matching object
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends BoundObjectInstance> T getObjectById(POID<T> poid)
	{
		Object obj = cache.get(poid);
		if (obj == null)
		{
			InformationObjectEntry entry = findEntry(poid);
			if (entry == null)
				throw new ObjectNotFoundException(poid.getFullID());
			obj = load(entry);
		}
		return (T) obj;
	}

	/**
	 * @param type the ERM interface of the object
	 * @param mode how much to load
	 * @param filter the condition on the entries
	 * @return the latest version of a matching object, empty if there is none
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends BoundObjectInstance> Optional<T> queryAndLoadAny(Class<T> type, Query.Mode mode, FilterExpression filter)
	{
		IOTypeExtent extent = context.getIOTypeExtent(type.getName());
		if (extent == null)
			return Optional.empty();
		List<InformationObjectEntry> entries = extent.search(filter.toLDAPFilter());
		if (entries.isEmpty())
			return Optional.empty();
		InformationObjectEntry entry = entries.get(entries.size() - 1);
		Object obj = cache.get(entry.getPOID());
		return Optional.of((T) (obj != null ? obj : load(entry)));
	}

	/**
	 * @return the latest stored entry matching the POID, or null
	 */
	private InformationObjectEntry findEntry(POID poid)
	{
		List<IOTypeExtent> extents = new ArrayList<>();
		if (poid.getTypeName().isEmpty())
		{
			extents.addAll(context.getIOTypeExtents());
		}
		else if (context.getIOTypeExtent(poid.getTypeName()) != null)
		{
			extents.add(context.getIOTypeExtent(poid.getTypeName()));
		}
		InformationObjectEntry latest = null;
		for (IOTypeExtent extent : extents)
		{
			List<InformationObjectEntry> entries = extent.search(Tiss.tEQ("tgisPOID", poid.toLDAPSearchExpr()));
			if (!entries.isEmpty())
				latest = entries.get(entries.size() - 1);
		}
		return latest;
	}

	private Object load(InformationObjectEntry entry)
	{
		Object obj = entry.readObject();
		cache.put(entry.getPOID(), obj);
		return obj;
	}

	/**
	 * The transaction of a manager: the objects made persistent since the last commit.
	 */
	public class Transaction
	{
		private final List<InformationObject> pending = new ArrayList<>();
		private Date begin = new Date();

		/**
		 * write the objects made persistent since the last commit into the store
		 */
		public void commit()
		{
			synchronized (ObjectManager.this)
			{
				for (InformationObject io : pending)
				{
					context.publish(io);
					log.debug("stored " + io.getPOID() + " in " + context);
				}
				pending.clear();
				begin = new Date();
			}
		}

		/**
		 * @return the events logged in the context (by any run) since this transaction began,
		 *      oldest first
		 */
		public List<Event> getNewEvents()
		{
			return context.getEventsSince(begin);
		}
	}

	/**
	 * The objects of the manager's project as seen by this run.
	 */
	public class WorkingSet
	{
		/**
		 * @param poid the POID of the object
		 * @param options load options (none are known)
		 * @return the object, see {@link ObjectManager#getObjectById(POID)}
		 */
		public Object loadObject(POID poid, Object options)
		{
			return getObjectById(poid);
		}
	}
}
