package org.bradetia.jeb;

import org.bradetia.binding.POID;

/**
 * Base of early bound objects: holds the POID and the ObjectSet of the object. The ObjectSet is
 * serialized with the object, so a serialized object carries its whole set with it.
 */
public abstract class AbstractEarlyBoundObject implements EarlyBoundObject
{
	private static final long serialVersionUID = 1L;

	private POID poid;
	private ObjectSet objectSet;

	@Override
	public POID getPOID()
	{
		return poid;
	}

	/**
	 * @param poid the identifier of this object; set it before the object is added to a set
	 */
	public void setPOID(POID poid)
	{
		// replace compares with getPOID().equals, so an object added through replace needs a
		// non-null POID.
		this.poid = poid;
	}

	@Override
	public ObjectSet getObjectSet()
	{
		return objectSet;
	}

	/**
	 * bind this object to the set that holds it (done by {@link ObjectSet#add(EarlyBoundObject)})
	 */
	void setObjectSet(ObjectSet objectSet)
	{
		// Package-private, so only code in this package, such as MemoryObjectSet.add and replace,
		// binds an object to a set.
		this.objectSet = objectSet;
	}
}
