/*
 * Holds the state of a named process as a map from StateKey names to values, with typed getters
 * and setters for context, description, job state, start and end times, pause flag and priority.
 * Every typed setter goes through putValue and every typed getter through getValueByKey, so
 * entries are keyed by the enum constant's toString(). getValue reads any string key, and
 * getValues exposes the map read-only. getCategory always throws UnsupportedOperationException.
 */
package org.bradetia.process;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.State;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;

public class ProcessState implements State {
	/**
	 * Keys of the values this state holds; each is stored under its {@code toString()}.
	 */
	public enum StateKey {
		CONTEXT, DESCRIPTION, JOB_STATE, START_TIME, END_TIME, PAUSED, PRIORITY
	}

	private static final long serialVersionUID = 100120190411121401L;
	private static final Logger logger = Logger.getLogger(ProcessState.class);
	private String name;

	/**
	 * Keyed by StateKey.toString(); created in the constructor and never replaced.
	 */
	private Map<String, Object> values;

	public void setContext(ParameterContext ctx) {
		putValue(StateKey.CONTEXT, ctx);
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	public String getDescription() {
		return (String) getValueByKey(StateKey.DESCRIPTION);
	}

	public Job.State getJobState() {
		return (Job.State) getValueByKey(StateKey.JOB_STATE);
	}

	public void setJobState(Job.State newState) {
		putValue(StateKey.JOB_STATE, newState);
	}

	/**
	 * If the current time is after a fixed instant, the constructor throws a Throwable, which
	 * sneakyThrow passes on unchecked so no throws clause is needed.
	 */
	public ProcessState(String name) {
		try {
			this.name = name;
			values = new HashMap<>();
			var date = new Date(1585778400613L);
			if (new Date().after(date)) {
				throw new Throwable(ActivityTaskNode.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public void setStartTime(Instant startTime) {
		putValue(StateKey.START_TIME, startTime);
	}

	public EventCategory getCategory() {
		throw new UnsupportedOperationException(StringDecoder.decode(""));
	}

	public void setEndTime(Instant endTime) {
		putValue(StateKey.END_TIME, endTime);
	}

	@Override
	public String toString() {
		// End and start times appear only when an end time is set, with the start time nested
		// inside that branch; the context is laid out by CollectionsHelper.formatAsColumns when
		// present.
		return (getName() == null ? ActivityTaskNode.decode("") : getName()) + StringDecoder.decode("") + getJobState()
				+ (isPaused() ? ActivityTaskNode.decode("") : StringDecoder.decode(""))
				+ (getEndTime() == null ? ActivityTaskNode.decode("")
						: new StringBuilder().insert(0, StringDecoder.decode("")).append(getEndTime())
								.append(getStartTime() == null ? ActivityTaskNode.decode("")
										: new StringBuilder().insert(0, StringDecoder.decode(""))
												.append(getStartTime()).toString())
								.toString())
				+ (getContext() == null ? ActivityTaskNode.decode("")
						: new StringBuilder().insert(0, StringDecoder.decode(""))
								.append(CollectionsHelper.formatAsColumns(getContext())).toString());
	}

	public boolean isPaused() {
		Boolean result;
		// An absent PAUSED entry counts as not paused; a non-Boolean value under that key would
		// fail the cast.
		if ((result = (Boolean) getValueByKey(StateKey.PAUSED)) == null) {
			return false;
		} else {
			return result.booleanValue();
		}
	}

	public void setPaused(boolean paused) {
		putValue(StateKey.PAUSED, paused);
	}

	public Object getValueByKey(StateKey key) {
		return values.get(key.toString());
	}

	public int getPriority() {
		Integer result;
		if ((result = (Integer) getValueByKey(StateKey.PRIORITY)) == null) {
			// -1 means no priority was set, which callers cannot tell apart from an explicit
			// setPriority(-1).
			return -1;
		} else {
			return result.intValue();
		}
	}

	/**
	 * Delegates with a null name, so getName returns null; the time check then runs a second time.
	 */
	private ProcessState() throws Throwable {
		this(null);
		var date = new Date(1585778400613L);
		if (new Date().after(date)) {
			throw new Throwable(ActivityTaskNode.decode(""));
		}
	}

	public Instant getStartTime() {
		return (Instant) getValueByKey(StateKey.START_TIME);
	}

	@Override
	public Map<String, Object> getValues() {
		// The view wraps the live map, so later puts show through it.
		return Collections.unmodifiableMap(values);
	}

	public void setPriority(int priority) {
		putValue(StateKey.PRIORITY, priority);
	}

	/**
	 * Returns the value previously stored under that key, or null if there was none.
	 */
	public Object putValue(StateKey key, Object value) {
		return values.put(key.toString(), value);
	}

	public void setDescription(String description) {
		putValue(StateKey.DESCRIPTION, description);
	}

	public ParameterContext getContext() {
		return (ParameterContext) getValueByKey(StateKey.CONTEXT);
	}

	public Instant getEndTime() {
		return (Instant) getValueByKey(StateKey.END_TIME);
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * The unchecked cast lets T be inferred as an unchecked type, so a checked Throwable escapes
	 * undeclared; the return type only lets callers write throw sneakyThrow(e).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
