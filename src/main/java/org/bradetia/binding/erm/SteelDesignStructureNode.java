package org.bradetia.binding.erm;

/**
 * A node of the steel design structure of a product.
 */
public interface SteelDesignStructureNode extends InformationObject
{
}
