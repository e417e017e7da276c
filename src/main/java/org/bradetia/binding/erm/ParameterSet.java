package org.bradetia.binding.erm;

import java.util.List;

/**
 * A named list of parameters.
 */
public interface ParameterSet extends InformationObject
{
	List<KeyValue> getParameters();

	/**
	 * Parameters are held as a list, so their order is part of the set.
	 */
	void setParameters(List<KeyValue> parameters);
}
