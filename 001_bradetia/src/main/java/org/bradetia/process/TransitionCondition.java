package org.bradetia.process;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Guard on a workflow transition; subclasses supply isFulfilled, and the outcome is kept for
 * getResult.
 */
public abstract class TransitionCondition
{
	private static final Logger log = Logger.getLogger(TransitionCondition.class);
	
	// environment for dataflow, user-defined
	private Map<String, ?> env;
	
	private Map<String, ?> inputs;
	
	private Boolean result;
	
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

	public TransitionCondition()
	{
		super();
		this.preConditionsChecked = false;
		this.pendingError = null;
		this.result = null;
	}
	
	/**
	 * @param envMap environment map, must not be null
	 */
	public void setEnvironment(Map<String, ?> envMap)
	{
		// Both the environment and the inputs are stored as read-only views, so the condition
		// cannot modify the caller's maps through them.
		this.env = Collections.unmodifiableMap(Objects.requireNonNull(envMap, "envMap"));
	}

	public Map<String, ?> getEnvironment()
	{
		return this.env;
	}
	
	/**
	 * 
	 * @param key String key for retrieving an entry from the environment map
	 * @return Object
	 */
	public Object getEnv(String key)
	{
		return this.env.get(key);
	}
	
	public void setInput(Map<String, ?> map)
	{
		this.inputs = Collections.unmodifiableMap(Objects.requireNonNull(map, "map"));
	}
	
	public Map<String, ?> getInput()
	{
		return this.inputs;
	}
	
	public boolean getResult()
	{
		if(this.result == null)
			throw new IllegalStateException("condition has not been evaluated yet");
		return this.result;
	}
	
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
	
	protected abstract boolean isFulfilled();
	
	/**
	 * Called by process as condition to establish status of
	 * workflow transition.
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
	
	public boolean isErrorPending() 
	{
		return (this.pendingError != null);
	}
	
	public Throwable getPendingError()
	{
		return this.pendingError;
	}

}
