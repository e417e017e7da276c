/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory;

/**
 * The kind of context a connection works in.
 */
public enum ConnectionMode
{
	PROJECT_MODE, PRODUCT_MODE, ORGANIZATION_MODE
}
