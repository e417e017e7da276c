/*
 * Static helpers that name and build event categories for process states, plus ISO date parsing
 * and formatting through DateHelper. A per-process category name is a fixed prefix, the simple
 * name of TG$ProcessState and a colon, followed by the process's common name, and that category
 * gets one state definition per transition of the process.
 */
package org.bradetia.process;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.binding.erm.Transition;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.EventCategoryInstance;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.util.DateHelper;
import org.bradetia.util.TimeStamp;

public class ProcessStateHelper {

	/**
	 * Also the name of the category built by getTGProcessStateCategory.
	 */
	public static final String TG_PROCESS_STATE_CATEGORY =
			TG$ProcessState.class.getSimpleName();
	public static final String PROCESS_STATE_CATEGORY_PREFIX =
			TG_PROCESS_STATE_CATEGORY + ":";

	/**
	 * Not instantiable; every member is static.
	 */
	private ProcessStateHelper() {}

	/**
	 * Wraps the tolerant parse in a TimeStamp, and a parse failure surfaces as ParseException.
	 */
	public static TimeStamp parseIsoDate(final String isoDate) throws ParseException {
		return new TimeStamp(DateHelper.parseDateTolerantly(isoDate));
	}

	public static String formatIsoDate(final Date date) {
		return DateHelper.formatIsoHiResDate(date);
	}

	public static String getEventCategoryName(final ProcessInstance processInstance) {
		if (processInstance == null) {
			throw new ParameterNullException("processInstance");
		}
		// The plan is cast to Process, so a plan of any other type throws ClassCastException.
		org.bradetia.binding.erm.Process p =
				(org.bradetia.binding.erm.Process)processInstance.getPlan();
		if (p == null) {
			throw new IllegalArgumentException("process instance "
				+ processInstance.getCommonName()
				+ " does not define a process");
		}
		return getEventCategoryName(p);
	}

	public static String getEventCategoryName(final org.bradetia.binding.erm.Process process) {
		if (process == null) {
			throw new ParameterNullException("process");
		}
		// Example: a process named "Build" yields the prefix followed by "Build".
		return PROCESS_STATE_CATEGORY_PREFIX + process.getCommonName();
	}
	
	public static String getEventStatusName(final Transition t) {
		// The transition's common name becomes one state name in getProcessStateCategory.
		return t.getCommonName();
	}

	public static EventCategory getTGProcessStateCategory() {
		EventCategoryInstance ec = new EventCategoryInstance(TG_PROCESS_STATE_CATEGORY);
		ec.setDescription("Topgallant system event category for basic process states");
		// Adds one state definition per TG$ProcessState constant, in declaration order.
		for (TG$ProcessState state : TG$ProcessState.values()) {
			ec.addStateDefinition(state.toString());
		}
		return ec;
	}
	
	public static EventCategory getProcessStateCategory(final org.bradetia.binding.erm.Process process) {
		// A null process fails in getEventCategoryName with ParameterNullException before anything
		// is built.
		EventCategoryInstance ec = new EventCategoryInstance(getEventCategoryName(process));
		ec.setDescription("event category for process states of process " + process.getCommonName());
		List<Transition> trs = process.getTransitions();
		// A process whose transition list is null yields a category with no state definitions.
		if (trs != null) {
			for (Transition tr : trs) {
				ec.addStateDefinition(getEventStatusName(tr));
			}
		}
		return ec;
	}
}
