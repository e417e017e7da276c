package org.bradetia.binding.erm;

import java.util.List;

/**
 * A parameter: a key with a value in text form and its type, or a key with nested KeyValues.
 */
public interface KeyValue extends InformationObject
{
	String getKey();

	void setKey(String key);

	String getValue();

	void setValue(String value);

	/**
	 * The value stays text; this type tells whether to read it as string or boolean.
	 */
	ValueType getTypeX();

	void setTypeX(ValueType type);

	/**
	 * @param elements the nested KeyValues of a structured value
	 */
	void setElements(List<KeyValue> elements);
}
