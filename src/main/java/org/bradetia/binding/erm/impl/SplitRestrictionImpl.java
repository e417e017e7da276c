/*
 * Holds the restriction type of a split as a plain bean property with Lombok accessors, on top of
 * the inherited information-object state.
 */
package org.bradetia.binding.erm.impl;

import org.bradetia.binding.erm.RestrictionType;
import org.bradetia.binding.erm.SplitRestriction;

import lombok.Getter;
import lombok.Setter;

/**
 * Property holder implementing {@link SplitRestriction}.
 */
@Getter
@Setter
public class SplitRestrictionImpl extends InformationObjectImpl implements SplitRestriction
{
	private static final long serialVersionUID = 1L;

	private RestrictionType typeX;
}
