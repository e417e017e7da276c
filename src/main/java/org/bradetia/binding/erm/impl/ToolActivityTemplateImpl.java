/*
 * Holds the process application that a tool activity template refers to, as a bean property with
 * Lombok-generated accessors.
 */
package org.bradetia.binding.erm.impl;

import org.bradetia.binding.erm.ProcessApplication;
import org.bradetia.binding.erm.ToolActivityTemplate;

import lombok.Getter;
import lombok.Setter;

/**
 * Property holder implementing {@link ToolActivityTemplate}.
 */
@Getter
@Setter
public class ToolActivityTemplateImpl extends ActivityTemplateImpl implements ToolActivityTemplate
{
	private static final long serialVersionUID = 1L;

	private ProcessApplication application;
}
