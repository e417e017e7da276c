package org.bradetia.process.jmx;

import java.time.Instant;
import java.util.Date;

/**
 * Attribute names seen by JMX come from these getters, e.g. getProcessorId gives "ProcessorId".
 */
public interface JobMBean {
  public Object getData ();

  public String getId ();

  public String getUser ();

  /**
   * Start time
   */
  public Date getStartDate ();

  Instant getStart();

  /**
   * End time
   */
  public Date getEndDate ();

  /**
   * End time
   */
  Instant getEnd();

  public String getProcessorId ();

  public Throwable getFailureReport ();

  /**
   * Check if job was aborted
   *
   * @return true if was aborted
   */
  public boolean isAborted ();

  boolean isFailed();

  public org.bradetia.process.Job.State getState ();
}
