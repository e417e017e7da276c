package org.bradetia.binding.erm;

/**
 * Restriction of the transitions entering an activity.
 */
public interface JoinRestriction extends TransitionRestriction
{
}
