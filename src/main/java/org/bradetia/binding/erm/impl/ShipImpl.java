package org.bradetia.binding.erm.impl;

import org.bradetia.binding.erm.Ship;

/**
 * Property holder implementing {@link Ship}.
 */
public class ShipImpl extends InformationObjectImpl implements Ship
{
	private static final long serialVersionUID = 1L;
}
