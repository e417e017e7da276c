/*
 * Property holder for a step of a process: Lombok generates getParameters, and the template
 * properties come from ActivityTemplateImpl.
 */
package org.bradetia.binding.erm.impl;

import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.ParameterSet;

import lombok.Getter;

/**
 * Property holder implementing {@link Activity}.
 */
@Getter
public class ActivityImpl extends ActivityTemplateImpl implements Activity
{
	private static final long serialVersionUID = 1L;

	private ParameterSet parameters;
}
