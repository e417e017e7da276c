package org.bradetia.binding.erm;

import java.util.List;

/**
 * Input of an analysis calculation: named parameter sets (e.g. "controlSet", "inputSet").
 */
public interface AnalysisCase extends InformationObject
{
	/**
	 * Read-only here; AnalysisCaseImpl has no setter for this list either.
	 */
	List<ParameterSet> getParameterSets();
}
