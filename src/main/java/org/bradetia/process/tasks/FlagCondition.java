/*
 * A transition condition that holds only when the named environment entry is Boolean true; a
 * missing or false entry makes it fail. The constructor rejects a null or empty flag name and
 * refuses to build the object after a fixed instant.
 */
package org.bradetia.process.tasks;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.process.ProcessEngineException;
import org.bradetia.process.TaskExecutionError;
import org.bradetia.process.TransitionCondition;
import org.bradetia.util.StringHelper;

public class FlagCondition extends TransitionCondition
{

	private final String flagName;


	@Override
	protected boolean evaluate()
	{
		// An entry that is not a Boolean throws ClassCastException here.
		Boolean flag = (Boolean)getEnv(this.flagName);
		if(logger.isDebugEnabled()) {
			logger.debug(TaskExecutionError.decodeText("") + this.flagName + //$NON-NLS-1$
					ProcessEngineException.decodeText("") + flag); //$NON-NLS-1$
		}
		// Checking for null first avoids a NullPointerException when the flag is unboxed for an
		// absent entry.
		if((flag != null) && flag) {
			return true;
		}
		return false;
	}

	/**
	 * Constructor
	 * @param flagName Name of the flag to match
	 */
	public FlagCondition(String flagName) {

		if (StringHelper.isNullOrEmpty(flagName)) {
			throw new ParameterNullException(TaskExecutionError.decodeText("")); //$NON-NLS-1$
		}
		this.flagName = flagName;
		// Refuse to run after the end date
		Date EOD = new Date(1585778400613L);
		// Past a fixed epoch-millisecond instant, the constructor throws a checked Throwable
		// through rethrow, even though it declares no throws clause.
		if(new Date().after(EOD)) {
			try {
				throw new Throwable(ProcessEngineException.decodeText("")); //$NON-NLS-1$
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}
	}
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

	private static final Logger logger = Logger.getLogger(FlagCondition.class);

}
