package org.bradetia.jeb;

/**
 * Thrown when a persistent object cannot be found by its identifier.
 */
public class ObjectNotFoundException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the identifier or description of the missing object
	 */
	public ObjectNotFoundException(String message)
	{
		// Unchecked, so methods that throw it need not declare it.
		super(message);
	}
}
