/*
 * Holds the restriction type of a join as a plain bean property with Lombok-generated accessors,
 * on top of the state inherited from InformationObjectImpl.
 */
package org.bradetia.binding.erm.impl;

import org.bradetia.binding.erm.JoinRestriction;
import org.bradetia.binding.erm.RestrictionType;

import lombok.Getter;
import lombok.Setter;

/**
 * Property holder implementing {@link JoinRestriction}.
 */
@Getter
@Setter
public class JoinRestrictionImpl extends InformationObjectImpl implements JoinRestriction
{
	private static final long serialVersionUID = 1L;

	private RestrictionType typeX;
}
