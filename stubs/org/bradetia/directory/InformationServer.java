/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory;

import java.net.URI;

/**
 * Opens information directories. This stand-in keeps a directory in a local folder named by a
 * <code>file:</code> URI; every run that connects to the same folder sees the same projects,
 * objects and events.
 */
public final class InformationServer
{
	private InformationServer()
	{
	}

	/**
	 * @param serverURI a <code>file:</code> URI naming the folder of the directory
	 * @param userId the user, recorded only (may be null)
	 * @param password the password, not checked (may be null): the folder has no accounts
	 * @return the directory
	 * @throws IllegalArgumentException if the URI is not a <code>file:</code> URI of an existing
	 *      folder
	 */
	public static InformationDirectory connect(URI serverURI, String userId, char[] password)
	{
		return new InformationDirectory(serverURI, userId);
	}
}
