/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory;

import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;

/**
 * Describes an open connection: its directory and the project, product or organization it
 * works in.
 */
public class ConnectionDescriptor
{
	private final ConnectionMode mode;
	private InformationDirectory infoDir;
	private Project currentProject;
	private String currentProduct;
	private Organization currentOrganization;

	public ConnectionDescriptor(ConnectionMode mode)
	{
		this.mode = mode;
	}

	public void setInfoDir(InformationDirectory infoDir)
	{
		this.infoDir = infoDir;
	}

	public void setCurrentProject(Project currentProject)
	{
		this.currentProject = currentProject;
	}

	public void setCurrentProduct(String currentProduct)
	{
		this.currentProduct = currentProduct;
	}

	public void setCurrentOrganization(Organization currentOrganization)
	{
		this.currentOrganization = currentOrganization;
	}

	@Override
	public String toString()
	{
		return mode + " " + infoDir + " project " + currentProject + " product " + currentProduct + " organization " + currentOrganization;
	}
}
