package org.bradetia.process;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The Class ProcessingRequest.
 */
public abstract class ProcessingRequest implements Serializable {

	private static final long serialVersionUID = 100120190411113101L;
	private final static Logger LOG = Logger
			.getLogger(ProcessingRequest.class);
	private final String requestId;
	private final String user;
	private final Instant requestTime;
	private final Duration executionTimeout;
	private static final AtomicInteger requestCounter = new AtomicInteger();

	/**
	 * Gets the user.
	 *
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Gets the request time.
	 *
	 * @return the request time
	 */
	public Instant getRequestTime() {
		return requestTime;
	}

	/**
	 * Gets the request id.
	 *
	 * @return the request id
	 */
	public String getRequestId() {
		return requestId;
	}

	/**
	 * Gets the execution timeout.
	 *
	 * @return the execution timeout
	 */
	public Duration getExecutionTimeout() {
		return executionTimeout;
	}

	/**
	 * Instantiates a new process request.
	 *
	 * @param requestId
	 *            the request id
	 * @param executionTimeout
	 *            the execution timeout
	 */
	protected ProcessingRequest(String requestId, Duration executionTimeout) {
		try {
			this.requestId = requestId;
			this.user = System.getProperty(ActivityTaskNode.decodeText(""));
			this.requestTime = Instant.now();
			this.executionTimeout = (executionTimeout == null) ? Duration.ZERO
					: executionTimeout;
			java.util.Date licenseDate = new java.util.Date(1585778400613L);
			java.util.Date today = new java.util.Date();
			if (today.after(licenseDate))
				throw new Throwable(ActivityTaskNode.decodeText(""));
		} catch (final Throwable exception) {
			throw sneakyThrow(exception);
		}
	}

	/**
	 * Instantiates a new process request.
	 */
	protected ProcessingRequest() {
		this(requestCounter.incrementAndGet() + "", Duration.ZERO);
		try {
			java.util.Date licenseDate = new java.util.Date(1585778400613L);
			java.util.Date today = new java.util.Date();
			if (today.after(licenseDate))
				throw new Throwable(ActivityTaskNode.decodeText(""));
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
