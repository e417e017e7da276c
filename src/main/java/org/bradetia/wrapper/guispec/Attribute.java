package org.bradetia.wrapper.guispec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One editable field of a form: the bean property of the edited wrapper it shows, the label in
 * front of it and an optional check of the entered text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Attribute
{
	@XmlAttribute(required = true)
	private String name;

	@XmlAttribute
	private String label;

	@XmlElement
	private Validation validation;

	/**
	 * JAXB needs the no-argument constructor.
	 */
	public Attribute()
	{
	}

	/**
	 * The name of the wrapper's bean property, e.g. "commonName".
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * The label shown in front of the field; the name when the XML gives none.
	 */
	public String getLabel()
	{
		// Only a missing label falls back to the name; label="" stays empty.
		return label != null ? label : name;
	}

	/**
	 * The check of entered text, or null when any text is taken.
	 */
	public Validation getValidation()
	{
		return validation;
	}
}
