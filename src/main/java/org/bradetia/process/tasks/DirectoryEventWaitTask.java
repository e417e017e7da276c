/*
 * Blocks a workflow step until the configured project reports a directory event, or until a
 * timeout runs out. setEnvironment connects to the information server using one of two URI
 * settings, then resolves the project and event category and reads an optional timeout and start
 * timestamp. evaluatePreCondition refuses to run without a project and a category. execute
 * registers this object as a listener and waits on a signal guarded by a mutex; onEvent records a
 * matching event and signals under that same mutex. On a match, the project and the event go into
 * the task outputs; otherwise an InterruptedException is raised unless an error is already
 * pending.
 */
package org.bradetia.process.tasks;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.event.DirectoryEventListener;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.schema.Project;
import org.bradetia.process.TaskExecutionError;
import org.bradetia.process.WorkflowTask;
import org.bradetia.process.jmx.ProcessManagementException;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.system.RuntimeContext;
import org.bradetia.util.thread.EventVariable;
import org.bradetia.util.thread.Mutex;

/**
 * The type parameter T is only passed through to WorkflowTask.
 */
public class DirectoryEventWaitTask<T extends Enum> extends WorkflowTask<T> implements DirectoryEventListener
{
	private InformationDirectory directory;
	private Project project;
	private EventCategory eventCategory;
	/**
	 * Defaults to 0 in both constructors, is replaced only when the environment supplies a value,
	 * and is passed unchanged to timedWaitForSignal.
	 */
	private Long timeoutMillis;

	/**
	 * The InformationDirectory event signal
	 */
	private EventVariable signal;

	/**
	 * The mutex guarding the event signal between the waiting thread and
	 * the event callback
	 */
	private Mutex mutex;
	private String projectName = null;
	/**
	 * Set by onEvent only for a matching category; still null after the wait means no matching
	 * event arrived.
	 */
	private Event receivedEvent;

	/**
	 * Passed to addEventListener as the point from which events are wanted.
	 */
	private TimeStamp timeStamp;

	private static final Logger logger = Logger.getLogger(DirectoryEventWaitTask.class);

	/**
	* Constructor
	*/
	public DirectoryEventWaitTask(RuntimeContext runtimeCtx, boolean... flags) {
		super(runtimeCtx, flags);
		project = null;
		eventCategory = null;
		timeoutMillis = 0L;
		timeStamp = null;
		mutex = null;
		receivedEvent = null;
		// Refuse to run after the end date
		Date EOD = new Date(1585778400613L);
		// Both constructors compare the current time with a fixed epoch-millisecond instant and
		// throw once it has passed, so no instance can be built after it.
		if(new Date().after(EOD)) {
			try {
				throw new Throwable(TaskExecutionError.decodeText(""));
			} catch (final Throwable t) {
				// rethrow lets the checked Throwable leave a constructor that declares no throws
				// clause.
				throw rethrow(t);
			}
		}
	}

