/*
 * Background task that drives one workflow process to completion. execute reads the process name
 * and project from the task input, creates and starts a process instance, then repeatedly runs
 * every pending activity until the process completes or abort is called. pause and resume gate
 * that loop through a one-permit semaphore shared with execute, and progress events from the
 * running activity tasks are forwarded to this task's own listeners.
 */
package org.bradetia.process.tasks;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.bradetia.appfw.appbeans.AppGUI;
import org.bradetia.appfw.dialog.error.ErrorDialog;
import org.bradetia.binding.erm.Activity;
import org.bradetia.directory.schema.Project;
import org.bradetia.gui.SwingExecutor;
import org.bradetia.process.BackgroundTask;
import org.bradetia.process.ProcessStateMonitor;
import org.bradetia.process.WorkflowTask;
import org.bradetia.util.progress.ProgressEvent;
import org.bradetia.util.progress.ProgressListener;

/**
 * Executes a workflow process.
 *
 */
public class BackgroundProcessEngine extends BackgroundTask implements ProgressListener
{
    private static final Logger log = Logger.getLogger(BackgroundProcessEngine.class);

	/**
	 * One permit: held by pause for as long as the engine is paused, and only briefly taken by the
	 * loop on each pass.
	 */
	private final Semaphore runSemaphore = new Semaphore(1);
	private final AtomicBoolean paused = new AtomicBoolean(false);
	private final AtomicBoolean abortFlag = new AtomicBoolean(false);


	@Override
	public String getName()
	{
		return (String) getInput().get("process name");
	}

	protected void execute()
	{
		try
		{
			String name = (String)getInput().get("process name");
			Project project = (Project)getInput().get("project");
			log.debug("Executing process: " + name);

			ProcessStateMonitor psm = new ProcessStateMonitor(project,name);
			psm.createInstance(null,null);// will use defaults to identify process instance
			psm.startProcess();
			while(!psm.isCompleted() && !abortFlag.get())
			{
				// Acquire-then-release blocks here while pause holds the permit, so a pause takes
				// effect between passes, not in the middle of an activity.
				runSemaphore.acquire();
				runSemaphore.release();

				Set pending = psm.getPendingActivities();
				if(pending.isEmpty())
				{
					// No pending activities left means the process is finished; completing it ends
					// the loop through isCompleted.
					psm.completeProcess();
				}
				else
				{
					Iterator it = psm.getPendingActivities().iterator();
					while(it.hasNext())
					{
						Activity activity = (Activity)it.next();
                        log.debug("Executing task: " + activity.getCommonName());

						// This engine is passed in as progress listener; outputs ends up holding
						// the output of the last task run.
						WorkflowTask task = psm.executeActivityTask(activity,getInput(),this);
						outputs = task.getOutput();
						if(task.isErrorPending())
						{
							// The error is shown in a dialog on the Swing thread, waiting until
							// that call returns, then rethrown so the catch below signals it and
							// the process stops.
							SwingExecutor.executeSync(() -> ErrorDialog.showException(AppGUI.getInstance(), task.getPendingError(), false) );
							throw task.getPendingError();
						}
					}
				}

			}

            if (log.isDebugEnabled())
                log.debug("Process completed: " + name);
		}
		catch(Throwable t)
		{
            log.debug("Exception caught: " + t);
            signalErrorCondition(t);
		}
	}

	public synchronized void abort()
	{
		// Checked only at the top of each loop pass, so the activities of the current pass still
		// run first.
		abortFlag.set(true);
	}


	public synchronized void resume()
	{
		// Only a paused engine holds the permit; releasing it otherwise would add a second one.
		if (paused.compareAndSet(true, false))
		{
			runSemaphore.release();
		}
	}


	public synchronized void pause()
	{
		try
		{
			// Blocks until the loop has released its permit; paused is set only once the permit is
			// held.
			runSemaphore.acquire();
			paused.set(true);
		}
		catch(InterruptedException ie)
		{
			log.warn("semaphore acquisition interupted", ie);
		}
	}


	public synchronized boolean isPaused()
	{
		return paused.get();
	}

	public boolean isActive()
	{
		return !paused.get();
	}
	public String getTaskDescription()
	{
    	return (String)getInput().get("process name");
	}
	public String getTaskDetails()
	{
    	return "";
	}
	public int getProgressMeasure()
	{
		return 0;
	}


	public int getCompletionValue()
	{
		return 0;
	}

    public void updateProgress( ProgressEvent progressEvent )
    {
        if (log.isDebugEnabled())
            log.debug("Received progress update in BackgroundProcessEngine: " + progressEvent);
        fireProgressUpdate( progressEvent );
    }
}
