package org.bradetia.process;

import java.util.Set;

import org.bradetia.directory.event.State;
import org.bradetia.framework.logic.FrameworkEventListener;

/**
 * The Interface Processor.
 *
 * @param <T>
 *            the generic type
 */
public interface Processor<T extends Job> {

	/**
	 * Gets the current job.
	 *
	 * @return the current Job
	 */
	T getCurrentJob();

	/**
	 * Sets the current job.
	 *
	 * @param job
	 *            the new current job
	 */
	void setCurrentJob(T job);

	/**
	 * Gets the current jobs.
	 *
	 * @return the current jobs
	 */
	Set<T> getCurrentJobs();

	/**
	 * Gets the current job id.
	 *
	 * @return the current job id
	 */
	String getCurrentJobId();

	/**
	 * Execute.
	 *
	 * @param execJob
	 *            the exec job
	 */
	void execute(T execJob);

	/**
	 * Pause.
	 *
	 * @param execJob
	 *            the exec job
	 */
	abstract void pause(T execJob);

	/**
	 * Stop.
	 *
	 * @param execJob
	 *            the exec job
	 */
	void stop(T execJob);

	/**
	 * Gets the processing state.
	 *
	 * @return the processing state
	 */
	String getProcessingState();

	/**
	 * Sets the processing state.
	 *
	 * @param state
	 *            the new processing state
	 */
	void setProcessingState(String state);

	/**
	 * Gets the process state.
	 *
	 * @return the process state
	 */
	State getProcessState();

	/**
	 * Sets the process state.
	 *
	 * @param processState
	 *            the new process state
	 */
	void setProcessState(State processState);

	/**
	 * Creates the job.
	 *
	 * @param jobRequest
	 *            the job request
	 * @return the t
	 */
	T createJob(JobRequest jobRequest);

	/**
	 * Add the framework event listener.
	 *
	 * @param frameworkEventListener
	 *            the framework event listener
	 */
	void addFrameworkEventListener(FrameworkEventListener frameworkEventListener);

	/**
	 * Removes the framework event listener.
	 *
	 * @param frameworkEventListener
	 *            the framework event listener
	 */
	void removeFrameworkEventListener(
			FrameworkEventListener frameworkEventListener);

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	String getId();

}
