/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory;

/**
 * Publishes information objects into a context of the directory.
 */
public interface Publisher
{
	/**
	 * @return the repository id (RCID) of the objects this publisher publishes
	 */
	String getRCID();
}
