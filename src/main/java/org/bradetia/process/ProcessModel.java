package org.bradetia.process;

import bsh.EvalError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.ActivityInstance;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.ToolActivity;
import org.bradetia.binding.erm.ToolActivityTemplate;
import org.bradetia.binding.erm.Transition;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.DateHelper;
import org.bradetia.util.TimeStamp;

/**
 * The model of one process: loads a {@link ProcessTemplate} from a PDSL definition through
 * {@link Pdsl}, derives a {@code Process} from the template and instances from the process, and
 * answers the questions the engines ask about the process graph (starters, finalizers,
 * transitions). New objects go into an ObjectSet of the object manager or registry the model was
 * created with, else into the ObjectSet of the current template.
 */
public class ProcessModel {
	private static final Logger log = Logger.getLogger(ProcessModel.class);

	private final ObjectSetRegistry osr;
	private final ObjectManager objectManager;
	private ProcessTemplate processTemplate;
	private org.bradetia.binding.erm.Process process;

	/**
	 * @param osr the registry whose default ObjectSet receives loaded templates
	 */
	public ProcessModel(ObjectSetRegistry osr) {
		this(null, null, osr);
	}

	/**
	 * @param om the object manager whose ObjectSets receive new objects
	 */
	public ProcessModel(ObjectManager om) {
		this(null, om, null);
	}

	/**
	 * @param processTemplate the template that processes are created from
	 */
	public ProcessModel(ProcessTemplate processTemplate) {
		this(processTemplate, null, null);
	}

	/**
	 * @param processTemplate the template that processes are created from
	 * @param om the object manager whose ObjectSets receive new objects
	 */
	public ProcessModel(ProcessTemplate processTemplate, ObjectManager om) {
		this(processTemplate, om, null);
	}

	/**
	 * @param process the process whose graph and instances this model handles
	 */
	public ProcessModel(org.bradetia.binding.erm.Process process) {
		this(null, null, null);
		this.process = process;
	}

	private ProcessModel(ProcessTemplate processTemplate, ObjectManager om, ObjectSetRegistry osr) {
		this.processTemplate = processTemplate;
		this.objectManager = om;
		this.osr = osr;
	}

	public ProcessTemplate loadProcessTemplate(File pdslFile) throws IOException, EvalError {
		try (InputStream in = new FileInputStream(pdslFile)) {
			return loadProcessTemplate(in);
		}
	}

	/**
	 * Evaluates a PDSL definition in a fresh PDSL interpreter; the first process it defines
	 * becomes the current template, together with the ObjectSet that holds all its objects.
	 */
	public ProcessTemplate loadProcessTemplate(InputStream pdslStream) throws EvalError, IOException {
		// Runs before the template is replaced, so without an object manager a second load reuses
		// the previous template's ObjectSet. Pdsl is driven through static calls, so every model
		// shares one interpreter state.
		Pdsl.reset(newObjectSet());
		// The stream stays open here; the caller that opened it closes it.
		Reader reader = new InputStreamReader(pdslStream);
		Pdsl.getInterpreter().eval(reader);
		ProcessTemplate root = Pdsl.getRootProcess();
		// Detached only after the root process is taken, so every object the script defined is
		// already in the set.
		Pdsl.detachObjectSet();
		this.processTemplate = root;
		return root;
	}

	public ProcessTemplate getProcessTemplate() {
		return processTemplate;
	}

	public org.bradetia.binding.erm.Process createProcess(String name) {
		return createProcess(name, null, null);
	}

