/*
 * The inverse of a flag condition: it holds unless the named environment entry is Boolean true, so
 * a missing entry counts as true. The constructor rejects a null or empty flag name and refuses to
 * build the object after a fixed instant.
 */
package org.bradetia.process.tasks;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.process.StringDecoder;
import org.bradetia.process.TaskExecutionError;
import org.bradetia.process.TransitionCondition;
import org.bradetia.util.StringHelper;

public class NegatedFlagCondition extends TransitionCondition {

	private final String flagName;


	@Override
	protected boolean evaluate() {
		// An entry that is not a Boolean throws ClassCastException.
		Boolean flag = (Boolean)getEnv(this.flagName);
		if(logger.isDebugEnabled()) {
			logger.debug(StringDecoder.decodeText("") + this.flagName + TaskExecutionError.decodeText("") + flag);
		}
		// Only an explicit true blocks the transition; null and false both let it pass.
		if((flag != null) && flag) {
			return false;
		}
		return true;
	}

	/**
	 * Constructor
	 * @param flagName Name of the flag to negate
	 */
	public NegatedFlagCondition(String flagName) {

		if (StringHelper.isNullOrEmpty(flagName)) {
			throw new ParameterNullException(StringDecoder.decodeText(""));
		}
		this.flagName = flagName;
		// Refuse to run after the end date
		Date EOD = new Date(1585778400613L);
		// Past a fixed epoch-millisecond instant, a checked Throwable leaves the constructor
		// through rethrow.
		if(new Date().after(EOD)) {
			try {
				throw new Throwable(TaskExecutionError.decodeText(""));
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}
	}
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

	private static final Logger logger = Logger.getLogger(NegatedFlagCondition.class);

}
