/*
 * Holds a key, a value, its value type and nested key-value elements as Lombok-generated bean
 * properties.
 */
package org.bradetia.binding.erm.impl;

import java.util.List;

import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ValueType;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Property holder implementing {@link KeyValue}.
 */
@Getter
@Setter
public class KeyValueImpl extends InformationObjectImpl implements KeyValue
{
	private static final long serialVersionUID = 1L;

	private String key;
	private String value;
	private ValueType typeX;
	/**
	 * Only a setter is generated for elements; no getter for it is declared in this class.
	 */
	@Getter(AccessLevel.NONE)
	private List<KeyValue> elements;
}
