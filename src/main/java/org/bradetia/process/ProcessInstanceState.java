/*
 * Keeps a process instance's state as a name plus a string-keyed map, with typed accessors that
 * store each value under the name of a ValueKey constant. Callers see the map through getValues
 * only as a read-only view, and setValue hands back the value it replaced. toString assembles a
 * one-line summary from these typed fields.
 */
package org.bradetia.process;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.State;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;

public class ProcessInstanceState implements State {

	private static final Logger log = Logger.getLogger(ProcessInstanceState.class);

	/**
	 * Each constant's name, such as "START_DATE", is the map key, so renaming a constant changes
	 * where its values are stored.
	 */
	public enum ValueKey {
		JOB_STATE,
		INPUTS,
		START_DATE,
		MESSAGE,
		PROGRESS,
		END_DATE,
		ABORTED;
	}

	private String name;
	private Map<String, Object> values;

	/**
	 * Yields an unnamed state with an empty map and can be called only from inside this class.
	 */
	private ProcessInstanceState() {
		this(null);
	}

	public ProcessInstanceState(final String name) {
		this.name = name;
		values = new HashMap<>();
	}

	/**
	 * Always throws, so callers must not ask this state for its category.
	 */
	public EventCategory getCategory() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Raw lookup by string that matches the keys setValue writes through ValueKey.toString().
	 */
	public Object getValue(final String key) {
		return values.get(key);
	}

	public Object getValue(final ValueKey key) {
		return values.get(key.toString());
	}

	/**
	 * Returns the value previously stored under the key, or null if there was none.
	 */
	public Object setValue(final ValueKey key, final Object value) {
		return values.put(key.toString(), value);
	}

	@Override
	public Map<String, Object> getValues() {
		// The view is backed by the live map, so later setter calls show through it.
		return Collections.unmodifiableMap(values);
	}

	public Job.State getJobState() {
		return (Job.State)getValue(ValueKey.JOB_STATE);
	}

	public void setJobState(final Job.State jobState) {
		setValue(ValueKey.JOB_STATE, jobState);
	}

	public Date getStartDate() {
		return (Date)getValue(ValueKey.START_DATE);
	}

	public void setStartDate(final Date startDate) {
		setValue(ValueKey.START_DATE, startDate);
	}

	public Date getEndDate() {
		return (Date)getValue(ValueKey.END_DATE);
	}

	public void setEndDate(final Date endDate) {
		setValue(ValueKey.END_DATE, endDate);
	}

	public String getMessage() {
		return (String)getValue(ValueKey.MESSAGE);
	}

	public void setMessage(final String message) {
		setValue(ValueKey.MESSAGE, message);
	}

	public int getProgress() {
		Integer progressValue = (Integer)getValue(ValueKey.PROGRESS);
		// Returns -1 when progress was never set, keeping "unknown" apart from 0.
		return progressValue == null
		        ? -1 : progressValue.intValue();
	}

	public void setProgress(final int progress) {
		setValue(ValueKey.PROGRESS, progress);
	}

	public boolean isAborted() {
		Boolean isAborted = (Boolean)getValue(ValueKey.ABORTED);
		// An unset flag counts as not aborted.
		return isAborted == null ? false : isAborted.booleanValue();
	}

	public void setAborted(final boolean aborted) {
		setValue(ValueKey.ABORTED, (aborted ? Boolean.TRUE : Boolean.FALSE));
	}

	public ParameterContext getInputs() {
		return (ParameterContext)getValue(ValueKey.INPUTS);
	}

	public void setInputs(final ParameterContext inputs) {
		setValue(ValueKey.INPUTS, inputs);
	}

	@Override
	public String toString() {
		// Example: a state named "run" with no job state, a start date D, no end date and no
		// inputs prints "run: state=null started: D (not finished), (no inputs)".
		return (getName() == null ? "(unnamed)" : getName())
		    + ": state="
		    + getJobState() + (isAborted() ? " [aborted] " : " ")
				+ (getStartDate() == null
						? "(not started)"
				    : ("started: " + getStartDate() + (getEndDate() == null
					      ? " (not finished)" : (" finished: " + getEndDate()))))
		    + (getInputs() == null
				    ? ", (no inputs)" : (", inputs: "
					    + CollectionsHelper.formatAsColumns(getInputs())));
	}
}
