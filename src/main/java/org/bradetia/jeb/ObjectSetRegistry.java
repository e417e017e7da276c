package org.bradetia.jeb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;

/**
 * Named registry of the ObjectSets of an application. It creates the sets and finds objects in
 * any set still registered with it (see {@link ObjectSet#release()}).
 */
public class ObjectSetRegistry
{
	private static final Logger log = Logger.getLogger(ObjectSetRegistry.class);

	/**
	 * Touched only in the static synchronized methods, so it is guarded by the class lock.
	 */
	private static final Map<String, ObjectSetRegistry> registries = new HashMap<>();
	/**
	 * The registry last returned by getInstance(String); null until the first call.
	 */
	private static ObjectSetRegistry currentRegistry = null;
	/**
	 * Shared by all registries, so no two sets in this JVM get the same number, even with the same
	 * prefix.
	 */
	private static final AtomicLong setCounter = new AtomicLong();

	private final String name;
	/**
	 * Guarded by its own monitor; kept in creation order, which lookup searches from the end.
	 */
	private final List<MemoryObjectSet> objectSets = new ArrayList<>();

	private ObjectSetRegistry(String name)
	{
		this.name = name;
	}

	/**
	 * get the registry of the given name, creating it on first use; it becomes the current registry
	 * @param name the name of the registry
	 * @return the registry
	 */
	public static synchronized ObjectSetRegistry getInstance(String name)
	{
		ObjectSetRegistry registry = registries.get(name);
		if (registry == null)
		{
			log.debug("creating ObjectSetRegistry " + name);
			registry = new ObjectSetRegistry(name);
			registries.put(name, registry);
		}
		// Every call makes the registry current, even for one that exists already:
		// getInstance("a") then getInstance("b") leaves "b" current.
		currentRegistry = registry;
		return registry;
	}

	/**
	 * @return the registry last obtained by {@link #getInstance(String)}, or the registry named
	 *      "default" if there is none yet
	 */
	public static synchronized ObjectSetRegistry getCurrentRegistry()
	{
		if (currentRegistry == null)
			return getInstance("default");
		return currentRegistry;
	}

	/**
	 * @return a new ORIGINAL ObjectSet of this registry, each call gives a fresh set
	 */
	public ObjectSet getDefaultObjectSet()
	{
		// For a registry named "app" this gives an RCID like "app_default_7" when the set is the
		// seventh created in the JVM.
		return createObjectSet("default", name + "_default_", ObjectSet.ORIGINAL, ObjectSet.VersioningModel.DEFAULT);
	}

	/**
	 * create a new ObjectSet registered with this registry. Its RCID is the prefix followed by a
	 * number unique in this JVM.
	 * @param type the kind of set (all sets are kept in memory)
	 * @param prefix the prefix of the set's RCID
	 * @param opMode the operation mode of the set
	 * @param versioningModel the versioning model of the set
	 * @param opts options of the set's implementation; the in-memory sets take none
	 * @return the new ObjectSet
	 * @throws IOException if the set cannot be created
	 */
	public ObjectSet getInstance(String type, String prefix, ObjectSet.OpMode opMode,
			ObjectSet.VersioningModel versioningModel, Object opts) throws IOException
	{
		return createObjectSet(type, prefix, opMode, versioningModel);
	}

	private ObjectSet createObjectSet(String type, String prefix, ObjectSet.OpMode opMode,
			ObjectSet.VersioningModel versioningModel)
	{
		// incrementAndGet numbers the sets from 1.
		MemoryObjectSet os = new MemoryObjectSet(type, prefix + setCounter.incrementAndGet(), opMode, versioningModel);
		os.setRegistry(this);
		synchronized (objectSets)
		{
			objectSets.add(os);
		}
		log.debug("created " + os + " in registry " + name);
		return os;
	}

	/**
	 * find an object by its POID in the sets of this registry, the newest set first
	 * @param poid the POID of the object
	 * @return the object, or null if no registered set holds it
	 */
	public Object lookup(POID poid)
	{
		List<MemoryObjectSet> sets;
		synchronized (objectSets)
		{
			// Searches a snapshot, so sets can be created or released meanwhile, and find runs
			// without the list lock held.
			sets = new ArrayList<>(objectSets);
		}
		// From the end, so the most recently created set wins when several registered sets hold
		// the same POID.
		for (int i = sets.size() - 1; i >= 0; i--)
		{
			EarlyBoundObject obj = sets.get(i).find(poid);
			if (obj != null)
				return obj;
		}
		return null;
	}

	void unregister(MemoryObjectSet os)
	{
		synchronized (objectSets)
		{
			// MemoryObjectSet does not override equals, so this removes that very instance.
			objectSets.remove(os);
		}
	}
}
