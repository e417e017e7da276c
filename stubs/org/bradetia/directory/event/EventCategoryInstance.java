/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An event category defined by the program: its name, a description and the names of its
 * states. It is stored in a context with {@link org.bradetia.directory.schema.Context#addEventCategory(EventCategory)}.
 */
public class EventCategoryInstance implements EventCategory
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private String description;
	private final List<String> stateDefinitions = new ArrayList<>();

	/**
	 * @param name the name of the category
	 */
	public EventCategoryInstance(String name)
	{
		this.name = name;
	}

	@Override
	public String getName()
	{
		return name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * define a state events of this category can report
	 * @param stateName the name of the state
	 */
	public void addStateDefinition(String stateName)
	{
		stateDefinitions.add(stateName);
	}

	@Override
	public State createState(String stateName, Map<String, Object> values)
	{
		return new CategoryState(this, stateName, values);
	}

	@Override
	public String toString()
	{
		return name + " (" + description + ") " + stateDefinitions;
	}

	/**
	 * A state made by {@link EventCategoryInstance#createState(String, Map)}; it keeps a copy of
	 * the values.
	 */
	private static class CategoryState implements State
	{
		private static final long serialVersionUID = 1L;

		private final EventCategory category;
		private final String name;
		private final Map<String, Object> values;

		CategoryState(EventCategory category, String name, Map<String, Object> values)
		{
			this.category = category;
			this.name = name;
			this.values = values == null ? new HashMap<>() : new HashMap<>(values);
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public Map<String, Object> getValues()
		{
			return Collections.unmodifiableMap(values);
		}

		@Override
		public EventCategory getCategory()
		{
			return category;
		}

		@Override
		public String toString()
		{
			return category.getName() + ":" + name + values;
		}
	}
}
