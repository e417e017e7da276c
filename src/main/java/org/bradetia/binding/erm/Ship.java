package org.bradetia.binding.erm;

/**
 * A ship, the product of a project.
 */
public interface Ship extends InformationObject
{
}
