package org.bradetia.binding.erm;

import java.util.List;

import org.bradetia.binding.POID;
import org.bradetia.jeb.EarlyBoundObject;

/**
 * Root of the entity model: a named, versioned object in an ObjectSet.
 */
public interface InformationObject extends EarlyBoundObject
{
	/**
	 * @return the identifier of this object; its version is the object's version
	 */
	@Override
	POID getPOID();

	/**
	 * Stored in the directory as cn and printed before the POID by toString; for a Transition it
	 * names the state its event carries.
	 */
	String getCommonName();

	/**
	 * May be null; toString then shows "null" in its place.
	 */
	void setCommonName(String commonName);

	String getDescription();

	void setDescription(String description);

	/**
	 * @return the version of this object, i.e. the version of its POID
	 */
	String getVersion();

	/**
	 * @return the structured name of this object, i.e. the name of its POID
	 */
	String getPathName();

	/**
	 * @return true once {@link #commit()} was called
	 */
	boolean isCommitted();

	/**
	 * mark this object as complete, i.e. ready to be persisted or published
	 */
	void commit();

	/**
	 * find the objects of the given type in the same ObjectSet whose attribute refers to this
	 * object, either directly or as an element of a collection
	 * @param type the type of the referring objects
	 * @param attribute the bean property of the referring objects, e.g. "Plan" for getPlan()
	 * @return the referring objects, empty if there are none
	 */
	<T> List<T> getReferencesFrom(Class<T> type, String attribute);
}
