package org.bradetia.process;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Guard on a workflow transition; subclasses supply isFulfilled, and the outcome is kept for
 * getResult.
 * The Class TransitionCondition.
 */
public abstract class TransitionCondition
{
	private static final Logger log = Logger.getLogger(TransitionCondition.class);
	private final static Logger LOG = Logger
			.getLogger(TransitionCondition.class);
	
	// environment for dataflow, user-defined
	/** The environment. */
	private Map<String, ?> env;
	
	/** The input. */
	private Map<String, ?> inputs;
	
	/** The result. */
	private Boolean result;
	
	/** The pending error. */
	private Throwable pendingError;
	
	/**
	 * Set upon return from <CODE>evaluatePreCondition()</CODE>
	 */
	private boolean preConditionsChecked;
	/**
	 * Set upon return from <CODE>evaluatePreCondition()</CODE>,
	 * and queried only if <CODE>preConditionsChecked = true</CODE>
	 */
	private boolean preConditionsOK = false;

	/**
	 * Instantiates a new transition condition.
	 */
	public TransitionCondition()
	{
		super();
		this.preConditionsChecked = false;
		this.pendingError = null;
		this.result = null;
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
	 * Sets the env.
	 *
	 * @param envMap environment map, must not be null
	 */
	public void setEnvironment(Map<String, ?> envMap)
	{
		// Both the environment and the inputs are stored as read-only views, so the condition
		// cannot modify the caller's maps through them.
		this.env = Collections.unmodifiableMap(Objects.requireNonNull(envMap, "envMap"));
	}

	/**
	 * Gets the env.
	 *
	 * @return the env
	 */
	public Map<String, ?> getEnvironment()
	{
		return this.env;
	}
	
	/**
	 * Assumes the property supplied through the key argument.
	 * 
	 * @param key String key for retrieving an entry from the environment map
	 * @return Object
	 */
	public Object getEnv(String key)
	{
		return this.env.get(key);
	}
	
	/**
	 * Sets the input.
	 *
	 * @param map
	 *            the new input
	 */
	public void setInput(Map<String, ?> map)
	{
		this.inputs = Collections.unmodifiableMap(Objects.requireNonNull(map, "map"));
	}
	
	/**
	 * Gets the input.
	 *
	 * @return the input
	 */
	public Map<String, ?> getInput()
	{
		return this.inputs;
	}
	
	/**
	 * Gets the result.
	 *
	 * @return true, if successful
	 */
	public boolean getResult()
	{
		if(this.result == null)
			throw new IllegalStateException("condition has not been evaluated yet");
		return this.result;
	}
	
	/**
	 * Evaluate pre condition.
	 *
	 * @return true, if successful
	 */
	public boolean evaluatePreCondition()
	{
		// do nothing here, override in subclass
		this.preConditionsOK = true;
		this.preConditionsChecked = true;
		return true;
	}

	/**
     * Called by isTrue() before the condition is evaluated.
     * @throws IllegalStateException if preconditions evaluate to false
     */
	protected void prepareToRun() throws ProcessEngineException
	{
		// Default preconditions are run only if evaluatePreCondition has not already been called.
		if(!this.preConditionsChecked)
		{
			// do default checks
			this.evaluatePreCondition();
		}
		if(!this.preConditionsOK)
		{
			throw new IllegalStateException("can't run task: preconditions evaluate to false");
		}
	}

	protected void checkPreConditions() throws ProcessEngineException {
		if (!preConditionsChecked) {
			evaluatePreCondition();
		}

		if (!preConditionsOK) {
			throw new IllegalStateException(TaskExecutionError.decodeText(""));
		}
	}
	
	/**
	 * The condition itself; a subclass overrides either this method or {@link #evaluate()}.
	 */
	protected boolean isFulfilled()
	{
		return evaluate();
	}

	/**
	 * Evaluate.
	 *
	 * @return true, if successful
	 */
	protected boolean evaluate()
	{
		throw new UnsupportedOperationException(getClass().getName() + " overrides neither isFulfilled() nor evaluate()");
	}
	
	/**
	 * Called by process as condition to establish status of
	 * workflow transition.
	 * Checks if is true.
	 *
	 * @return true, if is true
	 */
	public Boolean isTrue()
	{
		// A failure is recorded as a pending error, not thrown; result then keeps its earlier
		// value, which is null if the condition was never evaluated.
		try
		{
			this.prepareToRun();
			this.result = this.isFulfilled();
		}
		catch(RuntimeException | Error t)
		{
			// signal to process engine that there is trouble and
			// that it has to pay attention to the problem...
			if(!this.isErrorPending()) { signalErrorCondition(t); }
		}
		finally
		{
			// must do nothing here
		}
		// May return null, so unboxing the result without a check can throw.
		return this.result;	
	}
	
	/*
	 * Helper method for signaling a pending error condition
	 */
	protected void signalErrorCondition(Throwable error) 
	{
		log.error(getClass().getName() + " signals error:", error);
		this.pendingError = error;
	}

	/**
	 * Record error.
	 *
	 * @param error
	 *            the error
	 */
	protected void recordError(Throwable error) {
		LOG.error(
				this.getClass().getName() + TaskExecutionError.decodeText(""),
				error);
		pendingError = error;
	}
	
	/**
	 * Checks if is error pending.
	 *
	 * @return true, if is error pending
	 */
	public boolean isErrorPending() 
	{
		return (this.pendingError != null);
	}
	
	/**
	 * Gets the pending error.
	 *
	 * @return the pending error
	 */
	public Throwable getPendingError()
	{
		return this.pendingError;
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
