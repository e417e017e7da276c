package org.bradetia.process.jmx;

import java.util.List;

/**
 * T is declared as the list element type, but the server-side implementation fills the lists with
 * ObjectNames, so clients must treat the elements as names.
 */
public interface ProcessingQueueMBean<T extends Job> {
  public String getName ();

  /**
   * returns the current state of the processor queue
   */
  public String getState ();

  /**
   * returns the number of queued jobs.
   */
  public int getQueuedJobsCount ();

  /**
    * returns the total number of queued jobs over time.
    */
  public int getEnqueuedJobsTotal ();

  /**
   * returns the total number of processed jobs over time.
   */
  public int getProcessedJobsTotal ();

  /**
   * returns the total number of active jobs over time, "active" meaning "queued or processing".
   */
  public int getActiveJobsTotal ();

  /**
   * returns the total number of done jobs.
   */
  public int getDoneJobsTotal ();

  /**
   * returns the total number of cancelled jobs.
   */
  public int getCancelledJobsTotal ();

  /**
   * Elements are job ObjectNames, in the order the wrapped queue returns them.
   */
  public List<T> getEnqueuedJobs ();

  public List<T> getProcessingJobs ();

  public List<T> getCompletedJobs ();

  public List<T> getCancelledJobs ();

  /**
   * Plain ids, cheaper than the name lists, with one entry per job in the matching list.
   */
  public String[] getEnqueuedJobIds ();

  public String[] getProcessingJobIds ();

  public String[] getCompletedJobIds ();

  public String[] getCancelledJobIds ();
}