	/**
	 * Creates a Process from the current template: a ToolActivity for each tool activity
	 * template, with the same common name and application, the transitions between them, and the
	 * template's inputs and options, where {@code inputs} and {@code env} set values. An input
	 * given as an object is stored as its POID. The process becomes the current process.
	 */
	public org.bradetia.binding.erm.Process createProcess(String name, Map<String, ?> inputs, Map<String, ?> env) {
		// Fails if no template is loaded or given, since processTemplate is used without a check.
		ObjectSet os = newObjectSet();
		org.bradetia.binding.erm.Process p = ErmFactory.newProcess(os, name);
		p.setCommonName(name);
		p.setDescription(processTemplate.getDescription());
		Map<ActivityTemplate, Activity> copies = new HashMap<>();
		List<ActivityTemplate> activities = new ArrayList<>();
		for (ActivityTemplate at : processTemplate.getActivities()) {
			// A skipped template has no entry in copies, so any transition touching it gets a null
			// end below.
			if (!(at instanceof ToolActivityTemplate)) {
				log.warn("activity " + at.getCommonName() + " is not a tool activity and is left out");
				continue;
			}
			ToolActivity act = ErmFactory.newToolActivity(os, POID.buildStructuredName(name, at.getCommonName()));
			act.setCommonName(at.getCommonName());
			act.setApplication(((ToolActivityTemplate) at).getApplication());
			act.setTransitionRestrictions(at.getTransitionRestrictions());
			copies.put(at, act);
			activities.add(act);
		}
		p.setActivities(activities);
		List<Transition> transitions = new ArrayList<>();
		for (Transition tt : processTemplate.getTransitions()) {
			Transition t = ErmFactory.newTransition(os, POID.buildStructuredName(name, tt.getCommonName()));
			t.setCommonName(tt.getCommonName());
			t.setCondition(tt.getCondition());
			// Ends are looked up by template identity, so a transition whose end is not among this
			// template's activities gets null.
			t.setFrom(copies.get(tt.getFrom()));
			t.setTo(copies.get(tt.getTo()));
			transitions.add(t);
		}
		p.setTransitions(transitions);
		// Parameter objects are named after the set. For example, process "build" with input key
		// "target" gives set "build.input" and KeyValue "build.input.target".
		p.setInputs(copyParameters(os, name + ".input", processTemplate.getInputs(), inputs));
		p.setParameters(copyParameters(os, name + ".env", processTemplate.getParameters(), env));
		this.process = p;
		return p;
	}

	public org.bradetia.binding.erm.Process getProcess() {
		return process;
	}

	public void setProcess(org.bradetia.binding.erm.Process process) {
		this.process = process;
	}

	/**
	 * @return a new set of the activities that no transition leads to
	 */
	public Set<Activity> getStarters() {
		// A fresh copy, so removing entries never alters the process. With no transitions, every
		// activity is a starter.
		Set<Activity> starters = getAllActivities();
		for (Transition t : getTransitions()) {
			starters.remove(t.getTo());
		}
		return starters;
	}

	/**
	 * @return a new set of the activities that no transition leaves
	 */
	public Set<Activity> getFinalizers() {
		Set<Activity> finalizers = getAllActivities();
		for (Transition t : getTransitions()) {
			finalizers.remove(t.getFrom());
		}
		return finalizers;
	}

	/**
	 * LinkedHashSet keeps the process's activity order and drops duplicates.
	 */
	public Set<Activity> getAllActivities() {
		return new LinkedHashSet<>(process.getActivities());
	}

	public List<Transition> getTransitions() {
		return process.getTransitions();
	}

	public boolean contains(Activity activity) {
		return process.getActivities().contains(activity);
	}

	/**
	 * Creates an instance of the current process.
	 * @param os the ObjectSet of the instance, or null for the model's
	 * @param name the instance name, or null for the process name with a new version string
	 * @param inputs input values replacing those of the process, or null
	 * @param env option values replacing those of the process, or null
	 * @param plannedStart the planned start, or null
	 * @param plannedEnd the planned end, or null
	 */
	public ProcessInstance createProcessInstance(ObjectSet os, String name, Map<String, Object> inputs,
			Map<String, Object> env, TimeStamp plannedStart, TimeStamp plannedEnd) {
		if (os == null) {
			os = newObjectSet();
		}
		if (name == null) {
			// The instance name defaults to the process name plus the current time as a version
			// string.
			name = POID.buildStructuredName(process.getPOID().getName(), TimeStamp.currentTimeVersionString());
		}
		ProcessInstance pi = ErmFactory.newProcessInstance(os, name);
		pi.setCommonName(name);
		pi.setPlan(process);
		pi.setCreator(System.getProperty("user.name"));
		// Values come from the process, not the template, so inputs fixed by createProcess carry
		// over unless overridden here.
		pi.setInputs(copyParameters(os, name + ".input", process.getInputs(), inputs));
		pi.setParameters(copyParameters(os, name + ".env", process.getParameters(), env));
		setPlannedDates(pi, plannedStart, plannedEnd);
		return pi;
	}

