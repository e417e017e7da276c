package org.bradetia.binding.erm;

import java.util.List;
import java.util.Set;

/**
 * Template of a process: its activities, the transitions between them and its parameter sets.
 * A process template is itself an activity and may be nested in another one.
 */
public interface ProcessTemplate extends ActivityTemplate
{
	/**
	 * The wildcard lets Process narrow the element type to Activity.
	 */
	List<? extends ActivityTemplate> getActivities();

	/**
	 * Getter and setter types differ, so a list read from getActivities cannot be passed back here
	 * without a cast or a copy.
	 */
	void setActivities(List<ActivityTemplate> activities);

	List<Transition> getTransitions();

	void setTransitions(List<Transition> transitions);

	/**
	 * @return the environment parameters, or null
	 */
	ParameterSet getParameters();

	void setParameters(ParameterSet parameters);

	/**
	 * @return the input parameters, or null
	 */
	ParameterSet getInputs();

	void setInputs(ParameterSet inputs);

	/**
	 * @return the output parameters, or null
	 */
	ParameterSet getOutputs();

	void setOutputs(ParameterSet outputs);

	/**
	 * @return the process templates among the activities of this template and, recursively, of
	 *      those
	 */
	Set<ProcessTemplate> getAllActivities();

	/**
	 * @return the transitions of this template and, recursively, of its nested process templates
	 */
	Set<Transition> getAllTransitions();

	/**
	 * @return the transitions of this ObjectSet that lead to this template
	 */
	Set<Transition> getIncomingTransitions();

	/**
	 * @return the process template of this ObjectSet that has this one among its activities, or null
	 */
	ProcessTemplate getProcessTemplate();
}
