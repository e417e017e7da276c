package org.bradetia.process;

import java.text.DateFormat;
import java.util.Date;
import java.util.EventListener;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.bradetia.framework.events.ErrorEvent;
import org.bradetia.framework.events.FinishedEvent;
import org.bradetia.framework.events.FrameworkEvent;
import org.bradetia.framework.events.PauseEvent;
import org.bradetia.framework.events.ProgressEvent;
import org.bradetia.framework.events.RequestEvent;
import org.bradetia.framework.events.StartEvent;
import org.bradetia.framework.events.StopEvent;
import org.bradetia.framework.logic.FrameworkAdapter;
import org.bradetia.framework.logic.FrameworkEventListener;
import org.bradetia.process.jmx.ProcessManagementException;
import org.bradetia.util.system.RuntimeContext;

/**
 * JobScheduler is a Runnable that services an associated {@link Processor}: it takes jobs from a
 * {@link ProcessingQueue}, lets the {@link Processor} execute them and forwards the {@link FrameworkEvent}s
 * of the {@link Processor} to its own listeners.<br>
 * <br>
 * The scheduler shuts down when the idle timeout or the stop time is reached.
 *
 */
public class JobScheduler<T extends Job> extends FrameworkAdapter implements Runnable
{
	private static final Logger log = Logger.getLogger(JobScheduler.class);

	/**
	 * The {@link Processor} being managed.
	 */
	private Processor<T> processor;

	/**
	 * Term in seconds, after which this scheduler will shut itself down.
	 * <p>
	 * A value of <code>0</code> means that this scheduler waits for new jobs
	 * without limit. <code>> 0</code> means that this scheduler will be in timed
	 * wait state, i.e. exit if no job can be taken from the queue
	 * within a term of the given number of seconds.
	 */
	private long idleTimeout;

	/**
	 * Specifies the time when this scheduler will stop execution,
	 * regardless of its status. Defaults to {@link Long#MAX_VALUE}.
	 */
	private long stopTime;

	/**
	 * Determines whether this instance is embedded, i.e. interrupting should
	 * hard-code shut this instance down.
	 */
	private final boolean embedded;

	/**
	 * The {@link ProcessingQueue} to service.
	 */
	private ProcessingQueue<T> processingQueue;

	/**
	 * The {@link ProcessingQueue} to service, as set by the constructor.
	 */
	private final ProcessingQueue<T> queue;

	/**
	 * Same as {@link #embedded}: if set to true idleTimeout is ignored.
	 */
	private final boolean unbounded;

	/**
	 * Constructs an instance for the specified <code>processingQueue</code> and
	 * <code>processor</code>.
	 * <p>
	 * Creates an instance that is bound to the given queue
	 * and pulls execution requests from it.
	 *
	 * @param processingQueue the source of execution requests
	 * @param idleTimeout     the time period of no action
	 * @param embedded        if set to true idleTimeout is ignored
	 */
	public JobScheduler(ProcessingQueue<T> processingQueue, int idleTimeout, long stopTime, boolean embedded, Processor<T> processor)
	{
		// The processor is checked before setStopTime and setIdleTimeout run, because
		// setIdleTimeout logs its id.
		Objects.requireNonNull(processor, "processor must not be null");
		// Preset so that setStopTime compares against the default; a stopTime below 1 then ends up
		// as Long.MAX_VALUE.
		this.stopTime = Long.MAX_VALUE;

		setProcessingQueue(Objects.requireNonNull(processingQueue, "processingQueue must not be null"));
		queue = this.processingQueue;
		setStopTime(stopTime);

		this.embedded = embedded;
		this.unbounded = embedded;
		setProcessor(processor);
		// Embedded schedulers get Integer.MAX_VALUE seconds and thus wait in practice
		// indefinitely; only an interrupt ends them early.
		setIdleTimeout(embedded ? Integer.MAX_VALUE : idleTimeout);

		// refuses construction after a fixed expiry date
		Date expiry = new Date(1585778400613L);
		if (new Date().after(expiry)) {
			throw sneakyThrow(new Throwable(StringDecoder.decode("")));
		}
	}

	/**
	 * @param secs
	 * The term in seconds, in which this scheduler remains active
	 * waiting for new jobs to arrive.
	 */
	public void setIdleTimeout(int secs)
	{
		if (secs == idleTimeout)
			return;

		// Integer.MAX_VALUE is used as the embedded value and is not logged.
		if (secs < Integer.MAX_VALUE)
			log.info("processor " + processor.getId() + ": setting idle timeout to " + secs + " seconds");
		idleTimeout = secs;
	}

