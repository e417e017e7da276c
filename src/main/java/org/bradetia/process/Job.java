package org.bradetia.process;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.util.TimeStamp;

/**
 * Models a globally identifiable piece of work that can be processed
 * independently. <br>
 * <br>
 * Jobs are executed within a {@link Processor}'s scope.
 *
 */
public class Job<T> implements Serializable, Comparable<Job<T>>
{
	private final static Logger log = Logger.getLogger(Job.class);
	static final long serialVersionUID = 1365075675284283650L;

	/**
	 * Identifier string for this job.
	 */
	private String id;

	public String getId()
	{
		return id;
	}

	/**
	 * Data object assigned to this Job.
	 */
	private T data;

	public T getData()
	{
		return data;
	}

	/**
	 * User responsible / concerned for this Job.
	 */
	private String user;

	public String getUser()
	{
		return user;
	}

	/**
	 * The date this job started execution.
	 */
	private Date start;

	public Date getStartDate()
	{
		return start;
	}

	public Instant getStart()
	{
		return start == null ? null : start.toInstant();
	}

	public void setStartDate()
	{
		// Each call replaces the start date with the current time.
		start = new TimeStamp();
	}

	/**
	 * The date this job finished or was aborted.
	 */
	private Date end;

	public Date getEndDate()
	{
		return end;
	}

	public Instant getEnd()
	{
		return end == null ? null : end.toInstant();
	}

	public void setEndDate()
	{
		end = new TimeStamp();
	}

	/**
	 * The id of the {@link Processor} that was/is scheduled for execution.
	 */
	private String processorId = null;

	public String getProcessorId()
	{
		return processorId;
	}

	/**
	 * Note that this will NOT set the processor reference. To do that, use {@link #setProcessor(Processor)}.
	 */
	void setProcessorId(String procId)
	{
		// The id may only be set on its own while no processor reference exists; once setProcessor
		// has run, the id must come from that processor.
		if (processorRef == null)
			processorId = procId;
		else
			throw new IllegalStateException("processor is already set for Job " + id);
	}

	/**
	 * The {@link Processor} that was/is scheduled for execution; not serialized, only its id is.
	 */
	private transient WeakReference<Processor> processorRef = null;

	/**
	 * Returns the referenced {@link Processor}, or <code>null</code> if none is set.
	 */
	public Processor getProcessor()
	{
		// Yields null both when no processor was set and when the weakly referenced processor has
		// been collected.
		return Optional.ofNullable(processorRef).map(Reference::get).orElse(null);
	}

	public void setProcessor(Processor proc)
	{
		// Only a weak reference is held, so a job never keeps its processor alive; the id is kept
		// as well so it stays readable after collection.
		processorRef = new WeakReference<>(Objects.requireNonNull(proc));
		processorId = proc.getId();
		log.debug("setProcessor from processor " + proc + ", " + toString());
	}

	/**
	 * Trades the Processor reference with the given one.
	 */
	public Processor transferTo(Processor proc)
	{
		// A job must already belong to a processor before it can be moved; passing null detaches
		// it and clears the id as well. A processor that has been collected is returned as null.
		if (processorRef == null)
			throw new IllegalStateException("Job not assigned to any Processor, cannot be transferred");
		else if (proc != null && proc.equals(processorRef.get()))
			throw new IllegalStateException("Job already assigned to Processor " + proc + ": cannot be transferred");

		Processor previousProcessor = processorRef.get();
		if (proc == null)
		{
			processorRef = null;
			processorId = null;
		}
		else
		{
			processorRef = new WeakReference<>(proc);
			processorId = proc.getId();
		}

		// Returns the processor the job belonged to before the transfer.
		return previousProcessor;
	}

	/**
	 * The details in case this job has failed.
	 */
	private Throwable failureReport = null;

	public void setFailureReport(Throwable t)
	{
		failureReport = t;
	}

	public Throwable getFailureReport()
	{
		return failureReport;
	}
	
	public boolean isAborted()
	{
		// A job counts as aborted once any failure report is set, regardless of its State value.
		return failureReport != null;
	}

	public boolean isFailed()
	{
		return isAborted();
	}

	/**
	 * Whether this job is to be processed by a remote {@link Processor}; no job is remote by default.
	 */
	private boolean remote = false;

	public boolean isRemote()
	{
		return remote;
	}

	public enum State
	{
		created, pending, cancelled, executing, suspended, finished, aborted
	}

	/**
	 * Null until a caller sets a state; no constructor assigns one.
	 */
	private State state = null;

	public State getState()
	{
		return state;
	}

	public void setState(State state)
	{
		this.state = state;
	}

	/**
	 * Priority of this job for ordering within the {@link ProcessingQueue}.
	 */
	private long priority;

	public long getPriority()
	{
		return priority;
	}

	public void setPriority(long priority)
	{
		this.priority = priority;
	}

	/**
	 * Constructs a default instance.
	 */
	protected Job()
	{
		this(null, null, null);
	}

	/**
	 * Constructs a new instance with the given <code>id</code> and <code>data</code>.
	 */
	public Job(String id, T data)
	{
		this(id, data, null);
	}

	/**
	 * Constructs a new instance with the given <code>id</code>, <code>data</code>, and <code>user</code>.<br>
	 */
	public Job(String id, T data, String user)
	{
		this.id = id;
		this.data = data;
		this.user = user;
		// A priority of -1 marks an unset priority; toString omits it for any value below 0.
		this.priority = -1;
	}

	/**
	 * Constructs a new instance with the <code>id</code>, <code>data</code> and <code>user</code> of the given <code>job</code>.
	 */
	public Job(Job<? extends T> job)
	{
		this.id = job.id;
		this.data = job.data;
		this.user = job.user;
		// Only identity, data and user are copied; priority is reset and state, dates, processor
		// and failure report start empty.
		this.priority = -1;
	}

	/**
	 * Returns a debug-friendly representation of this job.
	 */
	@Override
	public String toString()
	{
		return "id: " + id + (getPriority() > -1 ? " [prio " + getPriority() + "]" : "") + " (user " + getUser() + ")" + ", "
				+ getState() + (getState() == State.executing ? " on " + getProcessorId() : "") + ", data: |" + getData() + "|";
	}

	@Override
	public int compareTo(Job<T> o)
	{
		// Lower priority values sort first, so an unset priority of -1 sorts before any set
		// priority of 0 or more.
		return Long.compare(getPriority(), o.getPriority());
	}
}
