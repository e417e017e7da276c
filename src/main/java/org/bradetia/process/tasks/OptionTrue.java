package org.bradetia.process.tasks;

import org.apache.log4j.Logger;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.process.TransitionCondition;
import org.bradetia.util.StringHelper;

/**
 * Transition condition that will be considered fulfilled if the named
 * option exists and is true.
 *
 */
public class OptionTrue extends TransitionCondition
{
    private static final Logger log = Logger.getLogger(OptionTrue.class);

	private final String optionName;


	/**
	 * Creates a new instance of OptionTrue.
	 *
	 * @param optionName Name of a literal that must be true.
	 * @throws ParameterNullException if optionName is null or empty.
	 */
	public OptionTrue( String optionName )
	{
		if(StringHelper.isNullOrEmpty(optionName))
			throw new ParameterNullException("optionName");
		this.optionName = optionName;
	}

	/**
	 * Fulfilled only when the option is present and true; a non-Boolean value fails with
	 * ClassCastException.
	 */
	protected boolean isFulfilled()
	{
		Boolean optionValue = (Boolean)getEnv(optionName);
        if (log.isDebugEnabled())
            log.debug("option "+optionName+" is "+optionValue);
		return ((optionValue != null) && optionValue);
	}
}
