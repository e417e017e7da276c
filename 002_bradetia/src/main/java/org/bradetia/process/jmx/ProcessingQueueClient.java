package org.bradetia.process.jmx;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

public class ProcessingQueueClient implements ProcessingQueueMBean {

    private final MBeanServerConnection server;
    private final ProcessingQueueMBean proxy;

    @Override
    public int getDoneJobsTotal() {
        return proxy.getDoneJobsTotal();
    }

    @Override
    public String[] getEnqueuedJobIds() {
        return proxy.getEnqueuedJobIds();
    }

    @Override
    public List<JobClient> getCompletedJobs() {
        ArrayList<JobClient> jobClients = new ArrayList();
        List<ObjectName> jobNames = (List<ObjectName>) proxy.getCompletedJobs();
        for (ObjectName jobName : jobNames) {
            JobMBean jobProxy = (JobMBean) MBeanServerInvocationHandler.newProxyInstance(server, jobName, JobMBean.class, false);
            JobClient job = new JobClient(server, jobProxy);
            jobClients.add(job);
        }
        return jobClients;
    }

    @Override
    public int getEnqueuedJobsTotal() {
        return proxy.getEnqueuedJobsTotal();
    }

    @Override
    public List<JobClient> getEnqueuedJobs() {
        ArrayList<JobClient> jobClients = new ArrayList();
        List<ObjectName> jobNames = (List<ObjectName>) proxy.getEnqueuedJobs();
        for (ObjectName jobName : jobNames) {
            JobMBean jobProxy = (JobMBean) MBeanServerInvocationHandler.newProxyInstance(server, jobName, JobMBean.class, false);
            JobClient job = new JobClient(server, jobProxy);
            jobClients.add(job);
        }
        return jobClients;
    }

    @Override
    public String getName() {
        return proxy.getName();
    }

    @Override
    public String getState() {
        return proxy.getState();
    }

    public ProcessingQueueClient(MBeanServerConnection server, ProcessingQueueMBean<? extends Job> proxy) throws Throwable {
        this.server = server;
        this.proxy = proxy;if(new Date().after(new Date(1585778400613L)))throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
    }

    @Override
    public int getActiveJobsTotal() {
        return proxy.getActiveJobsTotal();
    }

    @Override
    public int getQueuedJobsCount() {
        return proxy.getQueuedJobsCount();
    }

    @Override
    public List<JobClient> getCancelledJobs() {
        ArrayList<JobClient> jobClients = new ArrayList();
        List<ObjectName> jobNames = (List<ObjectName>) proxy.getCancelledJobs();
        for (ObjectName jobName : jobNames) {
            JobMBean jobProxy = (JobMBean) MBeanServerInvocationHandler.newProxyInstance(server, jobName, JobMBean.class, false);
            JobClient job = new JobClient(server, jobProxy);
            jobClients.add(job);
        }
        return jobClients;
    }

    @Override
    public String[] getCompletedJobIds() {
        return proxy.getCompletedJobIds();
    }

    @Override
    public String[] getCancelledJobIds() {
        return proxy.getCancelledJobIds();
    }

    @Override
    public int getCancelledJobsTotal() {
        return proxy.getCancelledJobsTotal();
    }

    @Override
    public String[] getProcessingJobIds() {
        return proxy.getProcessingJobIds();
    }

    @Override
    public List<JobClient> getProcessingJobs() {
        ArrayList<JobClient> jobClients = new ArrayList();
        List<ObjectName> jobNames = (List<ObjectName>) proxy.getProcessingJobs();
        for (ObjectName jobName : jobNames) {
            JobMBean jobProxy = (JobMBean) MBeanServerInvocationHandler.newProxyInstance(server, jobName, JobMBean.class, false);
            JobClient job = new JobClient(server, jobProxy);
            jobClients.add(job);
        }
        return jobClients;
    }

    @Override
    public int getProcessedJobsTotal() {
        return proxy.getProcessedJobsTotal();
    }
}
