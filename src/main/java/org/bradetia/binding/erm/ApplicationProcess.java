package org.bradetia.binding.erm;

/**
 * An application run as a process.
 */
public interface ApplicationProcess extends InformationObject
{
}
