package org.bradetia.binding.erm.impl;

import java.util.List;

import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.Process;

/**
 * Property holder implementing {@link Process}; its activities are Activities.
 */
public class ProcessImpl extends ProcessTemplateImpl implements Process
{
	private static final long serialVersionUID = 1L;

	/**
	 * The cast is unchecked, so a non-Activity element stored through setActivities fails only
	 * when it is later read as an Activity.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Activity> getActivities()
	{
		return (List<Activity>) super.getActivities();
	}
}
