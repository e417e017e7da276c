package org.bradetia.model;

/**
 * States of the row-by-row reading of a process sheet: looking for a group row, reading the rows of a group,
 * reading the value rows of a sub item.
 */
public enum ParseState
{
	/**
	 * START is where reading begins, before any group row has been found.
	 */
	START,
	GROUP,
	SUB_ITEM;
}
