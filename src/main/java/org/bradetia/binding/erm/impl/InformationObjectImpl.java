/*
 * Base of the entity property holders: it keeps common name, description and a commit flag, and
 * derives version, path name, equality and hash from the POID held by the superclass.
 * getReferencesFrom scans the owning ObjectSet by reflection.
 */
package org.bradetia.binding.erm.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.jeb.AbstractEarlyBoundObject;
import org.bradetia.jeb.ObjectSet;

/**
 * Property holder base of the entity implementations. Two information objects are equal when
 * their POIDs are equal.
 */
public abstract class InformationObjectImpl extends AbstractEarlyBoundObject implements InformationObject
{
	private static final long serialVersionUID = 1L;

	private String commonName;
	private String description;
	private boolean committed = false;

	@Override
	public String getCommonName()
	{
		return commonName;
	}

	@Override
	public void setCommonName(String commonName)
	{
		this.commonName = commonName;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String getVersion()
	{
		// Null while no POID is set; for pi?T?Minimal/run1?20200401120000000 it gives
		// 20200401120000000.
		return getPOID() == null ? null : getPOID().getVersion();
	}

	@Override
	public String getPathName()
	{
		return getPOID() == null ? null : getPOID().getName();
	}

	@Override
	public boolean isCommitted()
	{
		return committed;
	}

	@Override
	public void commit()
	{
		committed = true;
	}

	@Override
	public <T> List<T> getReferencesFrom(Class<T> type, String attribute)
	{
		List<T> references = new ArrayList<>();
		ObjectSet os = getObjectSet();
		// An object outside any ObjectSet has no referrers, so the result is an empty list.
		if (os == null)
			return references;
		// Both "plan" and "Plan" give "getPlan".
		String getter = "get" + Character.toUpperCase(attribute.charAt(0)) + attribute.substring(1);
		for (T candidate : os.getExtent(type))
		{
			Object value;
			try
			{
				// Candidates without a public getter of that name are skipped.
				Method method = candidate.getClass().getMethod(getter);
				value = method.invoke(candidate);
			}
			catch (NoSuchMethodException ex)
			{
				continue;
			}
			catch (IllegalAccessException | InvocationTargetException ex)
			{
				throw new IllegalStateException("cannot read attribute " + attribute + " of " + candidate, ex);
			}
			// Matches a value equal to this object by POID, or a collection holding such an
			// element.
			if (equals(value) || (value instanceof Collection && ((Collection<?>) value).contains(this)))
				references.add(candidate);
		}
		return references;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// Equality goes by POID alone, and an object without a POID equals only itself.
		POID poid = getPOID();
		if (poid == null || !(obj instanceof InformationObject))
			return false;
		return poid.equals(((InformationObject) obj).getPOID());
	}

	@Override
	public int hashCode()
	{
		POID poid = getPOID();
		// Uses the identity hash until a POID is set, so the hash changes when the POID is set.
		return poid == null ? System.identityHashCode(this) : poid.hashCode();
	}

	@Override
	public String toString()
	{
		return commonName + " [" + getPOID() + "]";
	}
}
