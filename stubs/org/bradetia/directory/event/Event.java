/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bradetia.binding.POID;

/**
 * An event logged in a context: a state of a category, reported by a publisher at a time
 * about the information objects it names. Events are made by
 * {@link org.bradetia.directory.schema.Context#createEvent(State, Priority, org.bradetia.directory.PooledPublisher, List)}.
 */
public class Event implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final State state;
	private final EventCategory category;
	private final Priority priority;
	private final Date timeStamp;
	private final String publisherRCID;
	private final List<POID> objects;

	/**
	 * @param state the state the event reports
	 * @param category the category of the state
	 * @param priority the priority
	 * @param timeStamp the time the event was made
	 * @param publisherRCID the RCID of the publisher that made the event
	 * @param objects the POIDs of the information objects the event is about
	 */
	public Event(State state, EventCategory category, Priority priority, Date timeStamp, String publisherRCID, List<POID> objects)
	{
		this.state = state;
		this.category = category;
		this.priority = priority;
		this.timeStamp = timeStamp;
		this.publisherRCID = publisherRCID;
		this.objects = new ArrayList<>(objects);
	}

	public State getState()
	{
		return state;
	}

	public EventCategory getCategory()
	{
		return category;
	}

	public Date getTimeStamp()
	{
		return timeStamp;
	}

	/**
	 * @return the POID of the (first) information object the event is about, or null if it
	 *      names none
	 */
	public POID getPOID()
	{
		return objects.isEmpty() ? null : objects.get(0);
	}

	/**
	 * @return the POIDs of all information objects the event is about
	 */
	public List<POID> getObjects()
	{
		return Collections.unmodifiableList(objects);
	}

	@Override
	public String toString()
	{
		return category.getName() + ":" + state.getName() + " " + priority + " at " + timeStamp + " by " + publisherRCID + " on " + objects;
	}
}
