package org.bradetia.binding;

import java.io.Serializable;
import java.util.Objects;

import org.bradetia.util.TimeStamp;

/**
 * Persistent object identifier: the repository (RCID) an object lives in, the name of its type,
 * its name and its version. Two POIDs are equal when all four parts are equal; the type parameter
 * plays no part in equality.
 * <p>
 * <b>Text form.</b> The full ID is the four parts joined by '?':
 * <code>rcid?typeName?name?version</code>, for example
 * <code>pi_psm_1?org.bradetia.binding.erm.ProcessInstance?Minimal/run1?20200401120000000</code>.
 * {@link #POID(String)} parses this form back. An empty part stands for "any value", so the same
 * form serves as a pattern: <code>"???"</code> ({@link #ANY}) matches every object and
 * <code>"?" + type + "?" + name + "?"</code> matches every version of one object in any repository.
 * A null part is taken as empty. No part may contain '?'.
 * <p>
 * <b>Version.</b> The version is a {@link TimeStamp} version string
 * ({@link TimeStamp#currentTimeVersionString()}); {@link #getVTS()} parses it.
 * <p>
 * <b>Directory attributes.</b> The information directory keeps these LDAP attributes on the entry
 * of a published or persisted object, each holding a full ID in the text form above:
 * <ul>
 * <li><code>tgisPOID</code> - the POID of the object itself;</li>
 * <li><code>tgisParent</code> - the POID of the object's plan (the Process of a ProcessInstance,
 * the Activity of an ActivityInstance), absent otherwise;</li>
 * <li><code>tgisCreator</code> - the user id of the creator (plain text, not a POID);</li>
 * <li><code>cn</code> - the object's common name.</li>
 * </ul>
 * {@link #toLDAPSearchExpr()} gives the value for an assertion on <code>tgisPOID</code> or
 * <code>tgisParent</code>, e.g. <code>"(tgisParent=" + process.getPOID().toLDAPSearchExpr() + ")"</code>;
 * empty parts become '*' wildcards, so a pattern POID finds every entry it matches. LDAP matching
 * of these attributes is case-insensitive.
 *
 * @param <T> the type of the identified object
 */
public class POID<T> implements Serializable
{
	/**
	 * POIDs cross RMI calls as serialized values; changing this value makes streams written with
	 * the old one unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** separator of the four parts in the full ID */
	public static final char SEPARATOR = '?';

	/** separator of the levels of a structured name, see {@link #buildStructuredName(String, String)} */
	public static final String NAME_SEPARATOR = "/";

	/** the pattern matching any object */
	public static final POID ANY = new POID("???");

	private final String rcid;
	private final String typeName;
	private final String name;
	private final String version;

	/**
	 * parse a full ID or a pattern in the text form <code>rcid?typeName?name?version</code>
	 * @param pattern the full ID or pattern, empty parts are wildcards
	 * @throws IllegalArgumentException if the text does not have exactly four parts
	 */
	public POID(String pattern)
	{
		// The backslash escapes '?', a regex metacharacter. Limit -1 keeps trailing empty parts,
		// so "???" gives four empty parts instead of none.
		String[] parts = pattern.split("\\" + SEPARATOR, -1);
		// A '?' inside a part yields more than four parts and is rejected, e.g. "a?b?c?d?e".
		if (parts.length != 4)
			throw new IllegalArgumentException("not a POID: '" + pattern + "'");
		this.rcid = parts[0];
		this.typeName = parts[1];
		this.name = parts[2];
		this.version = parts[3];
	}

	/**
	 * @param rcid the repository id (empty or null = any)
	 * @param typeName the fully qualified name of the object's type (empty or null = any)
	 * @param name the object's name (empty or null = any)
	 * @param version the version string (empty or null = any)
	 */
	public POID(String rcid, String typeName, String name, String version)
	{
		// Parts are never null, so equals, hashCode and getFullID need no null checks; getFullID
		// would otherwise print "null".
		this.rcid = part(rcid);
		this.typeName = part(typeName);
		this.name = part(name);
		this.version = part(version);
	}

