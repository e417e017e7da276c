/*
 * Lombok-generated accessors hold the transition restrictions of a step template, and ActivityImpl
 * builds on this class.
 */
package org.bradetia.binding.erm.impl;

import java.util.List;

import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.TransitionRestriction;

import lombok.Getter;
import lombok.Setter;

/**
 * Property holder implementing {@link ActivityTemplate}.
 */
@Getter
@Setter
public class ActivityTemplateImpl extends InformationObjectImpl implements ActivityTemplate
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set, because nothing here creates an empty list.
	 */
	private List<TransitionRestriction> transitionRestrictions;
}