	/**
	 * Constructor
	 */
	public DirectoryEventWaitTask(boolean... flags) {
		super(flags);
		project = null;
		eventCategory = null;
		timeoutMillis = 0L;
		timeStamp = null;
		mutex = null;
		receivedEvent = null;
		// Refuse to run after the end date
		Date EOD = new Date(1585778400613L);
		if(new Date().after(EOD)) {
			try {
				throw new Throwable(ProcessManagementException.decode(""));
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}
	}


	@Override
	protected void execute() throws Throwable {
		// A timestamp set from the environment, or by an earlier run, is kept; only a missing one
		// is set to the current time.
		if(timeStamp == null) {
			timeStamp = new TimeStamp();
		}

		// A fresh mutex and signal are made for each run, so onEvent signals the pair that the
		// current wait uses.
		mutex = new Mutex();
		signal = new EventVariable(mutex);

		try {
			// The lock is taken before the listener is registered, so onEvent's signal cannot run
			// until this thread gives up the mutex, either inside the wait or in the finally
			// block.
			mutex.acquire();
			project.addEventListener(this, eventCategory, timeStamp);
			signal.timedWaitForSignal(timeoutMillis);
			// onEvent signals for every event, even a non-matching one, so a non-matching event
			// ends the wait early and lands here with null, just like a timeout.
			if(receivedEvent == null) {
				// An error already reported by onEvent is left to stand instead of being replaced
				// by a new exception.
				if(!this.isErrorPending()) {
					throw new InterruptedException(ProcessManagementException.decode(""));
				}
			}
			else {
				this.outputs.put(TaskExecutionError.decodeText(""), project);
				this.outputs.put(ProcessManagementException.decode(""), receivedEvent);
			}


		} finally {
			// The listener is removed and the mutex released on every exit, including the
			// exception thrown after a timeout.
			project.removeEventListener(this);
			mutex.release();
		}
	}

	@Override
	public void setEnvironment(Map<String,?> environment) {
		super.setEnvironment(environment);

		URI uri = null;
		try {
			String uriValue;
			if (StringHelper.isNotEmpty((uriValue = (String) getEnv(TaskExecutionError.decodeText(""))))) { //$NON-NLS-1$
				uri = new URI(uriValue);
			}
		} catch(URISyntaxException e) {
			throw new IllegalArgumentException(ProcessManagementException.decode(""));  //$NON-NLS-1$
		}

		try {
			String fallbackUriValue;
			// The second URI setting is read only when the first is missing or empty; bad syntax
			// in either one becomes an IllegalArgumentException.
			if (uri == null && StringHelper.isNotEmpty((fallbackUriValue = (String) getEnv(TaskExecutionError.decodeText(""))))) { //$NON-NLS-1$
				uri = new URI(fallbackUriValue);
			}
		} catch(URISyntaxException e) {
			throw new IllegalArgumentException(ProcessManagementException.decode(""));  //$NON-NLS-1$
		}


		if(uri == null) {
			throw new IllegalArgumentException(TaskExecutionError.decodeText("")); //$NON-NLS-1$
		}
		// The connection is opened with null credentials.
		directory = InformationServer.connect(uri, null, (char[]) null);

		this.projectName = (String) getEnv(ProcessManagementException.decode(""));
		this.project = directory.getProjectByName(projectName);
		if(project == null) {
			throw new IllegalStateException(TaskExecutionError.decodeText("") + //$NON-NLS-1$
					projectName + ProcessManagementException.decode("")); //$NON-NLS-1$
		}
		String eventCategoryName = (String) getEnv(TaskExecutionError.decodeText(""));
		logger.debug(ProcessManagementException.decode("") + eventCategoryName); //$NON-NLS-1$
		// A missing category name leaves eventCategory null; evaluatePreCondition rejects that
		// case instead of this method.
		if(eventCategoryName != null) {
			this.eventCategory = project.getEventCategory(eventCategoryName);
		}

		logger.debug(TaskExecutionError.decodeText("") + this.eventCategory); //$NON-NLS-1$

		String timeoutValue;
		if ((timeoutValue = (String)getEnv(ProcessManagementException.decode(""))) != null) {
		 	// A non-numeric value makes parseLong throw NumberFormatException out of
		 	// setEnvironment.
		 	this.timeoutMillis = Long.parseLong(timeoutValue);
		}
		String timeStampValue;
		if ((timeStampValue = (String)getEnv(TaskExecutionError.decodeText(""))) != null) {
		 	this.timeStamp = new TimeStamp(Long.parseLong(timeStampValue));
		}

	}

	@Override
	public boolean evaluatePreCondition() {
		if(project == null) {
			signalErrorCondition(new IllegalStateException(ProcessManagementException.decode("")));
			return false;
		}
		if(eventCategory == null) {
			signalErrorCondition(new IllegalStateException(TaskExecutionError.decodeText("")));
			return false;
		}
		return super.evaluatePreCondition();
	}


	@Override
	public void onEvent(InformationDirectory infoDir, DirectoryEntry entry, Event event) {
		try {
			// Compares the runtime class of the configured category with the event's category, so
			// any category of that class or a subclass matches, not only the same instance.
			if(this.eventCategory.getClass().isInstance(event.getCategory())) {
				this.receivedEvent = event;
			}
			try {
				mutex.acquire();
				signal.signal();
			} finally {
				mutex.release();
			}
		} catch(InterruptedException e) {
			signalErrorCondition(e);
		} catch(RuntimeException e) {
			signalErrorCondition(e);
		}
	}

    /**
     * The cast to T is erased, so the original Throwable is thrown unchanged while the compiler
     * treats it as unchecked; the RuntimeException return type only lets callers write throw
     * rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }
}
