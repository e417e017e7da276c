package org.bradetia.process.jmx;

import org.bradetia.directory.event.State;

/**
 * State types must be serializable to cross a remote connection.
 */
public interface ProcessorMBean {
  public String getId ();

  /**
   * returns the current processing state of the processor.
   * The processing state denotes the current operational state
   * of the Processor, i.e. what specific operation it is performing,
   * as opposed to the process state.
   */
  public String getProcessingState ();

  public State getProcessState ();

  public String getCurrentJobId ();
}
