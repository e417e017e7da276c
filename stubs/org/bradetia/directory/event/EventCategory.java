/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory.event;

import java.io.Serializable;
import java.util.Map;

/**
 * A category of directory events: a name and the states an event of the category can report.
 */
public interface EventCategory extends Serializable
{
	/**
	 * @return the name of the category, unique within a context
	 */
	String getName();

	/**
	 * create a state of this category
	 * @param stateName the name of the state
	 * @param values the values carried with the state, may be null
	 * @return the new state
	 */
	State createState(String stateName, Map<String, Object> values);
}
