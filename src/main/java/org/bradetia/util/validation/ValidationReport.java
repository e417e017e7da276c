package org.bradetia.util.validation;

import java.util.ArrayList;
import java.util.List;

import org.bradetia.binding.POID;

/**
 * Errors found while validating an object.
 */
public class ValidationReport
{
	private final POID subject;
	private final List<String> errors = new ArrayList<>();

	/**
	 * @param subject the POID of the validated object
	 */
	public ValidationReport(POID subject)
	{
		this.subject = subject;
	}

	/**
	 * @param message the description of an error
	 */
	public void addError(String message)
	{
		// Messages are kept in the order added, duplicates included.
		errors.add(message);
	}

	/**
	 * @return true if an error was added
	 */
	public boolean hasErrors()
	{
		return !errors.isEmpty();
	}

	@Override
	public String toString()
	{
		// Example: "validation of <subject>: 2 errors [a, b]".
		return "validation of " + subject + ": " + errors.size() + " errors " + errors;
	}
}
