package org.bradetia.binding.erm.impl;

import org.bradetia.binding.erm.RouteActivity;

/**
 * Property holder implementing {@link RouteActivity}.
 */
public class RouteActivityImpl extends ActivityImpl implements RouteActivity
{
	private static final long serialVersionUID = 1L;
}
