/*
 * Polls the file system until a configured path exists, then puts the File into the task outputs.
 * setEnvironment reads the path, the poll interval (default 1000 ms) and the timeout (default 0,
 * meaning no limit). execute sleeps between checks. A timeout or an interruption is passed to
 * signalErrorCondition unless an error is already pending.
 */
package org.bradetia.process.tasks;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.bradetia.process.ActivityTaskNode;
import org.bradetia.process.ProcessEngineException;
import org.bradetia.process.WorkflowTask;
import org.bradetia.util.system.RuntimeContext;

public class FileWaitTask extends WorkflowTask {
	private Long pollIntervalMillis;
	private Long timeoutMillis;
	private String filePath = null;

	@Override
	public boolean evaluatePreCondition() {
		if(filePath == null) {
			signalErrorCondition(new IllegalStateException(ProcessEngineException.decodeText("")));
			return false;
		}
		return super.evaluatePreCondition();
	}

	/**
	 * Constructor
	 */
	public FileWaitTask(RuntimeContext runtimeCtx, boolean... flags) throws Throwable {
		super(runtimeCtx, flags);
		// Default values for attributes
		timeoutMillis = 0L;
		pollIntervalMillis = 1000L;
		// Refuse to run after the end date
		Date EOD = new Date(1585778400613L);
		if(new Date().after(EOD)) {
			// This constructor throws the Throwable directly, which its throws clause declares.
			throw new Throwable(ActivityTaskNode.decode(""));
		}
	}

	@Override
	public String getName() {
		return ProcessEngineException.decodeText("");
	}





	/**
	 * Constructor
	 */
	public FileWaitTask(boolean... flags) throws Throwable {
		super(flags);
		// Default values for attributes
		timeoutMillis = 0L;
		pollIntervalMillis = 1000L;
		// Refuse to run after the end date
		Date EOD = new Date(1585778400613L);
		if(new Date().after(EOD)) {
			throw new Throwable(ActivityTaskNode.decode(""));
		}
	}

	@Override
	public void setEnvironment(Map environment) {
		super.setEnvironment(environment);
		this.filePath = (String) getEnv(ProcessEngineException.decodeText(""));
		String pollIntervalValue;
		if ((pollIntervalValue = (String)getEnv(ActivityTaskNode.decode(""))) != null) {
		 	this.pollIntervalMillis = Long.parseLong(pollIntervalValue);
		}
		String timeoutValue;
		if ((timeoutValue = (String)getEnv(ProcessEngineException.decodeText(""))) != null) {
		 	this.timeoutMillis = Long.parseLong(timeoutValue);
		}
	}

	@Override
	protected void execute() {
		try {
			File file = new File(filePath);
			long timeout;
			long limitWaitTime;
			long startWaitTime;

			// A timeout of zero waits without limit
			if ((timeout = timeoutMillis) == 0) {


				limitWaitTime = startWaitTime = Long.MAX_VALUE;
			} else {
				startWaitTime = System.currentTimeMillis();


				limitWaitTime = startWaitTime + timeout;
			}
			// If the limit has already passed, the file is never checked and the timeout is raised
			// at once.
			while (limitWaitTime > System.currentTimeMillis()) {

				if (file.exists()) {
					this.outputs.put(ActivityTaskNode.decode(""), file);
					return;
				} else {
					try {
						Thread.sleep(pollIntervalMillis);
						startWaitTime = limitWaitTime;
					} catch (InterruptedException e) {
						// The interrupt flag is restored before rethrowing, so code further up can
						// still see the interruption.
						Thread.currentThread().interrupt();
						throw e;
					}
				}

			}
			throw new TimeoutException();
		} catch (Exception ex) {
			// The TimeoutException and any other failure are reported here instead of leaving
			// execute.
			if (!this.isErrorPending())
				signalErrorCondition(ex);
		}
	}


}
