/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory.schema;

import org.bradetia.binding.POID;
import org.bradetia.directory.InformationDirectory;

/**
 * A product of a project: an information object stored in the project (e.g. a Ship) that can
 * serve as the project's product context. Its common name is the name of the object's POID.
 */
public class Product extends org.bradetia.directory.DirectoryEntry
{
	private final POID poid;

	Product(InformationDirectory infoDir, POID poid)
	{
		super(infoDir, poid.getName());
		this.poid = poid;
	}

	@Override
	public String toString()
	{
		return "Product " + poid;
	}
}
