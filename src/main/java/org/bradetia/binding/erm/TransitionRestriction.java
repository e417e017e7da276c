package org.bradetia.binding.erm;

/**
 * Restriction of the transitions entering or leaving an activity.
 */
public interface TransitionRestriction extends InformationObject
{
	/**
	 * The kind is a RestrictionType, of which XOR is the only constant.
	 */
	RestrictionType getTypeX();

	void setTypeX(RestrictionType type);
}
