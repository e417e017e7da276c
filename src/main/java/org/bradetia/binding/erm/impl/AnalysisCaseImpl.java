/*
 * Holds the parameter sets of an analysis case, with Lombok generating the getter and no setter.
 */
package org.bradetia.binding.erm.impl;

import java.util.List;

import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.ParameterSet;

import lombok.Getter;

/**
 * Property holder implementing {@link AnalysisCase}.
 */
@Getter
public class AnalysisCaseImpl extends InformationObjectImpl implements AnalysisCase
{
	private static final long serialVersionUID = 1L;

	private List<ParameterSet> parameterSets;
}
