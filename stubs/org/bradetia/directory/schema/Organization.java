/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory.schema;

import java.nio.file.Path;

import org.bradetia.directory.InformationDirectory;

/**
 * An organization context, kept in the folder <code>organizations/&lt;name&gt;</code> of the
 * directory.
 */
public class Organization extends Context
{
	public Organization(InformationDirectory infoDir, String name, Path folder)
	{
		super(infoDir, name, folder);
	}
}
