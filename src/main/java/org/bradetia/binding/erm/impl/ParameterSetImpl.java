/*
 * Holds the parameters of a parameter set as a list of key-value pairs, exposed by Lombok
 * accessors.
 */
package org.bradetia.binding.erm.impl;

import java.util.List;

import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ParameterSet;

import lombok.Getter;
import lombok.Setter;

/**
 * Property holder implementing {@link ParameterSet}.
 */
@Getter
@Setter
public class ParameterSetImpl extends InformationObjectImpl implements ParameterSet
{
	private static final long serialVersionUID = 1L;

	/**
	 * The setter stores the given list itself, not a copy, and accepts null.
	 */
	private List<KeyValue> parameters;
}
