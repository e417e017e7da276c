package org.bradetia.process;

import org.bradetia.directory.event.State;
import org.bradetia.framework.logic.FrameworkEventListener;

/**
 * Contract for a component that runs jobs of type T and reports its progress to framework event
 * listeners.
 */
public interface Processor<T extends Job> {
	
	String getId();
	
	void setProcessingState(String processingState);
	
	String getProcessingState();

	void setProcessState(State state);

	State getProcessState();

	void setCurrentJob(T job);

	String getCurrentJobId();

	void execute(T job);

	void pause(T job);

	void stop(T job);
	
	T getCurrentJob();
	
	void addFrameworkEventListener(FrameworkEventListener l);
	
	void removeFrameworkEventListener(FrameworkEventListener l);

}
