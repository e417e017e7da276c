/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory.schema;

/**
 * Builds terms of the LDAP-style filters the directory searches with.
 */
public final class Tiss
{
	private Tiss()
	{
	}

	/**
	 * @param attribute the attribute name, e.g. <code>cn</code> or <code>tgisPOID</code>
	 * @param value the assertion value, taken as it is (a '*' in it is a wildcard)
	 * @return the equality term <code>(attribute=value)</code>
	 */
	public static String tEQ(String attribute, String value)
	{
		return "(" + attribute + "=" + value + ")";
	}
}
