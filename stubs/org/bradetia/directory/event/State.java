/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory.event;

import java.io.Serializable;
import java.util.Map;

/**
 * A named state of an event category, with the values that came with it.
 */
public interface State extends Serializable
{
	/**
	 * @return the name of the state, one of the state definitions of its category
	 */
	String getName();

	/**
	 * @return the values carried with the state, never null
	 */
	Map<String, Object> getValues();

	/**
	 * @return the category the state belongs to, may be null
	 */
	EventCategory getCategory();
}
