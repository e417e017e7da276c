package org.bradetia.jeb;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;

/**
 * A persistent object bound to the ObjectSet it was created or replicated in.
 */
public interface EarlyBoundObject extends BoundObjectInstance
{
	/**
	 * @return the object's identifier, unique in its ObjectSet
	 */
	POID getPOID();

	/**
	 * @return the ObjectSet holding this object, or null if it was never added to one
	 */
	ObjectSet getObjectSet();
}
