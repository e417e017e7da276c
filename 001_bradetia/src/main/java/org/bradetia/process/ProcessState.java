package org.bradetia.process;

/**
 * Lifecycle states of a process run.
 */
public enum ProcessState
{
	started,
	paused,
	completed,
	failed;
}
