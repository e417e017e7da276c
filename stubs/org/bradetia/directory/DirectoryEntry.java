/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory;

/**
 * An entry of the information directory: it belongs to a directory and has a common name.
 */
public abstract class DirectoryEntry
{
	private final InformationDirectory infoDir;
	private final String commonName;

	protected DirectoryEntry(InformationDirectory infoDir, String commonName)
	{
		this.infoDir = infoDir;
		this.commonName = commonName;
	}

	public InformationDirectory getInfoDir()
	{
		return infoDir;
	}

	public String getCommonName()
	{
		return commonName;
	}
}
