package org.bradetia.binding.erm;

/**
 * Template of a step repeating its body while (or until) a condition holds.
 */
public interface LoopActivityTemplate extends ActivityTemplate
{
	ProcessLoopType getKind();

	void setKind(ProcessLoopType kind);

	/**
	 * @param condition the condition definition, "java:&lt;class&gt;[,arg]"
	 */
	void setCondition(String condition);

	/**
	 * The body is one ActivityTemplate; a ProcessTemplate can serve as a multi-step body.
	 */
	void setBody(ActivityTemplate body);
}
