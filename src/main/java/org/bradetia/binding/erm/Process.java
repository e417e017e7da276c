package org.bradetia.binding.erm;

import java.util.List;

/**
 * A process made from a ProcessTemplate: its activities are Activities, and its instances are
 * ProcessInstances.
 */
public interface Process extends Activity, ProcessTemplate
{
	/**
	 * Narrows the template's List<? extends ActivityTemplate> to Activities by covariant override.
	 */
	@Override
	List<Activity> getActivities();
}
