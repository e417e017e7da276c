package org.bradetia.wrapper.erm.toolbox;

import java.util.HashMap;
import java.util.Map;

import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.component.toolbox.ToolBox;

/**
 * Reads ParameterSets as maps.
 */
public class ParameterSetToolBox extends ToolBox
{
	/**
	 * @param pSet the parameter set to read
	 * @param scope unused, callers pass null
	 * @return see {@link #getParameterMap(ParameterSet)}
	 */
	public Map<String, Object> getParameterMap(ParameterSet pSet, Object scope)
	{
		// scope is not used.
		return getParameterMap(pSet);
	}

	/**
	 * map each key of the set's parameters to its value, converted by its type: a T_BOOLEAN value
	 * becomes a Boolean, any other value stays a String (null stays null)
	 * @param pSet the parameter set to read
	 * @return the map of the parameters, empty if the set has none
	 */
	public static Map<String, Object> getParameterMap(ParameterSet pSet)
	{
		Map<String, Object> map = new HashMap<>();
		// A set without a parameter list gives an empty map.
		if (pSet.getParameters() == null)
			return map;
		for (KeyValue kv : pSet.getParameters())
		{
			String value = kv.getValue();
			// Boolean.valueOf ignores case: "TRUE" gives true, while "yes" or "1" give false.
			if (value != null && kv.getTypeX() == ValueType.T_BOOLEAN)
				map.put(kv.getKey(), Boolean.valueOf(value));
			else
				map.put(kv.getKey(), value);
		}
		return map;
	}
}