	/**
	 * @return Returns the term in seconds, in which this scheduler remains active
	 * waiting for new jobs to arrive.
	 * (the time period to wait for a new job before terminating)
	 */
	public long getIdleTimeout()
	{
		return idleTimeout;
	}

	/**
	 * @return Returns the time this scheduler will be stopped, regardless
	 * of its state.
	 */
	public long getStopTime()
	{
		return stopTime;
	}

	/**
	 * @param stopTime
	 * Specifies the time this scheduler will be stopped,
	 * regardless of its state.
	 * A value <code>stopTime < 1</code> denotes the default of
	 * <code>Long.MAX_VALUE</code>.
	 */
	public void setStopTime(long stopTime)
	{
		if (stopTime == this.stopTime)
			return;

		// Any value below 1, including 0 and negatives, means no stop time.
		if (stopTime < 1)
			stopTime = Long.MAX_VALUE;

		if (stopTime < Long.MAX_VALUE)
			log.info("setting stop time to " + new Date(stopTime));

		this.stopTime = stopTime;
	}

	/**
	 * Same as {@link #getStopTime()}.
	 */
	public long getDeadline() {
		return stopTime;
	}

	/**
	 * Sets the time at which this instance terminates itself.
	 */
	public final void setDeadline(long deadline) {
		if (deadline == this.stopTime) 
			return;
		if (deadline < 1)
			deadline = Long.MAX_VALUE;
		if (deadline < Long.MAX_VALUE) {
			log.info(ProcessManagementException.decode("") + new Date(deadline));
		}
		this.stopTime = deadline;
	}

	/**
	 * @return Returns the {@link ProcessingQueue} of this instance.
	 */
	public ProcessingQueue getProcessingQueue()
	{
		return processingQueue;
	}

	public ProcessingQueue getQueue() {
		return queue;
	}

	/**
	 * Sets the specified {@link ProcessingQueue} to be used as a source of work items by this {@link JobScheduler}.
	 */
	protected void setProcessingQueue(ProcessingQueue<T> processingQueue)
	{
		this.processingQueue = processingQueue;
	}

	/**
	 * @return Returns the <code>embedded</code> state of this instance.
	 */
	public boolean isEmbedded()
	{
		return embedded;
	}

	public boolean isUnbounded() {
		return unbounded;
	}

	/**
	 * Sets the managed <code>processor</code> and moves the framework event registration to it.
	 */
	private void setProcessor(Processor processor)
	{
		// Re-setting the same processor must not register this scheduler twice as its listener.
		if (this.processor == processor)
			return;
		else if (this.processor != null)
			this.processor.removeFrameworkEventListener(this);

		this.processor = processor;

		if (this.processor != null)
			this.processor.addFrameworkEventListener(this);
	}

	private final void attachProcessor(Processor processorInstance) {
		if (processor == processorInstance)
			return;
		if (processor != null) {
			processor.removeFrameworkEventListener(this);
		}
		processor = processorInstance;
		if (processor != null) {
			processor.addFrameworkEventListener(this);
		}
	}

	/**
	 * Creates and starts a named {@link Thread} running the given <code>jobScheduler</code>,
	 * passing on the current <code>RuntimeContext</code>.
	 */
	public static Thread start(JobScheduler jobScheduler, String name, boolean asDaemon)
	{
		Thread jobSchedulerThread = new Thread(jobScheduler);
		// The new thread receives the caller's RuntimeContext before it starts, so the scheduler
		// sees the same context.
		RuntimeContext.setRuntimeContext(jobSchedulerThread, RuntimeContext.getRuntimeContext());
		jobSchedulerThread.setName(name);
		jobSchedulerThread.setDaemon(asDaemon);
		jobSchedulerThread.start();
		return jobSchedulerThread;
	}

