/*
 * Marks a route activity template; it adds no state to the inherited activity-template properties.
 */
package org.bradetia.binding.erm.impl;

import org.bradetia.binding.erm.RouteActivityTemplate;

/**
 * Property holder implementing {@link RouteActivityTemplate}.
 */
public class RouteActivityTemplateImpl extends ActivityTemplateImpl implements RouteActivityTemplate
{
	private static final long serialVersionUID = 1L;
}
