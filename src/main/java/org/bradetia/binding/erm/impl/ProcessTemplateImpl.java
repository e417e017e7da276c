/*
 * Holds a process template's activities, transitions and parameter sets, and walks nested
 * templates: process templates among the activities are collected recursively, and their
 * transitions are merged with this template's own.
 */
package org.bradetia.binding.erm.impl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Transition;

import lombok.Getter;
import lombok.Setter;

/**
 * Property holder implementing {@link ProcessTemplate}.
 */
public class ProcessTemplateImpl extends ActivityTemplateImpl implements ProcessTemplate
{
	private static final long serialVersionUID = 1L;

	private List<? extends ActivityTemplate> activities;
	@Getter
	@Setter
	private List<Transition> transitions;
	@Getter
	@Setter
	private ParameterSet parameters;
	@Getter
	@Setter
	private ParameterSet inputs;
	@Getter
	@Setter
	private ParameterSet outputs;

	@Override
	public List<? extends ActivityTemplate> getActivities()
	{
		return activities;
	}

	@Override
	public void setActivities(List<ActivityTemplate> activities)
	{
		this.activities = activities;
	}

	/**
	 * Returns only the nested process templates, depth first and in the order first reached; this
	 * template is left out unless it nests itself.
	 */
	@Override
	public Set<ProcessTemplate> getAllActivities()
	{
		Set<ProcessTemplate> all = new LinkedHashSet<>();
		collectProcessTemplates(this, all);
		return all;
	}

	private static void collectProcessTemplates(ProcessTemplate parent, Set<ProcessTemplate> all)
	{
		if (parent.getActivities() == null)
			return;
		for (ActivityTemplate act : parent.getActivities())
		{
			// add is false for a template already seen, so each is walked once; if A holds B and C
			// and B holds C, the result is [B, C].
			if (act instanceof ProcessTemplate && all.add((ProcessTemplate) act))
				collectProcessTemplates((ProcessTemplate) act, all);
		}
	}

	/**
	 * Own transitions come first, then the nested ones; the LinkedHashSet drops duplicates and
	 * keeps that order.
	 */
	@Override
	public Set<Transition> getAllTransitions()
	{
		Set<Transition> all = new LinkedHashSet<>();
		if (transitions != null)
			all.addAll(transitions);
		for (ProcessTemplate nested : getAllActivities())
		{
			if (nested.getTransitions() != null)
				all.addAll(nested.getTransitions());
		}
		return all;
	}

	@Override
	public Set<Transition> getIncomingTransitions()
	{
		return new LinkedHashSet<>(getReferencesFrom(Transition.class, "To"));
	}

	@Override
	public ProcessTemplate getProcessTemplate()
	{
		// The first template listing this one among its Activities, or null if none does.
		List<ProcessTemplate> parents = getReferencesFrom(ProcessTemplate.class, "Activities");
		return parents.isEmpty() ? null : parents.get(0);
	}
}
