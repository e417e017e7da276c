package org.bradetia.binding.erm;

/**
 * Template of a step that only routes the flow.
 */
public interface RouteActivityTemplate extends ActivityTemplate
{
}
