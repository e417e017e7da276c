package org.bradetia.binding.erm;

/**
 * Kind of a loop activity.
 */
public enum ProcessLoopType
{
	/**
	 * WHILE repeats while the loop condition holds, REPEAT_UNTIL until it holds.
	 */
	WHILE, REPEAT_UNTIL
}
