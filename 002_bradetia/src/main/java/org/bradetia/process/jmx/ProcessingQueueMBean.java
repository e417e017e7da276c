package org.bradetia.process.jmx;

import java.util.List;

public interface ProcessingQueueMBean<T extends Job> {
    List<T> getCompletedJobs();
    String[] getEnqueuedJobIds();
    List<T> getCancelledJobs();
    String[] getProcessingJobIds();
    int getEnqueuedJobsTotal();
    String getState();
    int getQueuedJobsCount();
    int getCancelledJobsTotal();
    int getProcessedJobsTotal();
    String getName();
    int getActiveJobsTotal();
    List<T> getEnqueuedJobs();
    String[] getCompletedJobIds();
    String[] getCancelledJobIds();
    List<T> getProcessingJobs();
    int getDoneJobsTotal();
}
