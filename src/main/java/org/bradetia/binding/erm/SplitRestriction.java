package org.bradetia.binding.erm;

/**
 * Restriction of the transitions leaving an activity.
 */
public interface SplitRestriction extends TransitionRestriction
{
}
