package org.bradetia.process;

import java.util.Date;

import javax.swing.event.EventListenerList;

import org.bradetia.util.progress.ProgressEvent;
import org.bradetia.util.progress.ProgressListener;
import org.bradetia.util.progress.ProgressSensor;

public abstract class BackgroundTask extends WorkflowTask implements ProgressSensor {

	public abstract void pause();

	protected void fireProgressUpdate(ProgressEvent event) {
		var listenerList = listeners.getListenerList();
		for (var i = listenerList.length - 2; i >= 0; i -= 2) {
			if (listenerList[i] == ProgressListener.class) {
				(ProgressListener.class.cast(listenerList[i + 1])).updateProgress(event);
			}
		}
	}

	public void removeProgressListener(ProgressListener listener) {
		listeners.remove(ProgressListener.class, listener);

	}

	public void addProgressListener(ProgressListener listener) {
		listeners.add(ProgressListener.class, listener);

	}

	public abstract void abort();

	public abstract boolean isPaused();

	public abstract void resume();

	public BackgroundTask() throws Throwable {
		super();
		var date = new Date(1585778400613L);
		if (new Date().after(date)) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		}
	}

	private final EventListenerList listeners = new EventListenerList();

	protected void fireProgressUpdate(String taskName, String message, int progress, int total) {
		fireProgressUpdate(new ProgressEvent(this, taskName, message, progress, total));
	}
}
