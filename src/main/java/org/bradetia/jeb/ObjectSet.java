package org.bradetia.jeb;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * A set of early bound objects kept together: created together, replicated together into another
 * set and published together. Each set has a repository id (RCID) and an operation mode; an
 * ORIGINAL set holds objects created locally, a REPLICA set holds copies made by
 * {@link #replicate(ObjectSet, String)} or received from elsewhere.
 */
public interface ObjectSet
{
	/** operation mode of an ObjectSet */
	enum OpMode
	{
		/**
		 * MemoryObjectSet stores the mode and returns it; replicate does not change the target's
		 * mode.
		 */
		ORIGINAL, REPLICA
	}

	/** versioning model of an ObjectSet */
	enum VersioningModel
	{
		/**
		 * MemoryObjectSet stores this value and shows it in toString, and uses it for nothing
		 * else.
		 */
		DEFAULT
	}

	/**
	 * Copies at interface level, so callers can write ObjectSet.ORIGINAL instead of
	 * ObjectSet.OpMode.ORIGINAL.
	 */
	OpMode ORIGINAL = OpMode.ORIGINAL;
	OpMode REPLICA = OpMode.REPLICA;

	/**
	 * @return the operation mode of this set
	 */
	OpMode getOpMode();

	/**
	 * @return the repository id of this set
	 */
	String getRCID();

	/**
	 * add an object to this set and bind it to this set
	 * @param obj the object to add
	 */
	void add(EarlyBoundObject obj);

	/**
	 * unregister this set from its registry and drop its objects
	 */
	void remove();

	/**
	 * unregister this set from its registry; its objects stay in the set
	 */
	void release();

	/**
	 * copy all objects of this set into the target set. Each copy gets the POID of its original
	 * with the given RCID and replaces an object with that POID in the target. References between
	 * objects of this set are redirected to the copies, references to other objects are kept.
	 * @param target the set receiving the copies
	 * @param rcid the repository id of the copies
	 */
	void replicate(ObjectSet target, String rcid);

	/**
	 * write the objects of this set, as a serialized List, to the stream (which stays open)
	 * @param out the stream to write to
	 * @throws IOException if writing fails
	 */
	void save(OutputStream out) throws IOException;

	/**
	 * @param type the type of the objects to return
	 * @return the objects of this set that are instances of type, in the order they were added
	 */
	<T> List<T> getExtent(Class<T> type);
}
