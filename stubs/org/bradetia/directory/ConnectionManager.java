/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps the descriptors of the connections open in this run.
 */
public class ConnectionManager
{
	private static final Logger log = Logger.getLogger(ConnectionManager.class);

	private static final ConnectionManager INSTANCE = new ConnectionManager();

	private final List<ConnectionDescriptor> descriptors = new ArrayList<>();

	private ConnectionManager()
	{
	}

	public static ConnectionManager getInstance()
	{
		return INSTANCE;
	}

	public synchronized void addConnectionDescriptor(ConnectionDescriptor descriptor)
	{
		descriptors.add(descriptor);
		log.debug("connection " + descriptor);
	}
}
