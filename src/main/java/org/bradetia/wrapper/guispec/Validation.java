package org.bradetia.wrapper.guispec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Check of the text entered in a form field: the whole text must match a regular expression.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Validation
{
	@XmlAttribute(required = true)
	private String pattern;

	public Validation()
	{
	}

	/**
	 * True if the whole text matches the pattern.
	 */
	public boolean accepts(String text)
	{
		// String.matches needs the whole text to match: ".+" rejects "", and "a.*" accepts "abc"
		// but not "xabc".
		return text.matches(pattern);
	}
}
