package org.bradetia.binding.erm;

/**
 * A step of a Process that only routes the flow.
 */
public interface RouteActivity extends Activity, RouteActivityTemplate
{
}
