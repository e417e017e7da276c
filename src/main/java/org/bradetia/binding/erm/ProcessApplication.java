package org.bradetia.binding.erm;

/**
 * The application carrying out a tool activity.
 */
public interface ProcessApplication extends InformationObject
{
	/**
	 * @return the definition, e.g. "java:&lt;class&gt;"
	 */
	String getDefinition();

	/**
	 * The definition is text; nothing in this type loads the named class.
	 */
	void setDefinition(String definition);
}
