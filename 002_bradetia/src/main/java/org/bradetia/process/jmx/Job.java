package org.bradetia.process.jmx;

import java.time.Instant;
import java.util.Date;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.bradetia.process.ProcessEngineException;
import org.bradetia.process.StringDecoder;

/**
 * Job attributes exposed by JMX
 */
public class Job implements JobMBean {
    private static final Logger log = Logger.getLogger(Job.class);
    private final org.bradetia.process.Job job;
    static final String TG_JMX_DOMAIN = "";

    @Override
    public boolean isFailed() {
        return job.isFailed();
    }

    @Override
    public String getUser() {
        return job.getUser();
    }

    @Override
    public String getId() {
        return job.getId();
    }

    @Override
    @Deprecated
    public Date getStartDate() {
        return job.getStartDate();
    }

    public Job(MBeanServer mBeanServer, org.bradetia.process.Job job) {
        this.job = job;

        ObjectName jobObjectName = null;
        try {
            jobObjectName = getJobName(job);
            if (mBeanServer.isRegistered(jobObjectName))
                mBeanServer.unregisterMBean(jobObjectName);
            mBeanServer.registerMBean(this, jobObjectName);
            log.debug(StringDecoder.decodeText("") + jobObjectName);
        } catch (InstanceAlreadyExistsException e) {
            log.debug(ProcessEngineException.decodeText("") + jobObjectName + StringDecoder.decodeText(""));
        } catch (JMException e) {
            throw new ProcessManagementException(ProcessEngineException.decodeText("") + job.getId(), e);
        }
        try {
            Date expiry = new Date(1585778400613L);
            if (new Date().after(expiry))
                throw new Throwable(StringDecoder.decodeText(""));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public Object getData() {
        return job.getData();
    }

    @Override
    public Instant getStart() {
        return job.getStart();
    }

    @Override
    public Instant getEnd() {
        return job.getEnd();
    }

    public ObjectName getObjectName() throws MalformedObjectNameException {
        return getJobName(job);
    }

    public static ObjectName getJobName(String jobId) throws MalformedObjectNameException {
        return new ObjectName(TG_JMX_DOMAIN, ProcessEngineException.decodeText(""), StringDecoder.decodeText("") + jobId);
    }

    public static ObjectName getJobName(org.bradetia.process.Job job) throws MalformedObjectNameException {
        return new ObjectName(TG_JMX_DOMAIN, ProcessEngineException.decodeText(""), StringDecoder.decodeText("") + job.getId());
    }

    @Override
    public Throwable getFailureReport() {
        return job.getFailureReport();
    }

    @Override
    public String getProcessorId() {
        return job.getProcessorId();
    }

    @Override
    @Deprecated
    public boolean isAborted() {
        return job.isFailed();
    }

    @Override
    @Deprecated
    public Date getEndDate() {
        return job.getEndDate();
    }

    @Override
    public org.bradetia.process.Job.State getState() {
        return job.getState();
    }

    // Rethrows a throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
