package org.bradetia.util.progress;

import java.util.EventListener;

/**
 * Receives the progress reported by a {@link ProgressSensor}.
 */
public interface ProgressListener extends EventListener
{
	/**
	 * Called on each progress report.
	 */
	void updateProgress(ProgressEvent event);
}
