package org.bradetia.framework.logic;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.bradetia.framework.events.ErrorEvent;
import org.bradetia.framework.events.FinishedEvent;
import org.bradetia.framework.events.FrameworkEvent;
import org.bradetia.framework.events.PauseEvent;
import org.bradetia.framework.events.ProgressEvent;
import org.bradetia.framework.events.RequestEvent;
import org.bradetia.framework.events.StartEvent;
import org.bradetia.framework.events.StopEvent;
import org.bradetia.util.thread.Mutex;
import org.bradetia.util.thread.Task;

/**
 * Base of the tasks run by the framework. A task gets its input and environment maps, runs
 * its {@link #execute()} once its pre-condition holds, collects its output in
 * {@link #outputs} and records an error instead of throwing it. {@link #run()} reports the
 * course of the run to the registered {@link FrameworkEventListener}s.
 *
 * @param <S> the enumeration of the task's states.
 * @param <R> the type of the task's result.
 */
public abstract class FrameworkTask<S extends Enum, R> implements Task, Runnable
{
	private static final Logger log = Logger.getLogger(FrameworkTask.class);

	/**
	 * Mutex handed to the task by the component that loads it; may be null.
	 */
	protected Mutex loadSynch;

	/**
	 * The values the task produces, keyed by name.
	 */
	protected Map<String,Object> outputs = new HashMap<>();

