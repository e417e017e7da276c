/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory.event;

import java.util.EventListener;

import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;

/**
 * Receives the events of a category, see
 * {@link org.bradetia.directory.schema.Project#addEventListener(DirectoryEventListener, EventCategory, org.bradetia.util.TimeStamp)}.
 */
public interface DirectoryEventListener extends EventListener
{
	/**
	 * called on a thread of the directory for each new event
	 * @param infoDir the directory the event was logged in
	 * @param scope the context (project) of the event
	 * @param event the event
	 */
	void onEvent(InformationDirectory infoDir, DirectoryEntry scope, Event event);
}
