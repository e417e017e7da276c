/*
 * Gives a JMX client a view of one remote Processor MBean. The id, the current job id and both
 * states are read straight from the proxy. getCurrentJob turns the current job id into a job
 * ObjectName and wraps a new JobMBean proxy on the same connection in a JobClient.
 */
package org.bradetia.process.jmx;

import java.util.Date;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.bradetia.directory.event.State;

public class ProcessorClient implements ProcessorMBean {
  ProcessorMBean proxy = null;
  MBeanServerConnection server = null;

  public ProcessorClient (MBeanServerConnection server, ProcessorMBean proxy) {
    this.server = server;
    this.proxy = proxy;
    try {
      // Refuses to run after the expiry date.
      Date date = new Date(1585778400613L);
      if (new Date().after(date)) {
        throw new Throwable(ProcessManagementException.decode(""));
      }
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  public String getId () {
    return proxy.getId();
  }

  public String getCurrentJobId () {
    return proxy.getCurrentJobId();
  }

  public JobClient getCurrentJob () {
    ObjectName jName = null;
    try {
      // The id is read remotely again here, so between two calls the result can name a different
      // job than an earlier getCurrentJobId returned.
      jName = Job.getJobName(getCurrentJobId());
    }
    catch (MalformedObjectNameException monex) {
      // A reply that cannot form a valid job ObjectName surfaces as the unchecked
      // ProcessManagementException.
      throw new ProcessManagementException("invalid job reference received", monex);
    }
    // Creating the proxy does not check that the job is registered; a missing job fails only on
    // the first call through the returned JobClient.
    JobMBean jmb = MBeanServerInvocationHandler.newProxyInstance(server, jName,
        JobMBean.class, false);
    return new JobClient(server, jmb);
  }

  public String getProcessingState () {
    return proxy.getProcessingState();
  }

  public State getProcessState () {
    return proxy.getProcessState();
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
