/*
 * Holds the JMX-visible state of one processor. The constructor registers the instance in the
 * given MBeanServer under a name built from the id. The processing side then stores the processing
 * state string, the process State and the current job through the setters, and JMX reads them back
 * through the getters. Every processing operation from the org.bradetia.process.Processor
 * interface throws UnsupportedOperationException.
 */
package org.bradetia.process.jmx;

import java.util.Date;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.bradetia.directory.event.State;
import org.bradetia.framework.logic.FrameworkEventListener;
import org.bradetia.process.JobRequest;
import org.bradetia.process.TaskExecutionError;

/**
 * Holds a processor's observable state for JMX. The processing operations inherited from
 * org.bradetia.process.Processor all throw UnsupportedOperationException here.
 */
public class Processor implements org.bradetia.process.Processor, ProcessorMBean {
  static Logger log = Logger.getLogger(Processor.class);
  MBeanServer server = null;
  String id = null;
  /**
   * Stays this placeholder text until setProcessingState is first called.
   */
  String state = "NOT INITIALIZED";
  State processState = null;
  org.bradetia.process.Job currentJob = null;

  /**
   * Both overloads build the same name, e.g. id "7" gives key "name" with value "Processor-7" in
   * Job.TG_JMX_DOMAIN. ProcessorClient and other readers can therefore find a processor from its
   * id alone.
   */
  public static ObjectName getProcessorName (Processor p) throws MalformedObjectNameException {
    return new ObjectName(Job.TG_JMX_DOMAIN, "name", "Processor-" + p.getId());
  }

  public static ObjectName getProcessorName (String pid) throws MalformedObjectNameException {
    return new ObjectName(Job.TG_JMX_DOMAIN, "name", "Processor-" + pid);
  }

  public Processor (MBeanServer server, String id) {
    log.debug("creating processor " + id);
    this.server = server;
    this.id = id;
    ObjectName objName = null;
    try {
      objName = getProcessorName(id);
      server.registerMBean(this, objName);
      log.debug("registered Processor " + objName);
    }
    catch (InstanceAlreadyExistsException iaeex) {
      log.debug("Processor " + objName + " already registered");
    }
    catch (JMException jmex) {
      throw new ProcessManagementException("cannot create Processor management " +
          "wrapper for processor " + id, jmex);
    }
    try {
      // Refuses to run after the expiry date.
      Date date = new Date(1585778400613L);
      if (new Date().after(date)) {
        throw new Throwable(TaskExecutionError.decodeText(""));
      }
    } catch (Throwable undeclared$) {
      // The constructor declares no exceptions, so rethrow$ lets the checked Throwable escape
      // unchanged.
      throw rethrow$(undeclared$);
    }
  }

  public String getId () {
    // This logs at debug level on every call, including each remote read of the Id attribute.
    log.debug("processor id: " + id);
    return id;
  }

  public void setProcessingState (String state) {
    this.state = state;
  }

  public String getProcessingState () {
    return state;
  }

  public void setProcessState (State state) {
    processState = state;
  }

  public State getProcessState () {
    return processState;
  }

  public void setCurrentJob (org.bradetia.process.Job job) {
    currentJob = job;
  }

  /**
   * Returns null until a job has been set, so remote reads of CurrentJobId show an idle processor.
   */
  public String getCurrentJobId () {
    return currentJob == null ? null : currentJob.getId();
  }

  public org.bradetia.process.Job getCurrentJob () {
    return currentJob;
  }

  @Override
  public String toString () {
    // The current job appears through its own toString, or as "null" when none has been set.
    return "<Processor id: " + id + ", state: " + state + ", current job: " +
        currentJob + ">";
  }

  @Override
  public void execute (org.bradetia.process.Job tjob) {
    // These interface methods are satisfied only so the class compiles as a Processor; any call
    // fails at run time.
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void addFrameworkEventListener (FrameworkEventListener lstnr) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void removeFrameworkEventListener (FrameworkEventListener lstnr) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void pause (org.bradetia.process.Job tjob) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void stop (org.bradetia.process.Job tjob) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public org.bradetia.process.Job createJob(JobRequest request) {
    throw new UnsupportedOperationException(TaskExecutionError.decodeText(""));
  }

  public Set<org.bradetia.process.Job> getCurrentJobs() {
    throw new UnsupportedOperationException(TaskExecutionError.decodeText(""));
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
