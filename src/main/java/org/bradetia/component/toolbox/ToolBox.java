package org.bradetia.component.toolbox;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the tool boxes: stateless helpers of which one instance per class is shared.
 */
public class ToolBox
{
	/**
	 * Guarded by the class lock that getInstance holds; there is one entry per class, and entries
	 * are never removed.
	 */
	private static final Map<Class<?>, ToolBox> instances = new HashMap<>();

	/**
	 * get the shared instance of a tool box class, creating it on first use
	 * @param type the tool box class, which needs a public no-arg constructor
	 * @return the instance of that class
	 * @throws IllegalArgumentException if the class cannot be instantiated
	 */
	public static synchronized <T extends ToolBox> T getInstance(Class<T> type)
	{
		ToolBox instance = instances.get(type);
		if (instance == null)
		{
			try
			{
				// A failed construction stores nothing, so the next call for that class tries
				// again.
				instance = type.getDeclaredConstructor().newInstance();
			}
			catch (NoSuchMethodException | InstantiationException | IllegalAccessException
					| InvocationTargetException ex)
			{
				throw new IllegalArgumentException("cannot create tool box " + type.getName(), ex);
			}
			instances.put(type, instance);
		}
		return type.cast(instance);
	}
}
