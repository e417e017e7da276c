package org.bradetia.binding.erm;

/**
 * Template of a step repeating its body while (or until) a condition holds.
 */
public interface LoopActivityTemplate extends ActivityTemplate
{
	ProcessLoopType getKind();

	void setKind(ProcessLoopType kind);

	/**
	 * @return the condition definition, "java:&lt;class&gt;[,arg]"
	 */
	String getCondition();

	void setCondition(String condition);

	ActivityTemplate getBody();

	void setBody(ActivityTemplate body);
}