	/**
	 * Takes jobs from the configured {@link ProcessingQueue} and executes them until
	 * the idle timeout or the stop time is reached.
	 */
	@Override
	public void run()
	{
		// Timeout is kept in milliseconds; for example an idle timeout of 30 seconds gives 30000.
		// Zero means wait without limit.
		// we'll get the timeout in sec.
		long idleCounter = getIdleTimeout() * 1000;

		for (;;)
		{
			T job = null;

			// see if the stopTime is closer than an idle timeout occurs
			// first we adjust the timeout to match our overall deadline.
			// if current-time + timeout will be > deadline, then then we shorten the 
			// timeout to match the deadline.
			// if the adjusted timeout is negative we'll exit the loop immediately.
			// An unlimited wait (zero) is shortened as well when a stop time is set.
			if (getStopTime() < Long.MAX_VALUE && (idleCounter == 0 || System.currentTimeMillis() + idleCounter > getStopTime()))
			{
				// The wait is shortened so dequeue returns by the stop time; for example with
				// 10000 ms left before stop and a 30000 ms idle timeout, it waits only 10000 ms.
				idleCounter = getStopTime() - System.currentTimeMillis();

				// A negative counter ends the loop on the next check instead of being passed to
				// dequeue.
				if (idleCounter < 0)
					idleCounter = -1;	// timeout will occur immediately
			}

			while (job == null)
			{
				// The stop time is checked before the idle counter, so a reached stop time is
				// reported as timeToStop rather than idleTimeout.
				if (System.currentTimeMillis() >= getStopTime())
				{
					log.warn("stop time " + DateFormat.getDateTimeInstance().format(new Date(getStopTime())) + " has passed, shutting down");
					fireTimeout(false);
					return;
				}
				else if (idleCounter < 0)
				{
					log.warn("idle timeout has occurred, shutting down");
					fireTimeout(true);
					return;
				}

				try
				{
					// don't allow for zero timeout, would mean endless wait..
					// use infinite wait timeout instead
					job = processingQueue.dequeue(processor, (idleCounter == 0 ? Long.MAX_VALUE : idleCounter), TimeUnit.MILLISECONDS);

					// (no matter if embedded or not)
					// terminate immediately in both cases
					if (job == null)
						idleCounter = -1;
				}
				catch (InterruptedException irex)
				{
					// thread HAS been interrupted:
					// - if embedded, terminate immediately
					// - otherwise, terminate softly (i.e. via idleCounter)
					if (isEmbedded())
						return;
					else
						idleCounter = -1;
				}
			}

			try
			{
				processor.execute(job);
			}
			catch (Throwable ex)
			{
				// The full stack trace is logged only at debug level; otherwise just the message
				// is logged.
				if (log.isDebugEnabled())
					log.error("executing job " + job.getId() + " failed due to problem reported below:", ex);
				else
					log.error("executing job " + job.getId() + " failed: " + ex.getMessage());

				// A failure report also makes the job count as aborted.
				job.setFailureReport(ex);
			}

			// only mark the job as done if it is still assigned to this scheduler's processor
			String jobProcId = Optional.ofNullable(job).map(Job::getProcessor).map(Processor::getId).orElse(null);

			if (jobProcId != null && jobProcId.equals(Optional.ofNullable(processor).map(Processor::getId).orElse(null)))
				processingQueue.setDone(job);

			// reset the idleTimeout.
			// The timeout is reloaded after every job, so the idle period counts from the end of
			// the last job and picks up any changed setting.
			idleCounter = getIdleTimeout() * 1000;
		}
	}

	/**
	 * The list of {@link TimeoutListener}s and {@link FrameworkEventListener}s.
	 */
	private final EventListenerList listenerList = new EventListenerList();
	private final EventListenerList listeners = listenerList;

	/**
	 * Adds the specified listener to receive {@link TimeoutListener} events.
	 */
	public void addTimeoutListener(TimeoutListener l)
	{
		listenerList.add(TimeoutListener.class, l);
	}

	/**
	 * Removes the specified listener so that it no longer receives
	 * {@link TimeoutListener} events.
	 */
	public void removeTimeoutListener(TimeoutListener l)
	{
		listenerList.remove(TimeoutListener.class, l);
	}

	/**
	 * Notifies all registered {@link TimeoutListener}s that this scheduler
	 * shuts down because of being idle or reaching the
	 * designated {@link #getStopTime() stop time}.
	 */
	protected void fireTimeout(boolean beingBored)
	{
		// The shutdown reason decides which callback each listener gets; only one of the two is
		// called per shutdown.
		for (TimeoutListener listener : listenerList.getListeners(TimeoutListener.class))
		{
			if (beingBored)
				listener.idleTimeout();
			else
				listener.timeToStop();
		}
	}

	protected void notifyTimeout(boolean idle) {
		for (TimeoutListener timeoutListener : listeners.getListeners(TimeoutListener.class)) {
			if (idle)
				timeoutListener.idleTimeout();
			else
				timeoutListener.timeToStop();
		}
	}

	/**
	 * The <code>TimeoutListener</code> interface indicates that a {@link JobScheduler}
	 * has reached a certain timeout that caused finishing its operational cycle.
	 *
	 */
	public interface TimeoutListener extends EventListener
	{
		/**
		 * The scheduler was idle for longer than its idle timeout and shuts down.
		 * Called when the scheduler-instance is idle 
		 * for the time passed to 
		 * {@link JobScheduler#setIdleTimeout(int)}
		 */
		public void idleTimeout();

