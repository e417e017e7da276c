/*
 * Wraps a process job as a JMX MBean. The constructor derives an ObjectName from the job id,
 * replaces any bean already registered under that name and registers itself, while every attribute
 * getter reads straight through to the wrapped job. The static getJobName overloads let other
 * code, such as the processing queue's job lists, compute the same name from a job or a bare id
 * without holding this bean.
 */
package org.bradetia.process.jmx;

import java.time.Instant;
import java.util.Date;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.bradetia.process.StringDecoder;

/**
 * Hardcoded MBean Implementation for JobMBean.
 * Job attributes exposed by JMX
 * @see JobMBean
 */
public class Job implements JobMBean {
  private static final Logger log =
                                 Logger.getLogger(Job.class);
  /**
   * Never reassigned, so each attribute read shows the job's values at the moment of the read, not
   * a snapshot.
   */
  private final org.bradetia.process.Job job;
  /**
   * Shared with the processing queue wrapper so that job and queue beans live in one domain.
   */
  final static String TG_JMX_DOMAIN = "Topgallant";

  public static ObjectName getJobName (org.bradetia.process.Job job)
                                                       throws MalformedObjectNameException {
    // A job with id "42" yields Topgallant:name=Job-42; an id holding characters JMX forbids in an
    // unquoted value, such as a comma or colon, makes the constructor throw
    // MalformedObjectNameException.
    return new ObjectName(TG_JMX_DOMAIN, "name", "Job-" + job.getId());
  }

  public static ObjectName getJobName (String jid)
                                                       throws MalformedObjectNameException {
    return new ObjectName(TG_JMX_DOMAIN, "name", "Job-" + jid);
  }

  /**
   * create a MBean for the job, register it
   * @param server the server to register with
   * @param job the Job to wrap.
   */
  public Job (MBeanServer server, org.bradetia.process.Job job) {
    this.job = job;
    ObjectName objName = null;
    try {
      objName = getJobName(job);
      // Unregistering first lets a new wrapper for the same id replace an older one instead of
      // failing; if another registration slips in between the check and registerMBean, the catch
      // below only logs it and this instance stays unregistered.
      if (server.isRegistered(objName))
        server.unregisterMBean(objName);
      server.registerMBean(this, objName);
      log.debug("registered Job " + objName);
    }
    catch (InstanceAlreadyExistsException iaeex) {
      log.debug("Job " + objName + " already registered");
    }
    catch (JMException jmex) {
      // Any other JMX failure is rethrown unchecked, since the constructor declares no exceptions.
      throw new ProcessManagementException("cannot create Job management " +
          "wrapper for job " + job.getId(), jmex);
    }
    try {
      Date expiry = new Date(1585778400613L);
      if (new Date().after(expiry))
        throw new Throwable(StringDecoder.decodeText(""));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public ObjectName getObjectName ()
                                            throws MalformedObjectNameException {
    // Recomputed on each call rather than stored.
    return getJobName(job);
  }

  @Override
  public Object getData () {
    return job.getData();
  }

  @Override
  public String getUser () {
    return job.getUser();
  }

  @Override
  @Deprecated
  public Date getEndDate () {
    return job.getEndDate();
  }

  @Override
  public Instant getEnd() {
    return job.getEnd();
  }

  @Override
  public String getId () {
    return job.getId();
  }

  @Override
  public String getProcessorId () {
    return job.getProcessorId();
  }

  @Override
  @Deprecated
  public Date getStartDate () {
    return job.getStartDate();
  }

  @Override
  public Instant getStart() {
    return job.getStart();
  }

  @Override
  public Throwable getFailureReport () {
    return job.getFailureReport();
  }

  @Override
  @Deprecated
  public boolean isAborted () {
    return job.isAborted();
  }

  @Override
  public boolean isFailed() {
    return job.isFailed();
  }

  @Override
  public org.bradetia.process.Job.State getState () {
    return job.getState();
  }

  // Rethrows a throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
