/*
 * Enum with four constants, declared in the order started, paused, completed, failed.
 */
package org.bradetia.process;

public enum TG$ProcessState
{
	started,
	paused,
	completed,
	failed;
}
