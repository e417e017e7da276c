package org.bradetia.process;

import java.util.Collections;
import java.util.Set;

import org.bradetia.directory.event.State;
import org.bradetia.framework.logic.FrameworkEventListener;

/**
 * Contract for a component that runs jobs of type T and reports its progress to framework event
 * listeners.
 * The Interface Processor.
 *
 * @param <T>
 *            the generic type
 */
public interface Processor<T extends Job> {
	
	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	String getId();
	
	/**
	 * Sets the processing state.
	 *
	 * @param processingState
	 *            the new processing state
	 */
	void setProcessingState(String processingState);
	
	/**
	 * Gets the processing state.
	 *
	 * @return the processing state
	 */
	String getProcessingState();

	/**
	 * Sets the process state.
	 *
	 * @param state
	 *            the new process state
	 */
	void setProcessState(State state);

	/**
	 * Gets the process state.
	 *
	 * @return the process state
	 */
	State getProcessState();

	/**
	 * Sets the current job.
	 *
	 * @param job
	 *            the new current job
	 */
	void setCurrentJob(T job);

	/**
	 * Gets the current job id.
	 *
	 * @return the current job id
	 */
	String getCurrentJobId();

	/**
	 * Execute.
	 *
	 * @param job
	 *            the exec job
	 */
	void execute(T job);

	/**
	 * Pause.
	 *
	 * @param job
	 *            the exec job
	 */
	void pause(T job);

	/**
	 * Stop.
	 *
	 * @param job
	 *            the exec job
	 */
	void stop(T job);
	
	/**
	 * Gets the current job.
	 *
	 * @return the current Job
	 */
	T getCurrentJob();

	/**
	 * Gets the current jobs.
	 *
	 * @return the current jobs; by default the current job alone, or none
	 */
	default Set<T> getCurrentJobs()
	{
		T job = getCurrentJob();
		return job == null ? Collections.emptySet() : Collections.singleton(job);
	}

	/**
	 * Creates the job.
	 *
	 * @param jobRequest
	 *            the job request
	 * @return the t
	 * @throws UnsupportedOperationException by default: a processor that builds jobs from
	 *  requests overrides this method
	 */
	default T createJob(JobRequest jobRequest)
	{
		throw new UnsupportedOperationException(getClass().getName() + " does not create jobs from requests");
	}
	
	/**
	 * Add the framework event listener.
	 *
	 * @param l
	 *            the framework event listener
	 */
	void addFrameworkEventListener(FrameworkEventListener l);
	
	/**
	 * Removes the framework event listener.
	 *
	 * @param l
	 *            the framework event listener
	 */
	void removeFrameworkEventListener(FrameworkEventListener l);

}