	private R result;
	private Map<String,Object> input = new HashMap<>();
	private Map<String,Object> environment = new HashMap<>();
	private Throwable pendingError;
	private boolean releaseOS = true;
	/**
	 * Copy-on-write, so a listener added while an event is delivered does not disturb the loop in
	 * fireEvent, which keeps the list it started with.
	 */
	private final List<FrameworkEventListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * @param interactive flags of the subclasses' constructors (whether the task
	 *  interacts with a user); this base class does not read them.
	 */
	public FrameworkTask(boolean... interactive)
	{
		super();
	}

	/**
	 * Does the work of the task. A {@code Throwable} that leaves this method becomes the
	 * task's pending error unless an error is pending already.
	 * @throws Throwable any failure of the work.
	 */
	protected abstract void execute() throws Throwable;

	/**
	 * Runs the task in the calling thread: fires a {@link StartEvent}, checks the
	 * pre-condition, executes the task and fires a {@link FinishedEvent}, or an
	 * {@link ErrorEvent} if an error is pending at the end.
	 */
	@Override
	public void run()
	{
		// The start event goes out before the pre-condition is checked, so listeners see a start
		// even for a run that fails at once.
		fireEvent(new StartEvent(this));
		try
		{
			// A pre-condition may signal its own error before returning false; that error is then
			// kept.
			if (evaluatePreCondition())
			{
				execute();
			}
			else if (!isErrorPending())
			{
				// A false pre-condition with no error of its own still ends the run with an error
				// that names the task.
				signalErrorCondition(new IllegalStateException("pre-condition of task '" + getName() + "' evaluates to false"));
			}
		}
		catch (Throwable t)
		{
			// An error signalled by the task itself is kept.
			if (!isErrorPending())
			{
				signalErrorCondition(t);
			}
		}
		// Each run ends with exactly one closing event: the error event or the finished event,
		// never both.
		if (isErrorPending())
		{
			fireEvent(new ErrorEvent(this));
		}
		else
		{
			fireEvent(new FinishedEvent(this));
		}
	}

	/**
	 * @param loadSynch the mutex handed on by the loading component; may be null.
	 */
	public void setLoadSynch(Mutex loadSynch)
	{
		this.loadSynch = loadSynch;
	}

	/**
	 * Checked by {@link #run()} before {@link #execute()}; subclasses check their input and
	 * environment here.
	 * @return true, if the task can be executed.
	 */
	public boolean evaluatePreCondition()
	{
		return true;
	}

	/**
	 * The live map, not a copy: callers see later outputs and can change the map.
	 */
	@Override
	public Map<String,Object> getOutput()
	{
		return outputs;
	}

	public R getResult()
	{
		return result;
	}

	protected void setResult(R result)
	{
		this.result = result;
	}

	/**
	 * @return a read-only view of the input map.
	 */
	public Map<String,Object> getInput()
	{
		// Until setInput is called this is the initial empty map.
		return input;
	}

	/**
	 * @param input the input values of the task; kept as a read-only view.
	 */
	public void setInput(Map<String,?> input)
	{
		// The view reflects later changes to the map the caller passed in; a null map fails here
		// with a NullPointerException.
		this.input = Collections.unmodifiableMap(input);
	}

	/**
	 * @param environment the environment of the task; kept as a read-only view.
	 */
	public void setEnvironment(Map<String,?> environment)
	{
		this.environment = Collections.unmodifiableMap(environment);
	}

	/**
	 * @param key the name of an environment entry.
	 * @return the entry's value, or null if the environment has none.
	 */
	public Object getEnv(String key)
	{
		return environment.get(key);
	}

	/**
	 * @param key an enumeration constant whose name is the name of an environment entry.
	 * @return the entry's value, or null if the environment has none.
	 */
	public Object getEnv(Enum key)
	{
		// Looks up by name(), so a constant FOO finds the entry "FOO"; a null key throws a
		// NullPointerException.
		return getEnv(key.name());
	}

	@Override
	public boolean isErrorPending()
	{
		return pendingError != null;
	}

	@Override
	public Throwable getPendingError()
	{
		return pendingError;
	}

	/**
	 * Records an error of the task; {@link #run()} then ends with an {@link ErrorEvent}.
	 * @param error the error.
	 */
	public void signalErrorCondition(Throwable error)
	{
		log.error(getClass().getName() + " signals error:", error);
		// A later call replaces an earlier error; run() itself signals only when no error is
		// pending.
		this.pendingError = error;
	}

	/**
	 * @param releaseOS whether the object sets the task uses may be released after its run.
	 */
	public void setReleaseOS(boolean releaseOS)
	{
		this.releaseOS = releaseOS;
	}

	/**
	 * Registers a listener for the events of this task.
	 * @param listener the listener.
	 */
	public void addFrameworkEventListener(FrameworkEventListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Delivers an event to the listeners in the calling thread, each through the method of
	 * the event's type.
	 * @param ev the event.
	 * @return for a {@link RequestEvent}, the last answer a listener gave (the request itself
	 *  if none answered); otherwise the event.
	 */
	protected FrameworkEvent fireEvent(FrameworkEvent ev)
	{
		// Starts as the event itself, so a request no listener answers comes back unchanged.
		FrameworkEvent answer = ev;
		// Listeners are called in registration order; an exception from one skips the rest and
		// leaves this method.
		for (FrameworkEventListener listener : listeners)
		{
			if (ev instanceof StartEvent)
			{
				listener.taskStarted((StartEvent) ev);
			}
			else if (ev instanceof PauseEvent)
			{
				listener.taskPaused((PauseEvent) ev);
			}
			else if (ev instanceof StopEvent)
			{
				listener.taskStopped((StopEvent) ev);
			}
			else if (ev instanceof FinishedEvent)
			{
				listener.taskFinished((FinishedEvent) ev);
			}
			else if (ev instanceof ErrorEvent)
			{
				listener.errorPending((ErrorEvent) ev);
			}
			else if (ev instanceof RequestEvent)
			{
				RequestEvent reply = listener.interactionRequested((RequestEvent) ev);
				// A null reply keeps the earlier answer: with replies A, null and B the result is
				// B.
				if (reply != null)
				{
					answer = reply;
				}
			}
			else if (ev instanceof ProgressEvent)
			{
				listener.progressChanged((ProgressEvent) ev);
			}
		}
		// An event of none of the types above reaches no listener and is returned as it is.
		return answer;
	}

	/**
	 * @return the name of the task; by default the name of its class.
	 */
	public String getName()
	{
		return getClass().getName();
	}

	/**
	 * @return a description of the task; by default its name.
	 */
	public String getTaskDescription()
	{
		return getName();
	}

	/**
	 * Delivers an event of a task to the task's listeners when it is run, for example on
	 * another thread.
	 */
	public static class EventSender implements Runnable
	{
		private final FrameworkTask<?,?> source;
		private final FrameworkEvent event;

		/**
		 * @param source the task whose listeners receive the event.
		 * @param event the event.
		 */
		public EventSender(FrameworkTask<?,?> source, FrameworkEvent event)
		{
			this.source = source;
			this.event = event;
		}

		@Override
		public void run()
		{
			// Listeners are called on whatever thread runs this, e.g. the event dispatch thread
			// when it is handed to SwingUtilities.invokeLater.
			source.fireEvent(event);
		}
	}
}