	/**
	 * @param rcid the repository id (empty or null = any)
	 * @param type the object's type (null = any)
	 * @param name the object's name (empty or null = any)
	 * @param version the version string (empty or null = any)
	 */
	public POID(String rcid, Class<?> type, String name, String version)
	{
		// Class.getName gives the binary name, with '$' for nested classes, which is the form
		// Class.forName in getType and isA accepts.
		this(rcid, type == null ? null : type.getName(), name, version);
	}

	private static String part(String value)
	{
		return value == null ? "" : value;
	}

	/**
	 * build the name of an element structured below a parent
	 * @param parent the parent's name, may be null or empty for a top-level name
	 * @param name the element's own name
	 * @return <code>parent/name</code>, or name alone without parent
	 */
	public static String buildStructuredName(String parent, String name)
	{
		// e.g. parent "Minimal" and name "run1" give "Minimal/run1".
		if (parent == null || parent.isEmpty())
			return name;
		return parent + NAME_SEPARATOR + name;
	}

	/**
	 * @return the text form <code>rcid?typeName?name?version</code>
	 */
	public String getFullID()
	{
		return rcid + SEPARATOR + typeName + SEPARATOR + name + SEPARATOR + version;
	}

	public String getRCID()
	{
		return rcid;
	}

	public String getTypeName()
	{
		return typeName;
	}

	public String getName()
	{
		return name;
	}

	public String getVersion()
	{
		return version;
	}

	/**
	 * @return the version as a TimeStamp, or null if the version is empty
	 */
	public TimeStamp getVTS()
	{
		return version.isEmpty() ? null : new TimeStamp(version);
	}

	/**
	 * @return the class named by the type name, or null if the type name is empty
	 * @throws IllegalStateException if the class cannot be loaded
	 */
	@SuppressWarnings("unchecked")
	public Class<T> getType()
	{
		// An empty type name is a wildcard, so there is no class to load.
		if (typeName.isEmpty())
			return null;
		try
		{
			return (Class<T>) Class.forName(typeName);
		}
		catch (ClassNotFoundException ex)
		{
			throw new IllegalStateException("unknown type " + typeName + " of POID " + getFullID(), ex);
		}
	}

	/**
	 * check whether the identified object is of the given type
	 * @param type the type to test
	 * @return true if the type name names a loadable class assignable to type
	 */
	public boolean isA(Class<?> type)
	{
		if (typeName.isEmpty())
			return false;
		try
		{
			// Unlike getType, a class that cannot be loaded answers false instead of throwing.
			return type.isAssignableFrom(Class.forName(typeName));
		}
		catch (ClassNotFoundException ex)
		{
			return false;
		}
	}

	/**
	 * @param newRCID the repository id of the result
	 * @return this POID in another repository
	 */
	public POID<T> withRCID(String newRCID)
	{
		return new POID<>(newRCID, typeName, name, version);
	}

	/**
	 * @return this POID with the version masked, i.e. a pattern matching any version
	 */
	public POID<T> maskVKey()
	{
		return new POID<>(rcid, typeName, name, "");
	}

	/**
	 * @return the value of an LDAP equality or substring assertion on an attribute holding full
	 *      IDs: the full ID with LDAP special characters escaped and empty parts as '*'
	 */
	public String toLDAPSearchExpr()
	{
		return ldapPart(rcid) + SEPARATOR + ldapPart(typeName) + SEPARATOR + ldapPart(name)
				+ SEPARATOR + ldapPart(version);
	}

	private static String ldapPart(String value)
	{
		// An empty part becomes a wildcard: a pattern with only type and name set gives
		// "*?type?name?*".
		if (value.isEmpty())
			return "*";
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				// LDAP filter syntax requires these five characters escaped as a backslash and two
				// hex digits; '?' needs no escaping.
				case '*':
					sb.append("\\2a");
					break;
				case '(':
					sb.append("\\28");
					break;
				case ')':
					sb.append("\\29");
					break;
				case '\\':
					sb.append("\\5c");
					break;
				case '\0':
					sb.append("\\00");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof POID))
			return false;
		POID<?> other = (POID<?>) obj;
		// Case-sensitive, unlike LDAP matching of the directory attributes.
		return rcid.equals(other.rcid) && typeName.equals(other.typeName) && name.equals(other.name)
				&& version.equals(other.version);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(rcid, typeName, name, version);
	}

	@Override
	public String toString()
	{
		return getFullID();
	}
}
