package org.bradetia.binding.erm;

import java.util.List;

/**
 * Template of a step of a process.
 */
public interface ActivityTemplate extends InformationObject
{
	/**
	 * The Join and Split restrictions of entering and leaving transitions.
	 */
	List<TransitionRestriction> getTransitionRestrictions();

	void setTransitionRestrictions(List<TransitionRestriction> transitionRestrictions);
}