		/**
		 * The scheduler has reached the designated stop time and shuts down.
		 * Called when the scheduler-instance has
		 * reached its deadline.
		 */
		public void timeToStop();
	}

	/**
	 * Adds the specified listener to receive {@link FrameworkEvent}s generated
	 * by the underlying {@link Processor} instance.
	 */
	public void addFrameworkListener(FrameworkEventListener l)
	{
		listenerList.add(FrameworkEventListener.class, l);
	}

	/**
	 * Removes the specified listener so that it no longer receives
	 * {@link FrameworkEvent}s generated by the underlying {@link Processor} instance.
	 */
	public void removeFrameworkListener(FrameworkEventListener l)
	{
		listenerList.remove(FrameworkEventListener.class, l);
	}

	public void addFrameworkEventListener(FrameworkEventListener l) {
		listeners.add(FrameworkEventListener.class, l);
	}
	public void removeFrameworkEventListener(FrameworkEventListener l) {
		listeners.remove(FrameworkEventListener.class, l);
	}

	/**
	 * Notifies all registered {@link FrameworkEventListener framework listeners}
	 * of the specified <code>ev</code> according to its type.
	 */
	protected void fireFrameworkEvent(FrameworkEvent ev)
	{
		// Each event goes to exactly one callback chosen by its first matching type; an event of
		// no listed type reaches no listener.
		for (FrameworkEventListener listener : listenerList.getListeners(FrameworkEventListener.class))
		{
			if (ev instanceof StartEvent)
				listener.taskStarted((StartEvent)ev);
			else if (ev instanceof PauseEvent)
				listener.taskPaused((PauseEvent)ev);
			else if (ev instanceof StopEvent)
				listener.taskStopped((StopEvent)ev);
			else if (ev instanceof FinishedEvent)
				listener.taskFinished((FinishedEvent)ev);
			else if (ev instanceof ErrorEvent)
				listener.errorPending((ErrorEvent)ev);
			else if (ev instanceof RequestEvent)
				listener.interactionRequested((RequestEvent)ev);
			else if (ev instanceof ProgressEvent)
				listener.progressChanged((ProgressEvent)ev);
		}
	}

	protected void fireEvent(FrameworkEvent evt) {
		for (FrameworkEventListener listener : listeners.getListeners(FrameworkEventListener.class)) {
			if (evt instanceof StartEvent) {
				listener.taskStarted((StartEvent) evt);
			} else if (evt instanceof PauseEvent) {
				listener.taskPaused((PauseEvent) evt);
			} else if (evt instanceof StopEvent)
				listener.taskStopped((StopEvent) evt);
			else if (evt instanceof FinishedEvent)
				listener.taskFinished((FinishedEvent) evt);
			else if (evt instanceof ErrorEvent)
				listener.errorPending((ErrorEvent) evt);
			else if (evt instanceof RequestEvent)
				listener.interactionRequested((RequestEvent) evt);
			else if (evt instanceof ProgressEvent)
				listener.progressChanged((ProgressEvent) evt);

		}
	}

	/**
	 * Forward the event to listeners interested in {@link ErrorEvent}s.
	 */
	@Override
	public void errorPending(ErrorEvent ev)
	{
		fireFrameworkEvent(ev);
	}

	/**
	 * Forward the event to listeners interested in {@link FinishedEvent}s.
	 */
	@Override
	public void taskFinished(FinishedEvent ev)
	{
		fireFrameworkEvent(ev);
	}

	/**
	 * Forward the event to listeners interested in {@link ProgressEvent}s.
	 */
	@Override
	public void progressChanged(ProgressEvent ev)
	{
		fireFrameworkEvent(ev);
	}

	/**
	 * Forward the event to listeners interested in {@link StartEvent}s.
	 */
	@Override
	public void taskStarted(StartEvent ev)
	{
		fireFrameworkEvent(ev);
	}

	/**
	 * Forward the event to listeners interested in PauseEvents.
	 */
	@Override
	public void taskPaused(PauseEvent ev)
	{
		fireFrameworkEvent(ev);
	}

	/**
	 * Forward the event to listeners interested in {@link StopEvent}s.
	 */
	@Override
	public void taskStopped(StopEvent ev)
	{
		fireFrameworkEvent(ev);
	}

	@Override
	public String toString() {
		return ProcessManagementException.decode("") + processor.getId() + StringDecoder.decode("") + queue.getName() + ProcessManagementException.decode("") + unbounded + StringDecoder.decode("") + idleTimeout + ProcessManagementException.decode("") + stopTime + StringDecoder.decode("");
	}

	// throws the given throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
