package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.List;

/**
 * One run of a Process; its plan is the Process.
 */
public interface ProcessInstance extends ActivityInstance
{
	/**
	 * @return the user id of the creator
	 */
	String getCreator();

	/**
	 * Stored in the directory as tgisCreator, as plain text rather than a POID.
	 */
	void setCreator(String creator);

	/**
	 * @return the objects produced by this run
	 */
	List<InformationObject> getProducts();

	void setProducts(Collection<? extends InformationObject> products);

	ParameterSet getParameters();

	void setParameters(ParameterSet parameters);

	List getParents();

	void setParents(List parents);
}
