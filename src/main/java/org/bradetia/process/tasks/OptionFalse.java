package org.bradetia.process.tasks;

import org.apache.log4j.Logger;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.process.TransitionCondition;
import org.bradetia.util.StringHelper;

/**
 * Transition condition that will be considered fulfilled if the named
 * option is not set or is false.
 *
 */
public class OptionFalse extends TransitionCondition
{
    private static final Logger log = Logger.getLogger(OptionFalse.class);

	private final String optionName;


	/**
	 * Creates a new instance of OptionFalse.
	 *
	 * @param optionName Name of a Literal that must be false.
	 * @throws ParameterNullException if optionName is null or empty.
	 */
	public OptionFalse( String optionName )
	{
		if(StringHelper.isNullOrEmpty(optionName))
			throw new ParameterNullException("optionName");
		this.optionName = optionName;
	}

	/**
	 * A missing option counts as false; a non-Boolean value fails with ClassCastException.
	 */
	protected boolean isFulfilled()
	{
		Boolean optionValue = (Boolean)getEnv(optionName);
        if (log.isDebugEnabled())
            log.debug("option "+optionName+" is "+optionValue);
		// Null and false both fulfil the condition, the exact complement of OptionTrue.
		return ((optionValue == null) || (optionValue == false));
	}
}
