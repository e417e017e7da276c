package org.bradetia.binding.erm.impl;

import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.LoopActivity;
import org.bradetia.binding.erm.ProcessLoopType;

import lombok.Getter;
import lombok.Setter;

/**
 * Property holder implementing {@link LoopActivity}.
 */
@Getter
@Setter
public class LoopActivityImpl extends ActivityImpl implements LoopActivity
{
	private static final long serialVersionUID = 1L;

	private ProcessLoopType kind;
	private String condition;
	private ActivityTemplate body;
}
