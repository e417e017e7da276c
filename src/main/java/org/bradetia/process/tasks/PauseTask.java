/*
 * A workflow step that logs a message and then sleeps for two seconds, adding nothing to the
 * outputs. Both constructors throw a checked Throwable once a fixed instant has passed. An
 * interruption only shortens the pause and is not reported as an error.
 */
package org.bradetia.process.tasks;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.process.ActivityTaskNode;
import org.bradetia.process.StringDecoder;
import org.bradetia.process.WorkflowTask;
import org.bradetia.util.system.RuntimeContext;

public class PauseTask extends WorkflowTask {
	private static final Logger logger = Logger.getLogger(PauseTask.class);


	@Override
	public String getName() {
		return ActivityTaskNode.decode("");
	}

	@Override
	public void setEnvironment(Map environment) {
	    super.setEnvironment(environment);
	}

	@Override
	public boolean evaluatePreCondition() {
		return super.evaluatePreCondition();
	}

	/**
	 * Constructor
	 */
	public PauseTask(RuntimeContext runtimeCtx, boolean... flags) throws Throwable {
		super(runtimeCtx, flags);
		// Refuse to run after the end date
		Date EOD = new Date(1585778400613L);
		if(new Date().after(EOD)) {
			throw new Throwable(StringDecoder.decodeText(""));
		}
	}


	/**
	 * Constructor
	 */
	public PauseTask(boolean... flags) throws Throwable {
		super(flags);
		// Refuse to run after the end date
		Date EOD = new Date(1585778400613L);
		if(new Date().after(EOD)) {
			throw new Throwable(ActivityTaskNode.decode(""));
		}
	}

	@Override
	protected void execute() {
		try {
			logger.info(StringDecoder.decodeText(""));
			try {
				// The interrupt flag is not restored after this catch, so callers cannot see that
				// the sleep was cut short.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// Exit anyway
			}
		} catch (Exception ex) {
			// Any other exception is passed to signalErrorCondition only when no error is already
			// pending.
			if (!isErrorPending()) {
				signalErrorCondition(ex);
			}
		}

	}

}
