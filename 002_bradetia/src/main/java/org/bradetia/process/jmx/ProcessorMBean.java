package org.bradetia.process.jmx;

import org.bradetia.directory.event.State;

public interface ProcessorMBean {
    String getProcessingState();
    String getId();
    String getCurrentJobId();
    State getProcessState();
}
