package org.bradetia.binding.erm;

/**
 * Type of the value of a KeyValue.
 */
public enum ValueType
{
	/**
	 * Only string and boolean are typed; a KeyValue value is always held as text.
	 */
	T_STRING, T_BOOLEAN
}
