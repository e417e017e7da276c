package org.bradetia.process.jmx;

import java.util.Date;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Clientside proxy implementation of JobMBean.
 * @see JobMBean
 */
public class JobClient implements JobMBean {
  static Logger log = Logger.getLogger(JobClient.class);
  /**
   * Calls go through the proxy as remote attribute reads. Each getter is a round trip to the
   * server and can fail with an unchecked exception if the bean is gone.
   */
  JobMBean proxy = null;
  MBeanServerConnection server = null;

  public JobClient (MBeanServerConnection server, JobMBean proxy) {
    this.server = server;
    this.proxy = proxy;
  }

  public Object getData () {
    return proxy.getData();
  }

  public Date getStartDate () {
    return proxy.getStartDate();
  }

  public Date getEndDate () {
    return proxy.getEndDate();
  }

  public String getId () {
    return proxy.getId();
  }

  public String getUser () {
    return proxy.getUser();
  }

  public String getProcessorId () {
    return proxy.getProcessorId();
  }

  /**
   * Builds a new proxy from the processor id rather than asking the server for a reference. The
   * proxy is only usable if a Processor bean with that id is registered.
   */
  public ProcessorClient getProcessor () {
    ObjectName pName = null;
    try {
      pName = Processor.getProcessorName(getProcessorId());
      log.debug("got processor id " + pName);
    }
    catch (MalformedObjectNameException monex) {
      throw new ProcessManagementException("invalid processor reference received", monex);
    }
    ProcessorMBean pmb = MBeanServerInvocationHandler.newProxyInstance(server,
        pName, ProcessorMBean.class, false);
    ProcessorClient pClient = new ProcessorClient(server, pmb);
    return pClient;
  }

  public Throwable getFailureReport () {
    return proxy.getFailureReport();
  }

  public boolean isAborted () {
    return proxy.isAborted();
  }

  public org.bradetia.process.Job.State getState () {
    return proxy.getState();
  }

  /**
   * Reads the state twice, so the " on <processor>" part can disagree with the printed state if it
   * changes between the reads. Every getter here is a remote call.
   */
  public String toString () {
    return "<Job " + getId() + "(user " + getUser() + "), " + getState() + (getState() ==
                org.bradetia.process.Job.State.executing ? " on " + getProcessorId() : "")
                       + ", data: |" + getData() + "|>";
  }
}
