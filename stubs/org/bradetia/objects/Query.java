/*
 * Stand-in for the object store of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.objects;

/**
 * Queries of an {@link ObjectManager}.
 */
public final class Query
{
	/**
	 * how much of a found object is loaded
	 */
	public enum Mode
	{
		/** the object with everything it refers to */
		FULL
	}

	private Query()
	{
	}
}
