package org.bradetia.framework.logic;

import java.util.EventListener;

import org.bradetia.framework.events.ErrorEvent;
import org.bradetia.framework.events.FinishedEvent;
import org.bradetia.framework.events.PauseEvent;
import org.bradetia.framework.events.ProgressEvent;
import org.bradetia.framework.events.RequestEvent;
import org.bradetia.framework.events.StartEvent;
import org.bradetia.framework.events.StopEvent;

/**
 * Receives the events of framework tasks, one method per event type.
 */
public interface FrameworkEventListener extends EventListener
{
	/**
	 * Called in the running thread at the start of FrameworkTask.run, before the pre-condition is
	 * checked.
	 */
	void taskStarted(StartEvent ev);

	void taskPaused(PauseEvent ev);

	void taskStopped(StopEvent ev);

	void taskFinished(FinishedEvent ev);

	/**
	 * Called at the end of a run instead of taskFinished when the task has an error pending.
	 */
	void errorPending(ErrorEvent ev);

	void progressChanged(ProgressEvent ev);

	/**
	 * Answers a task's request for interaction.
	 * @param ev the request.
	 * @return the answer to the request.
	 */
	RequestEvent interactionRequested(RequestEvent ev);
}
