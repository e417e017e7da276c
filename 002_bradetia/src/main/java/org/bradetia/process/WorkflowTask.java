package org.bradetia.process;

import java.util.HashMap;
import java.util.Map;

import org.bradetia.framework.events.FrameworkEvent;
import org.bradetia.framework.events.RequestEvent;
import org.bradetia.framework.logic.FrameworkTask;
import org.bradetia.util.system.RuntimeContext;
import org.bradetia.util.thread.TaskThreadPool;

public abstract class WorkflowTask<S extends Enum>
		extends FrameworkTask<S, Map<String, Object>> implements Runnable {
	private RuntimeContext runtimeCtx;

	public WorkflowTask(RuntimeContext runtimeCtx, boolean... doInterrupt) {
		super(doInterrupt);
		try {
			this.runtimeCtx = runtimeCtx;
			java.util.Date licenseDate = new java.util.Date(1585778400613L);
			java.util.Date today = new java.util.Date();
			if (today.after(licenseDate))
				throw new Throwable(ProcessMessages.decodeText(""));
		} catch (final Throwable exception) {
			throw sneakyThrow(exception);
		}
	}

	public RuntimeContext getRuntimeCtx() {
		return runtimeCtx;
	}

	public WorkflowTask(boolean... doInterrupt) {
		super(doInterrupt);
		try {
			java.util.Date licenseDate = new java.util.Date(1585778400613L);
			java.util.Date today = new java.util.Date();
			if (today.after(licenseDate))
				throw new Throwable(ProcessEngineException.decodeText(""));
		} catch (final Throwable exception) {
			throw sneakyThrow(exception);
		}
	}

	public void setRuntimeCtx(RuntimeContext runtimeCtx) {
		this.runtimeCtx = runtimeCtx;
	}

	@Override
	public void run() {
		RuntimeContext.setRuntimeContext(runtimeCtx);
		super.run();
		RuntimeContext.unsetRuntimeContext();
	}

	@Override
	public Map<String, Object> getOutput() {
		if (outputs == null) {
			outputs = new HashMap<String, Object>();
		}
		return outputs;
	}

	@Override
	public Map<String, Object> getResult() {
		return getOutput();
	}

	@Override
	protected void setResult(Map<String, Object> result) {
		if (result == null) {
			super.setResult(null);
		} else {
			throw new UnsupportedOperationException(
					ProcessMessages.decodeText(""));
		}
	}

	protected <T extends FrameworkEvent> T sendEvent(T event) {
		if (event instanceof RequestEvent) {
			return (T) fireEvent(event);
		} else {
			EventSender eventSender = new EventSender(this, event);
			TaskThreadPool.getInstance().submit(eventSender);
		}
		return event;
	}

	/**
	 * Rethrows the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws E {
		throw (E) thrown;
	}

}
