/*
 * Holds the definition text of a process application as a single bean property with Lombok
 * accessors.
 */
package org.bradetia.binding.erm.impl;

import org.bradetia.binding.erm.ProcessApplication;

import lombok.Getter;
import lombok.Setter;

/**
 * Property holder implementing {@link ProcessApplication}.
 */
@Getter
@Setter
public class ProcessApplicationImpl extends InformationObjectImpl implements ProcessApplication
{
	private static final long serialVersionUID = 1L;

	private String definition;
}
