/*
 * Holds the result of a calculation; Lombok generates setResult, the only method EvaluationResult
 * declares.
 */
package org.bradetia.binding.erm.impl;

import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.KeyValue;

import lombok.Setter;

/**
 * Property holder implementing {@link EvaluationResult}.
 */
@Setter
public class EvaluationResultImpl extends InformationObjectImpl implements EvaluationResult
{
	private static final long serialVersionUID = 1L;

	private KeyValue result;
}
