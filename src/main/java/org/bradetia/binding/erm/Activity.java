package org.bradetia.binding.erm;

/**
 * A step of a Process.
 */
public interface Activity extends ActivityTemplate
{
	/**
	 * @return the environment parameters of this activity, or null
	 */
	ParameterSet getParameters();
}
