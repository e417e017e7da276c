package org.bradetia.util.config;

/**
 * Base class of the configurations of applications and adapters. Subclasses are instantiated
 * reflectively through their public no-argument constructor and read through their getters.
 */
public class Configuration
{
	/**
	 * Constructs a configuration.
	 */
	public Configuration()
	{
	}
}
