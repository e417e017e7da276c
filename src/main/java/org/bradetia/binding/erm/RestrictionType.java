package org.bradetia.binding.erm;

/**
 * Kind of a transition restriction.
 */
public enum RestrictionType
{
	/**
	 * XOR is the only kind of transition restriction defined.
	 */
	XOR
}
