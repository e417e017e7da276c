package org.bradetia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named parameter values, e.g. the inputs of a process instance.
 */
public class ParameterContext extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an empty context.
	 */
	public ParameterContext()
	{
		super();
	}

	/**
	 * Constructs a context holding the entries of <code>parameters</code>.
	 */
	public ParameterContext(Map<String, ?> parameters)
	{
		// Copies the entries, so later changes to parameters do not show here; null parameters
		// throws NullPointerException.
		super(parameters);
	}
}
