package org.bradetia.jeb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;

/**
 * ObjectSet kept in memory. It is Serializable, so an object serialized with its set (see
 * {@link AbstractEarlyBoundObject}) brings the set along; a deserialized set belongs to no
 * registry.
 */
public class MemoryObjectSet implements ObjectSet, Serializable
{
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MemoryObjectSet.class);

	private final String type;
	private final String rcid;
	private final OpMode opMode;
	private final VersioningModel versioningModel;
	private final List<EarlyBoundObject> objects = new ArrayList<>();
	/**
	 * transient: a deserialized set has no registry, so release() and remove() leave every
	 * registry alone for it.
	 */
	private transient ObjectSetRegistry registry;

	/**
	 * @param type the kind of set requested from the registry
	 * @param rcid the repository id of the set
	 * @param opMode the operation mode
	 * @param versioningModel the versioning model
	 */
	public MemoryObjectSet(String type, String rcid, OpMode opMode, VersioningModel versioningModel)
	{
		this.type = type;
		this.rcid = rcid;
		this.opMode = opMode;
		this.versioningModel = versioningModel;
	}

	void setRegistry(ObjectSetRegistry registry)
	{
		this.registry = registry;
	}

	@Override
	public OpMode getOpMode()
	{
		return opMode;
	}

	@Override
	public String getRCID()
	{
		return rcid;
	}

	@Override
	public synchronized void add(EarlyBoundObject obj)
	{
		// No duplicate check: adding the same object or POID twice keeps both entries, and find
		// returns the first.
		if (obj instanceof AbstractEarlyBoundObject)
			((AbstractEarlyBoundObject) obj).setObjectSet(this);
		objects.add(obj);
	}

	/**
	 * add an object in place of the object with the same POID, if there is one
	 */
	private synchronized void replace(EarlyBoundObject obj)
	{
		if (obj instanceof AbstractEarlyBoundObject)
			((AbstractEarlyBoundObject) obj).setObjectSet(this);
		// Only the first object with an equal POID is replaced.
		for (int i = 0; i < objects.size(); i++)
		{
			if (obj.getPOID().equals(objects.get(i).getPOID()))
			{
				objects.set(i, obj);
				return;
			}
		}
		objects.add(obj);
	}

	/**
	 * @param poid the POID to look for
	 * @return the object of this set with that POID, or null
	 */
	synchronized EarlyBoundObject find(POID poid)
	{
		for (EarlyBoundObject obj : objects)
		{
			// Linear search; the first object with an equal POID is returned.
			if (poid.equals(obj.getPOID()))
				return obj;
		}
		return null;
	}

	@Override
	public synchronized void remove()
	{
		// Unregisters before clearing, and both happen under this set's lock.
		release();
		objects.clear();
	}

	@Override
	public synchronized void release()
	{
		if (registry != null)
		{
			registry.unregister(this);
			// Cleared so that a second release, or remove after release, does nothing to the
			// registry.
			registry = null;
		}
	}

	@Override
	public void replicate(ObjectSet target, String newRCID)
	{
		List<EarlyBoundObject> originals;
		// Takes a snapshot under the lock; the copying and the calls on the target run without
		// this lock held, so this lock is never held while the target's lock is taken.
		synchronized (this)
		{
			originals = new ArrayList<>(objects);
		}
		// copies.get(i) is the copy of originals.get(i), because deserializing the list keeps its
		// order.
		List<EarlyBoundObject> copies = copy(originals, target);
		for (int i = 0; i < copies.size(); i++)
		{
			EarlyBoundObject copy = copies.get(i);
			if (copy instanceof AbstractEarlyBoundObject)
				((AbstractEarlyBoundObject) copy).setPOID(originals.get(i).getPOID().withRCID(newRCID));
			// Other ObjectSet implementations get add instead of replace.
			if (target instanceof MemoryObjectSet)
				((MemoryObjectSet) target).replace(copy);
			else
				target.add(copy);
		}
		log.debug("replicated " + copies.size() + " objects of ObjectSet " + rcid + " into " + target.getRCID()
				+ " as " + newRCID);
	}

	/**
	 * deep copy of the given objects of this set by serialization, where this set becomes the
	 * target and objects outside this set are kept by reference.
	 */
	@SuppressWarnings("unchecked")
	private List<EarlyBoundObject> copy(List<EarlyBoundObject> originals, ObjectSet target)
	{
		// Identity map: only the very instances in the snapshot count as members, whatever their
		// equals does.
		Map<Object, Object> members = new IdentityHashMap<>();
		for (EarlyBoundObject obj : originals)
			members.put(obj, obj);
		List<Object> externals = new ArrayList<>();
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ReferenceOutputStream(bytes, members, externals))
			{
				// One writeObject call for the whole list, so an object reached from several
				// members is copied once and shared by their copies.
				out.writeObject(new ArrayList<>(originals));
			}
			try (ObjectInputStream in = new ReferenceInputStream(new ByteArrayInputStream(bytes.toByteArray()),
					target, externals))
			{
				return (List<EarlyBoundObject>) in.readObject();
			}
		}
		catch (IOException | ClassNotFoundException ex)
		{
			// Rethrown unchecked because replicate declares no exception; a field that cannot be
			// serialized fails here with a NotSerializableException.
			throw new IllegalStateException("could not replicate ObjectSet " + rcid, ex);
		}
	}

	@Override
	public void save(OutputStream out) throws IOException
	{
		List<EarlyBoundObject> content;
		synchronized (this)
		{
			content = new ArrayList<>(objects);
		}
		// The ObjectOutputStream is not closed, so the caller's stream stays open; flush pushes
		// out the buffered bytes.
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(content);
		oos.flush();
	}

	@Override
	public synchronized <T> List<T> getExtent(Class<T> extentType)
	{
		// A new list on each call; changing it does not change the set.
		List<T> extent = new ArrayList<>();
		for (EarlyBoundObject obj : objects)
		{
			if (extentType.isInstance(obj))
				extent.add(extentType.cast(obj));
		}
		return extent;
	}

	@Override
	public String toString()
	{
		return "ObjectSet[" + type + ", " + rcid + ", " + opMode + ", " + versioningModel + "]";
	}

	/** stands for the set itself or an object outside it in a replication stream */
	private static final class Reference implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * -1 stands for the replicating set itself; 0 and up index the externals list.
		 */
		private final int index;

		Reference(int index)
		{
			this.index = index;
		}
	}

	private final class ReferenceOutputStream extends ObjectOutputStream
	{
		private final Map<Object, Object> members;
		private final List<Object> externals;

		ReferenceOutputStream(OutputStream out, Map<Object, Object> members, List<Object> externals)
				throws IOException
		{
			super(out);
			this.members = members;
			this.externals = externals;
			enableReplaceObject(true);
		}

		@Override
		protected Object replaceObject(Object obj) throws IOException
		{
			// Checked first, so a member's back-reference to this set becomes the target set when
			// read.
			if (obj == MemoryObjectSet.this)
				return new Reference(-1);
			// Any other early bound object or set that is not a member is kept by reference
			// instead of being copied.
			if ((obj instanceof EarlyBoundObject || obj instanceof ObjectSet) && !members.containsKey(obj))
			{
				externals.add(obj);
				// The index of the entry just added, so the first external gets 0.
				return new Reference(externals.size() - 1);
			}
			return obj;
		}
	}

	private static final class ReferenceInputStream extends ObjectInputStream
	{
		private final ObjectSet target;
		private final List<Object> externals;

		ReferenceInputStream(InputStream in, ObjectSet target, List<Object> externals) throws IOException
		{
			super(in);
			this.target = target;
			this.externals = externals;
			enableResolveObject(true);
		}

		@Override
		protected Object resolveObject(Object obj) throws IOException
		{
			if (obj instanceof Reference)
			{
				int index = ((Reference) obj).index;
				// -1 resolves to the target set; any other index resolves to the same instance
				// that was written.
				return index < 0 ? target : externals.get(index);
			}
			return obj;
		}
	}
}
