package org.bradetia.wrapper.guispec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Description of a form for editing an object: its attribute fields and separators in the order
 * they are shown. Read by JAXB from XML such as
 * <pre>
 * &lt;objgui&gt;
 *     &lt;attribute name="commonName" label="Name"&gt;&lt;validation pattern=".+"/&gt;&lt;/attribute&gt;
 *     &lt;separator/&gt;
 *     &lt;attribute name="description" label="Description"/&gt;
 * &lt;/objgui&gt;
 * </pre>
 */
@XmlRootElement(name = "objgui")
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjGUI
{
	/**
	 * The element name picks the class, so entries holds only Attribute and Separator objects;
	 * readers tell them apart with instanceof.
	 */
	@XmlElements({
		@XmlElement(name = "attribute", type = Attribute.class),
		@XmlElement(name = "separator", type = Separator.class)
	})
	private List<Object> entries = new ArrayList<Object>();

	public ObjGUI()
	{
	}

	/**
	 * The {@link Attribute} and {@link Separator} entries in document order.
	 */
	public List<Object> getEntries()
	{
		// This is the live list, not a copy.
		return entries;
	}
}
