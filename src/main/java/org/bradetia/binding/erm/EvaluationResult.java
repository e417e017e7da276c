package org.bradetia.binding.erm;

/**
 * Result of an analysis calculation.
 */
public interface EvaluationResult extends InformationObject
{
	/**
	 * Write-only: neither this interface nor its implementation has a getter.
	 */
	void setResult(KeyValue result);
}
