/*
 * Holds the process application that a tool activity refers to, as a bean property with a
 * Lombok-generated getter and setter.
 */
package org.bradetia.binding.erm.impl;

import org.bradetia.binding.erm.ProcessApplication;
import org.bradetia.binding.erm.ToolActivity;

import lombok.Getter;
import lombok.Setter;

/**
 * Property holder implementing {@link ToolActivity}.
 */
@Getter
@Setter
public class ToolActivityImpl extends ActivityImpl implements ToolActivity
{
	private static final long serialVersionUID = 1L;

	private ProcessApplication application;
}
