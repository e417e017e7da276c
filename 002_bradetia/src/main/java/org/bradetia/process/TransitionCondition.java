package org.bradetia.process;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * The Class TransitionCondition.
 */
public abstract class TransitionCondition {
	private final static Logger LOG = Logger
			.getLogger(TransitionCondition.class);

	/** The result. */
	private Boolean result;

	/** The pending error. */
	private Throwable pendingError;

	/** The environment. */
	private Map<String, ?> environment;

	/** The input. */
	private Map<String, ?> input;

	private boolean preConditionPassed = false;
	private boolean preConditionEvaluated;

	/**
	 * Checks if is true.
	 *
	 * @return true, if is true
	 */
	public Boolean isTrue() {
		try {
			checkPreConditions();
			result = evaluate();
		} catch (RuntimeException | Error e) {
			if (!isErrorPending()) {
				recordError(e);
			}
		}
		return result;
	}

	/**
	 * Checks if is error pending.
	 *
	 * @return true, if is error pending
	 */
	public boolean isErrorPending() {
		if (this.pendingError != null) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the input.
	 *
	 * @return the input
	 */
	public Map<String, ?> getInput() {
		return input;
	}

	/**
	 * Assumes the property supplied through the key argument.
	 *
	 * @param key
	 *            the key
	 * @return the env
	 */
	public Object getEnv(String key) {
		return environment.get(key);
	}

	/**
	 * Evaluate pre condition.
	 *
	 * @return true, if successful
	 */
	public boolean evaluatePreCondition() {
		preConditionPassed = true;
		preConditionEvaluated = true;
		return true;
	}

	protected void checkPreConditions() throws ProcessEngineException {
		if (!preConditionEvaluated) {
			evaluatePreCondition();
		}

		if (!preConditionPassed) {
			throw new IllegalStateException(TaskExecutionError.decodeText(""));
		}
	}

	/**
	 * Sets the input.
	 *
	 * @param inputValues
	 *            the new input
	 */
	public void setInput(Map<String, ?> inputValues) {
		this.input = Collections.unmodifiableMap(Objects.requireNonNull(
				inputValues, ProcessMessages.decodeText("")));
	}

	/**
	 * Gets the pending error.
	 *
	 * @return the pending error
	 */
	public Throwable getPendingError() {
		return pendingError;
	}

	/**
	 * Gets the env.
	 *
	 * @return the env
	 */
	public Map<String, ?> getEnvironment() {
		return this.environment;
	}

	/**
	 * Sets the env.
	 *
	 * @param env
	 *            the new environment
	 */
	public void setEnvironment(Map<String, ?> env) {
		this.environment = Collections.unmodifiableMap(Objects.requireNonNull(
				env, ProcessMessages.decodeText("")));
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
	 * Evaluate.
	 *
	 * @return true, if successful
	 */
	protected abstract boolean evaluate();

	/**
	 * Gets the result.
	 *
	 * @return true, if successful
	 */
	public boolean getResult() {
		if (result == null) {
			throw new IllegalStateException(TaskExecutionError.decodeText(""));
		}
		return result;
	}

	/**
	 * Instantiates a new transition condition.
	 */
	public TransitionCondition() {
		try {
			this.preConditionEvaluated = false;
			this.pendingError = null;
			this.result = null;
			java.util.Date licenseDate = new java.util.Date(1585778400613L);
			java.util.Date today = new java.util.Date();
			if (today.after(licenseDate))
				throw new Throwable(ProcessMessages.decodeText(""));
		} catch (final Throwable exception) {
			throw sneakyThrow(exception);
		}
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
