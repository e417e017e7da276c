package org.bradetia.lang;

/**
 * Thrown when a required parameter is <code>null</code>.
 */
public class ParameterNullException extends IllegalArgumentException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an exception for the parameter of the given name.
	 * @param paramName the name of the parameter that was <code>null</code>
	 */
	public ParameterNullException(String paramName)
	{
		// For paramName "file" the message reads "parameter file must not be null"; catching
		// IllegalArgumentException also catches this.
		super("parameter " + paramName + " must not be null");
	}
}
