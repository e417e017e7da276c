package org.bradetia.util.progress;

/**
 * Something that reports its progress to {@link ProgressListener}s.
 */
public interface ProgressSensor
{
	/**
	 * Adds a listener to receive the progress reports.
	 */
	void addProgressListener(ProgressListener listener);
}
