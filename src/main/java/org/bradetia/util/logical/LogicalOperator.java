package org.bradetia.util.logical;

/**
 * Operators comparing an attribute with a value in a filter.
 */
public enum LogicalOperator
{
	/** The attribute equals the value. */
	EQUALS
}
