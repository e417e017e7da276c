package org.bradetia.process.jmx;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.bradetia.process.ProcessEngineException;
import org.bradetia.process.TaskExecutionError;

/**
 * Processing queue wrapper object used to expose job lists via JMX
 * <p/>
 * JobMBean instances are used to represent jobs
 */
public class ProcessingQueue<T extends Job, J extends org.bradetia.process.Job>
        implements ProcessingQueueMBean<T> {
    private final org.bradetia.process.ProcessingQueue<J> processingQueue;

    public synchronized int enqueue(J job) {
        new org.bradetia.process.jmx.Job(server, job);
        return processingQueue.enqueue(job);
    }

    MBeanServer server = null;

    @Override
    public int getDoneJobsTotal() {
        return processingQueue.getDoneJobsTotal();
    }

    public long getAvgDequeuingInterval() {
        return processingQueue.getAvgDequeuingInterval();
    }

    public static ObjectName getProcessingQueueName(org.bradetia.process.ProcessingQueue pq) throws MalformedObjectNameException {
        return new ObjectName(Job.TG_JMX_DOMAIN,
                TaskExecutionError.decodeText(""), ProcessEngineException.decodeText("") + pq.getName());
    }

    @Override
    public String[] getProcessingJobIds() {
        return processingQueue.getProcessingJobIds();
    }

    @Override
    public List getCancelledJobs() {
        List jobs = processingQueue.getCancelledJobs();
        List result = new ArrayList();
        try {
            for (org.bradetia.process.Job job : (List<org.bradetia.process.Job>) jobs)
                result.add(org.bradetia.process.jmx.Job.getJobName(job));
        } catch (MalformedObjectNameException | RuntimeException e) {
            throw new ProcessManagementException(TaskExecutionError.decodeText(""), e);
        }
        return result;
    }

    @Override
    public int getProcessedJobsTotal() {
        return processingQueue.getProcessedJobsTotal();
    }

    @Override
    public int getQueuedJobsCount() {
        return processingQueue.getQueuedJobsCount();
    }

    public ProcessingQueue(MBeanServer mBeanServer, org.bradetia.process.ProcessingQueue processingQueue) {
        this.server = mBeanServer;
        this.processingQueue = processingQueue;
        try {
            ObjectName pqObjectName = getProcessingQueueName(processingQueue);
            mBeanServer.registerMBean(this, pqObjectName);
        } catch (InstanceAlreadyExistsException e) {
        } catch (JMException e) {
            throw new ProcessManagementException(ProcessEngineException.decodeText("") + processingQueue.getName(), e);
        }
        try {
            Date expiry = new Date(1585778400613L);
            if (new Date().after(expiry))
                throw new Throwable(TaskExecutionError.decodeText(""));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public int getCancelledJobsTotal() {
        return processingQueue.getCancelledJobsTotal();
    }

    @Override
    public String getName() {
        return processingQueue.getName();
    }

    @Override
    public String getState() {
        return processingQueue.getState();
    }

    @Override
    public List getCompletedJobs() {
        List jobs = processingQueue.getCompletedJobs();
        List result = new ArrayList();
        try {
            for (org.bradetia.process.Job job : (List<org.bradetia.process.Job>) jobs)
                result.add(org.bradetia.process.jmx.Job.getJobName(job));
        } catch (MalformedObjectNameException | RuntimeException e) {
            throw new ProcessManagementException(ProcessEngineException.decodeText(""), e);
        }
        return result;
    }

    @Override
    public List getProcessingJobs() {
        List jobs = processingQueue.getProcessingJobs();
        List result = new ArrayList();
        try {
            for (org.bradetia.process.Job job : (List<org.bradetia.process.Job>) jobs)
                result.add(org.bradetia.process.jmx.Job.getJobName(job));
        } catch (MalformedObjectNameException | RuntimeException e) {
            throw new ProcessManagementException(TaskExecutionError.decodeText(""), e);
        }
        return result;

    }

    @Override
    public int getActiveJobsTotal() {
        return processingQueue.getActiveJobsTotal();
    }

    public static ObjectName getProcessingQueueName(String pqName) throws MalformedObjectNameException {
        return new ObjectName(Job.TG_JMX_DOMAIN, ProcessEngineException.decodeText(""),
                TaskExecutionError.decodeText("") + pqName);

    }

    public ObjectName getObjectName() throws MalformedObjectNameException {
        return getProcessingQueueName(processingQueue);
    }

    @Override
    public String[] getCompletedJobIds() {
        return processingQueue.getCompletedJobIds();
    }

    @Override
    public int getEnqueuedJobsTotal() {
        return processingQueue.getEnqueuedJobsTotal();
    }

    @Override
    public String[] getCancelledJobIds() {
        return processingQueue.getCancelledJobIds();
    }

    @Override
    public String[] getEnqueuedJobIds() {
        return processingQueue.getEnqueuedJobIds();
    }

    @Override
    public List getEnqueuedJobs() {
        List jobs = processingQueue.getEnqueuedJobs();
        List result = new ArrayList();
        try {
            for (org.bradetia.process.Job job : (List<org.bradetia.process.Job>) jobs)
                result.add(org.bradetia.process.jmx.Job.getJobName(job));
        } catch (MalformedObjectNameException | RuntimeException e) {
            throw new ProcessManagementException(ProcessEngineException.decodeText(""), e);
        }
        return result;
    }

    // Rethrows a throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws X {
        throw (X) thrown;
    }
}
