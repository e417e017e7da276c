/*
 * Holds a loop activity template's loop kind, condition and body template as bean properties set
 * through Lombok setters.
 */
package org.bradetia.binding.erm.impl;

import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.LoopActivityTemplate;
import org.bradetia.binding.erm.ProcessLoopType;

import lombok.Getter;
import lombok.Setter;

/**
 * Property holder implementing {@link LoopActivityTemplate}.
 */
@Setter
public class LoopActivityTemplateImpl extends ActivityTemplateImpl implements LoopActivityTemplate
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only kind gets a Lombok getter; condition and body have setters but no getter declared in
	 * this class.
	 */
	@Getter
	private ProcessLoopType kind;
	private String condition;
	private ActivityTemplate body;
}
