/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory.event;

/**
 * Priority of a directory event.
 */
public enum Priority
{
	MEDIUM
}
