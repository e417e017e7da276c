package org.bradetia.binding.erm;

/**
 * One run of an activity. Dates are ISO date strings, null when unset.
 */
public interface ActivityInstance extends InformationObject
{
	/**
	 * For a ProcessInstance the plan is its Process, which the directory records as tgisParent.
	 */
	ActivityTemplate getPlan();

	void setPlan(ActivityTemplate plan);

	ParameterSet getInputs();

	void setInputs(ParameterSet inputs);

	String getPlannedStartDate();

	void setPlannedStartDate(String plannedStartDate);

	String getPlannedEndDate();

	void setPlannedEndDate(String plannedEndDate);

	String getStartDate();

	void setStartDate(String startDate);

	String getEndDate();

	void setEndDate(String endDate);
}
