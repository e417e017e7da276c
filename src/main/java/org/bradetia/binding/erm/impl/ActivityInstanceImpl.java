/*
 * Lombok-generated getters and setters hold the properties of one run, while the POID, common name
 * and commit flag come from InformationObjectImpl.
 */
package org.bradetia.binding.erm.impl;

import org.bradetia.binding.erm.ActivityInstance;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.ParameterSet;

import lombok.Getter;
import lombok.Setter;

/**
 * Property holder implementing {@link ActivityInstance}.
 */
@Getter
@Setter
public class ActivityInstanceImpl extends InformationObjectImpl implements ActivityInstance
{
	private static final long serialVersionUID = 1L;

	/**
	 * Read through getPlan, so getReferencesFrom(ActivityInstance.class, "Plan") finds the runs of
	 * a template.
	 */
	private ActivityTemplate plan;
	private ParameterSet inputs;
	private String plannedStartDate;
	private String plannedEndDate;
	private String startDate;
	private String endDate;
}
