package org.bradetia.binding.erm.impl;

import org.bradetia.binding.erm.ApplicationProcess;

/**
 * Property holder implementing {@link ApplicationProcess}.
 */
public class ApplicationProcessImpl extends InformationObjectImpl implements ApplicationProcess
{
	private static final long serialVersionUID = 1L;
}
