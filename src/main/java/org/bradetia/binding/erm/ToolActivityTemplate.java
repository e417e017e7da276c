package org.bradetia.binding.erm;

/**
 * Template of a step carried out by a ProcessApplication.
 */
public interface ToolActivityTemplate extends ActivityTemplate
{
	/**
	 * The application whose definition, e.g. "java:<class>", carries out this step.
	 */
	ProcessApplication getApplication();

	void setApplication(ProcessApplication application);
}
