package org.bradetia.process.jmx;

import java.util.Date;

/**
 * Attribute names seen by JMX come from these getters, e.g. getProcessorId gives "ProcessorId".
 */
public interface JobMBean {
  public Object getData ();

  public String getId ();

  public String getUser ();

  public Date getStartDate ();

  public Date getEndDate ();

  public String getProcessorId ();

  public Throwable getFailureReport ();

  public boolean isAborted ();

  public org.bradetia.process.Job.State getState ();
}