	/**
	 * Creates an instance of an activity of the current process.
	 */
	public ActivityInstance createActivityInstance(ObjectSet os, String name, Activity activity,
			TimeStamp plannedStart, TimeStamp plannedEnd) {
		if (os == null) {
			os = newObjectSet();
		}
		if (name == null) {
			name = POID.buildStructuredName(activity.getPOID().getName(), TimeStamp.currentTimeVersionString());
		}
		ActivityInstance ai = ErmFactory.newActivityInstance(os, name);
		// The common name always comes from the activity, even when an instance name is given.
		ai.setCommonName(activity.getCommonName());
		ai.setPlan(activity);
		setPlannedDates(ai, plannedStart, plannedEnd);
		return ai;
	}

	private static void setPlannedDates(ActivityInstance ai, TimeStamp plannedStart, TimeStamp plannedEnd) {
		ai.setPlannedStartDate(plannedStart == null ? null : DateHelper.formatIsoHiResDate(plannedStart));
		ai.setPlannedEndDate(plannedEnd == null ? null : DateHelper.formatIsoHiResDate(plannedEnd));
	}

	/**
	 * Copies a parameter set, replacing or adding the given values; null when there is neither.
	 */
	private static ParameterSet copyParameters(ObjectSet os, String name, ParameterSet from, Map<String, ?> values) {
		// Only null counts as absent; an empty template set or an empty map still yields a new,
		// possibly empty, ParameterSet.
		if (from == null && values == null) {
			return null;
		}
		// Keeps template order, with new keys appended. A key repeated in the template keeps its
		// last value, though a KeyValue is created for each.
		Map<String, KeyValue> parameters = new LinkedHashMap<>();
		if (from != null) {
			for (KeyValue kv : from.getParameters()) {
				KeyValue copy = ErmFactory.newKeyValue(os, name + "." + kv.getKey());
				copy.setKey(kv.getKey());
				copy.setValue(kv.getValue());
				copy.setTypeX(kv.getTypeX());
				parameters.put(kv.getKey(), copy);
			}
		}
		if (values != null) {
			for (Map.Entry<String, ?> entry : values.entrySet()) {
				KeyValue kv = parameters.get(entry.getKey());
				if (kv == null) {
					// Keys the template lacks are typed as strings. Overridden keys keep the
					// template's type even though the new value is always stored as text.
					kv = ErmFactory.newKeyValue(os, name + "." + entry.getKey());
					kv.setKey(entry.getKey());
					kv.setTypeX(ValueType.T_STRING);
					parameters.put(entry.getKey(), kv);
				}
				Object value = entry.getValue();
				// Null stays null. Objects are stored by full POID, and anything else by
				// toString().
				kv.setValue(value == null ? null : value instanceof InformationObject
					? ((InformationObject) value).getPOID().getFullID() : value.toString());
			}
		}
		ParameterSet set = ErmFactory.newParameterSet(os, name);
		set.setParameters(new ArrayList<>(parameters.values()));
		return set;
	}

	/**
	 * @return a new ObjectSet of the object manager, else the template's, else the registry's default
	 */
	private ObjectSet newObjectSet() {
		if (objectManager != null) {
			// A new set on every call; the fallbacks below return one shared set, so everything
			// created then lands together.
			return objectManager.createObjectSet("process");
		}
		if (processTemplate != null && processTemplate.getObjectSet() != null) {
			return processTemplate.getObjectSet();
		}
		// Reached only when there is no manager and no template with a set, as with a model built
		// from a Process.
		if (process != null && process.getObjectSet() != null) {
			return process.getObjectSet();
		}
		return (osr != null ? osr : ObjectSetRegistry.getCurrentRegistry()).getDefaultObjectSet();
	}
}
