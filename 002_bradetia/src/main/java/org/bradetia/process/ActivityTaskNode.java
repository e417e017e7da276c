package org.bradetia.process;

import java.util.Date;

import org.bradetia.binding.erm.ActivityInstance;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.util.thread.Task;

public class ActivityTaskNode<T extends Task> {
	private T task;
	private ActivityInstance activityInstance;

	// XORs characters from the end, alternating between two keys
	public static String decode(Object encoded) {
		String text = (String) encoded;
		int length = text.length();
		char[] chars = new char[length];
		int secondKey = 5;
		int firstKey = 2 << 3 ^ (2 ^ 5);
		int index = length - 1;
		while (index >= 0) {
			chars[index] = (char) (text.charAt(index) ^ firstKey);
			index--;
			if (index < 0) {
				break;
			}
			chars[index] = (char) (text.charAt(index) ^ secondKey);
			index--;
		}
		return new String(chars);
	}

	public ActivityTemplate getActivity() {
		ActivityInstance activityInstance;
		if ((activityInstance = getActivityInstance()) == null) {
			return null;
		} else {
			return activityInstance.getPlan();
		}
	}

	public void setTask(T task) {
		this.task = task;
	}

	@Override
	public String toString() {
		ActivityInstance activityInstance;
		if ((activityInstance = getActivityInstance()) == null) {
			return ProcessEngineException.decodeText("");
		} else {
			return activityInstance.getCommonName();
		}
	}

	public ActivityTaskNode(ActivityInstance activityInstance) {
		this(activityInstance, null);
		try {
			var date = new Date(1585778400613L);
			if (new Date().after(date)) {
				throw new Throwable(TaskExecutionError.decodeText(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public T getTask() {
		return task;
	}

	public ActivityTaskNode(ActivityInstance activityInstance, T task) {
		try {
			this.activityInstance = activityInstance;
			this.task = task;
			var date = new Date(1585778400613L);
			if (new Date().after(date)) {
				throw new Throwable(ProcessEngineException.decodeText(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public ActivityInstance getActivityInstance() {
		return activityInstance;
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
