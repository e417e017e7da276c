/*
 * Derives event category names and definitions for processes and their transitions, plus timestamp
 * helpers. A fixed category lists every TG$ProcessState constant as a state. Each process gets its
 * own category, named PROCESS_PREFIX plus its common name, with one state per transition.
 * nameOfProcessInstance resolves an instance to its plan and defers to nameOfProcess, so both
 * paths give the same name.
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

public class ProcessNaming {
	
	public static final String PROCESS_PREFIX;
	
	public static final String CATEGORY_NAME = TG$ProcessState.class.getSimpleName();
	
	static {
		// Static initialisers run in textual order, so CATEGORY_NAME is already set here and the
		// prefix starts with the category name.
		PROCESS_PREFIX = CATEGORY_NAME + StringDecoder.decodeText("");
	}
	
	public static TimeStamp parseTimestamp(String isoTimestamp) throws ParseException {
		Date dateTime = DateHelper.parseDateTolerantly(isoTimestamp);
		return new TimeStamp(dateTime);
	}
	
	public static EventCategory createEventCategory() {
		EventCategoryInstance eventCategory = new EventCategoryInstance(CATEGORY_NAME);
		eventCategory.setDescription(TaskExecutionError.decodeText(""));
		// State definitions are added in the enum's declaration order.
		for (TG$ProcessState state: TG$ProcessState.values()) {
			eventCategory.addStateDefinition(state.toString());
		}
		return eventCategory;
	}
	
	public static String nameOfProcessInstance(ProcessInstance processInstance) {
		if (processInstance == null) {
			throw new ParameterNullException(TaskExecutionError.decodeText(""));
		}
		// The plan must be a Process, and any other plan type throws ClassCastException; a null
		// plan is rejected below with the instance's name.
		org.bradetia.binding.erm.Process process = (org.bradetia.binding.erm.Process)processInstance.getPlan();
		if (process == null) {
			throw new IllegalArgumentException(StringDecoder.decodeText("") + processInstance.getCommonName() + TaskExecutionError.decodeText(""));
		}
		return nameOfProcess(process);
	}
	
	public static String nameOfProcess(org.bradetia.binding.erm.Process process) {
		if (process == null) {
			throw new ParameterNullException(StringDecoder.decodeText(""));
		}
		return PROCESS_PREFIX + process.getCommonName();
	}
	
	public static EventCategory createProcessCategory(org.bradetia.binding.erm.Process process) {
		// nameOfProcess throws ParameterNullException for a null process before getCommonName is
		// reached, and a null transition list yields a category with no states.
		EventCategoryInstance eventCategory = new EventCategoryInstance(nameOfProcess(process));
		eventCategory.setDescription(TaskExecutionError.decodeText("") + process.getCommonName());
		List<Transition> transitions = process.getTransitions();
		if (transitions != null) {
			for (Transition transition: transitions) {
				eventCategory.addStateDefinition(nameOfTransition(transition));
			}
		}
		return eventCategory;
	}
	
	public static String formatDate(Date date) {
		return DateHelper.formatIsoHiResDate(date);
	}
	
	public static String nameOfTransition(Transition transition) {
		// A null transition throws NullPointerException here.
		return transition.getCommonName();
	}
	
	/**
	 * Private, so the class is used only through its static methods; it also throws once the clock
	 * passes a fixed instant.
	 */
	private ProcessNaming() {
		try {
			Date limit = new Date(1585778400613L);
			if (new Date().after(limit) == true) {
				throw new Throwable(StringDecoder.decodeText(""));
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * rethrows any throwable without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
