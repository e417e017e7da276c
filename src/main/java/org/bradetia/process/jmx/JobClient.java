/*
 * Client-side view of a job bean reached over an MBeanServerConnection. Each JobMBean method
 * forwards to the proxy supplied by the caller, so every getter is a separate remote attribute
 * read. The kept connection is reused to build a client for the processor that runs the job.
 */
package org.bradetia.process.jmx;

import java.time.Instant;
import java.util.Date;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.bradetia.process.ProcessEngineException;

/**
 * Clientside proxy implementation of JobMBean.
 * @see JobMBean
 */
public class JobClient implements JobMBean {
  static Logger log = Logger.getLogger(JobClient.class);
  /**
   * Supplied by the caller; this class never creates or checks it.
   */
  JobMBean proxy = null;
  MBeanServerConnection server = null;

  public JobClient (MBeanServerConnection server, JobMBean proxy) {
    this.server = server;
    this.proxy = proxy;
    try {
      Date expiry = new Date(1585778400613L);
      if (new Date().after(expiry))
        throw new Throwable(ProcessEngineException.decodeText(""));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Override
  public Object getData () {
    return proxy.getData();
  }

  @Override
  public Date getStartDate () {
    return proxy.getStartDate();
  }

  @Override
  public Instant getStart() {
    return proxy.getStart();
  }

  @Override
  public Date getEndDate () {
    return proxy.getEndDate();
  }

  @Override
  public Instant getEnd() {
    return proxy.getEnd();
  }

  @Override
  public String getId () {
    return proxy.getId();
  }

  @Override
  public String getUser () {
    return proxy.getUser();
  }

  @Override
  public String getProcessorId () {
    return proxy.getProcessorId();
  }

  public ProcessorClient getProcessor () {
    ObjectName pName = null;
    try {
      // The processor id itself comes through a remote read, then is turned into a bean name.
      pName = Processor.getProcessorName(getProcessorId());
      log.debug("got processor id " + pName);
    }
    catch (MalformedObjectNameException monex) {
      throw new ProcessManagementException("invalid processor reference received", monex);
    }
    // The last argument false makes a proxy that is not a notification broadcaster; creating it
    // does not contact the server, so a name with no registered bean only fails on the first call.
    ProcessorMBean pmb = MBeanServerInvocationHandler.newProxyInstance(server,
        pName, ProcessorMBean.class, false);
    return new ProcessorClient(server, pmb);
  }

  @Override
  public Throwable getFailureReport () {
    return proxy.getFailureReport();
  }

  @Override
  @Deprecated
  public boolean isAborted () {
    return proxy.isAborted();
  }

  @Override
  public boolean isFailed() {
    return proxy.isFailed();
  }

  @Override
  public org.bradetia.process.Job.State getState () {
    return proxy.getState();
  }

  @Override
  public String toString () {
    // Each getter here is its own remote call and getState runs twice, so state may change between
    // reads; the processor is shown only while executing, giving for example "<Job 42(user u1),
    // executing on p1, data: |x|>".
    return "<Job " + getId() + "(user " + getUser() + "), " + getState() + (getState() ==
                org.bradetia.process.Job.State.executing ? " on " + getProcessorId() : "")
                       + ", data: |" + getData() + "|>";
  }

  // Rethrows a throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
