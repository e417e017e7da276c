/*
 * Workflow task that does no work: execute only logs and waits two seconds, and the other members
 * defer to WorkflowTask.
 */
package org.bradetia.process.tasks;

import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.process.WorkflowTask;
import org.bradetia.util.system.RuntimeContext;

public class EmptyWorkflowTask extends WorkflowTask
{
	private static final Logger log = Logger.getLogger(EmptyWorkflowTask.class);


	/**
	 * Creates a new instance of EmptyWorkflowTask
	 */
	public EmptyWorkflowTask(boolean... interactive)
	{
		super(interactive);
	}

	public EmptyWorkflowTask(RuntimeContext runtimeCtx, boolean... interactive)
	{
		super(runtimeCtx,interactive);
	}


    public String getName()
	{
		return "EmptyWorkflowTask";
	}

	public boolean evaluatePreCondition()
	{
		return super.evaluatePreCondition();
	}


	public void setEnvironment(Map envMap)
	{
		super.setEnvironment(envMap);
	}


	protected void execute()
	{
		try
		{
		    log.info("running empty workflow task ... will wait for 2 secs.");
			// An interrupt just ends the wait early; the task still completes without an error.
			try { Thread.sleep(2000); } catch(InterruptedException ex) {
			    // interupt wait
			}
		}
		catch(Exception ex)
		{
			// Signals only if no error is already pending, so an earlier error is not replaced.
			if(!isErrorPending()) { signalErrorCondition(ex); }
		}
	}

}
