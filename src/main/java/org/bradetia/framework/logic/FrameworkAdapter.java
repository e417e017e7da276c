package org.bradetia.framework.logic;

import org.bradetia.framework.events.ErrorEvent;
import org.bradetia.framework.events.FinishedEvent;
import org.bradetia.framework.events.PauseEvent;
import org.bradetia.framework.events.ProgressEvent;
import org.bradetia.framework.events.RequestEvent;
import org.bradetia.framework.events.StartEvent;
import org.bradetia.framework.events.StopEvent;

/**
 * A {@link FrameworkEventListener} that ignores every event; subclasses override the methods
 * of the events they handle.
 */
public class FrameworkAdapter implements FrameworkEventListener
{
	@Override
	public void taskStarted(StartEvent ev)
	{
	}

	@Override
	public void taskPaused(PauseEvent ev)
	{
	}

	@Override
	public void taskStopped(StopEvent ev)
	{
	}

	@Override
	public void taskFinished(FinishedEvent ev)
	{
	}

	@Override
	public void errorPending(ErrorEvent ev)
	{
	}

	@Override
	public void progressChanged(ProgressEvent ev)
	{
	}

	/**
	 * @return the request itself, unanswered.
	 */
	@Override
	public RequestEvent interactionRequested(RequestEvent ev)
	{
		// Hands back the incoming event unchanged, so a subclass that ignores requests still
		// returns a non-null answer when given one.
		return ev;
	}
}
