/*
 * Holds a process instance's creator, parameter set, parents and produced information objects, on
 * top of the inherited activity-instance state.
 */
package org.bradetia.binding.erm.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.ProcessInstance;

import lombok.Getter;
import lombok.Setter;

/**
 * Property holder implementing {@link ProcessInstance}.
 */
public class ProcessInstanceImpl extends ActivityInstanceImpl implements ProcessInstance
{
	private static final long serialVersionUID = 1L;

	@Getter
	@Setter
	private String creator;
	@Getter
	private List<InformationObject> products;
	@Getter
	@Setter
	private ParameterSet parameters;
	@Getter
	@Setter
	private List parents;

	@Override
	public void setProducts(Collection<? extends InformationObject> products)
	{
		// Copies into a new ArrayList, so any collection, such as a HashSet, can be stored as a
		// List and later changes to the caller's collection do not show here; null stays null.
		this.products = products == null ? null : new ArrayList<>(products);
	}
}
