/*
 * Stand-in for the object store of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.objects;

import org.bradetia.binding.POID;
import org.bradetia.util.logical.LogicalOperator;

import com.unboundid.ldap.sdk.Filter;

/**
 * A condition on an attribute of the stored entries, e.g. <code>tgisPOID</code> equals a POID.
 */
public class FilterExpression
{
	private final String attribute;
	private final LogicalOperator operator;
	private final Object value;

	/**
	 * @param attribute the attribute of the entries
	 * @param operator the comparison
	 * @param value the value; a POID stands for the entries it matches (its empty parts match
	 *      anything), any other value for its text
	 */
	public FilterExpression(String attribute, LogicalOperator operator, Object value)
	{
		this.attribute = attribute;
		this.operator = operator;
		this.value = value;
	}

	/**
	 * @return the condition as an LDAP filter
	 */
	String toLDAPFilter()
	{
		switch (operator)
		{
			case EQUALS:
				String assertion = value instanceof POID ? ((POID) value).toLDAPSearchExpr() : Filter.encodeValue(String.valueOf(value));
				return "(" + attribute + "=" + assertion + ")";
			default:
				throw new UnsupportedOperationException("operator " + operator);
		}
	}

	@Override
	public String toString()
	{
		return attribute + " " + operator + " " + value;
	}
}
