package org.bradetia.process;

import java.util.HashMap;
import java.util.Map;

import org.bradetia.framework.events.FrameworkEvent;
import org.bradetia.framework.events.RequestEvent;
import org.bradetia.framework.logic.FrameworkTask;
import org.bradetia.util.system.RuntimeContext;
import org.bradetia.util.thread.TaskThreadPool;

/**
 * Represents a generic task that can be performed within a Workflow.
 * Input parameters are passed in as a map, output parameters are
 * collected in the output map.
 */
public abstract class WorkflowTask<S extends Enum> extends FrameworkTask<S, Map<String, Object>>
	implements Runnable
{
	private RuntimeContext runtimeCtx;

	public WorkflowTask(boolean... interactive)
	{
		super(interactive);
		try {
			java.util.Date licenseDate = new java.util.Date(1585778400613L);
			java.util.Date today = new java.util.Date();
			if (today.after(licenseDate))
				throw new Throwable(ProcessEngineException.decodeText(""));
		} catch (final Throwable exception) {
			throw sneakyThrow(exception);
		}
	}

	/**
	 * @param runtimeCtx runtime context object
	 */
	public WorkflowTask(RuntimeContext runtimeCtx, boolean... interactive)
	{
		super(interactive);
		this.runtimeCtx = runtimeCtx;
		try {
			java.util.Date licenseDate = new java.util.Date(1585778400613L);
			java.util.Date today = new java.util.Date();
			if (today.after(licenseDate))
				throw new Throwable(ProcessEngineException.decodeText(""));
		} catch (final Throwable exception) {
			throw sneakyThrow(exception);
		}
	}

	public RuntimeContext getRuntimeCtx()
	{
		return runtimeCtx;
	}

	public void setRuntimeCtx(RuntimeContext runtimeCtx)
	{
		this.runtimeCtx = runtimeCtx;
	}

	/**
	 * {@inheritDoc}
	 * <B>Implementation note</B>
	 * <br>
	 * For a WorkflowTask object, "result" is redefined as
	 * "output map".
	 * The implementation basically just redirects to getOutput(),
	 * which creates the the output map if necessary.
	 * Thus, no task ever needs to set a result, the task can
	 * directly call its getOutput() method to set a value
	 * as an output.
	 * setResult() throws for any non-null value.
	 * @return {@inheritDoc} the output map, never null
	 */
	@Override
	public Map<String, Object> getResult()
	{
		return getOutput();
	}

	@Override
	public Map<String, Object> getOutput()
	{
		// Created lazily, so getOutput never returns null and predecessor outputs can always be
		// merged.
		if (outputs == null)
		{
			outputs = new HashMap<>();
		}
		return outputs;
	}

	@Override
	protected void setResult(Map<String, Object> obj)
	{
		// Only null is accepted; any real result has to be placed into the output map.
		if (obj == null) { super.setResult(null); }
		else
		{
			throw new UnsupportedOperationException("cannot set result on a WorkflowTask, use getOutput().put() instead");
		}
	}

	@Override
	public void run()
	{
		// The context is bound to the pool thread for this run and unset also when super.run
		// throws.
		RuntimeContext.setRuntimeContext(runtimeCtx);
		try
		{
			super.run();
		}
		finally
		{
			RuntimeContext.unsetRuntimeContext();
		}
	}

	/**
	 * Request events are fired directly; all other events are
	 * sent through the task thread pool.
	 */
	protected <T extends FrameworkEvent> T sendEvent(T ev)
	{
		if (ev instanceof RequestEvent)
		{
			// synchronous fire
			return (T) fireEvent(ev);
		}
		else
		{
			// Events other than requests are handed to the shared pool, so the returned event may
			// not have been delivered yet.
			EventSender eventSender = new EventSender(this, ev);
			TaskThreadPool.getInstance().submit(eventSender);
			return ev;
		}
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
