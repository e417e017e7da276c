package org.bradetia.binding.erm;

/**
 * A transition between two activities. Its common name is the name of the state its event
 * carries.
 */
public interface Transition extends InformationObject
{
	/**
	 * Both ends are ActivityTemplates, so a nested ProcessTemplate can be a transition's end.
	 */
	ActivityTemplate getFrom();

	void setFrom(ActivityTemplate from);

	ActivityTemplate getTo();

	void setTo(ActivityTemplate to);

	/**
	 * @return the condition definition "java:&lt;class&gt;[,arg]", or null for none
	 */
	String getCondition();

	void setCondition(String condition);
}
