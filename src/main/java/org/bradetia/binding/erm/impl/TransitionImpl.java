/*
 * Holds a transition between two activity templates, with its source, its target and a condition
 * text, as Lombok-generated bean properties.
 */
package org.bradetia.binding.erm.impl;

import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.Transition;

import lombok.Getter;
import lombok.Setter;

/**
 * Property holder implementing {@link Transition}.
 */
@Getter
@Setter
public class TransitionImpl extends InformationObjectImpl implements Transition
{
	private static final long serialVersionUID = 1L;

	private ActivityTemplate from;
	private ActivityTemplate to;
	private String condition;
}
