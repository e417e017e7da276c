package org.bradetia.wrapper.guispec;

/**
 * A dividing line between the fields of a form.
 */
public class Separator
{
	/**
	 * It has no fields; its place in ObjGUI's entries is all it carries.
	 */
	public Separator()
	{
	}
}
