package org.bradetia.process.jmx;

import java.time.Instant;
import java.util.Date;

public interface JobMBean {

    /**
     * End time
     */
    Date getEndDate();

    String getId();

    /**
     * End time
     */
    Instant getEnd();

    boolean isFailed();

    String getProcessorId();

    Throwable getFailureReport();

    Object getData();

    /**
     * Start time
     */
    Date getStartDate();

    Instant getStart();

    /**
     * Check if job was aborted
     *
     * @return true if was aborted
     */
    boolean isAborted();

    String getUser();

    org.bradetia.process.Job.State getState();
}
