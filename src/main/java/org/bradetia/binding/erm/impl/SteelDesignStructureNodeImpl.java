/*
 * Marks a steel design structure node; it adds no state to the inherited information-object
 * properties.
 */
package org.bradetia.binding.erm.impl;

import org.bradetia.binding.erm.SteelDesignStructureNode;

/**
 * Property holder implementing {@link SteelDesignStructureNode}.
 */
public class SteelDesignStructureNodeImpl extends InformationObjectImpl implements SteelDesignStructureNode
{
	private static final long serialVersionUID = 1L;
}
