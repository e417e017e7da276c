// Stand-in for the application framework host (org.bradetia.appfw), which this machine lacks:
// the framework's form that edits an object through its wrapper, laid out by an ObjGUI description.
package org.bradetia.appfw.objgui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.bradetia.wrapper.guispec.Attribute;
import org.bradetia.wrapper.guispec.ObjGUI;
import org.bradetia.wrapper.guispec.Separator;

/**
 * A form with one labelled text field per {@link Attribute} of an {@link ObjGUI} and a line per
 * {@link Separator}. The attribute name is a String bean property of the wrapper W: the field
 * shows the wrapper's value, and each edit whose text passes the attribute's validation is
 * written to the wrapper at once (the wrapper then tells its listeners). Text that fails the
 * validation is marked and not written.
 */
public class FormPanel<W> extends JPanel
{
	private static final Color INVALID = new Color(255, 200, 200);
	private static final Color VALID = UIManager.getColor("TextField.background");

	private final Map<Attribute, JTextField> fields = new LinkedHashMap<Attribute, JTextField>();
	private W wrapper;
	/** Set while setWrapper fills the fields, so that filling is not taken as an edit. */
	private boolean filling = false;

	public FormPanel(ObjGUI objGUI)
	{
		super(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4, 6, 4, 6);
		c.anchor = GridBagConstraints.WEST;
		int row = 0;
		for (Object entry : objGUI.getEntries()) {
			c.gridy = row++;
			if (entry instanceof Attribute) {
				final Attribute attribute = (Attribute) entry;
				final JTextField field = new JTextField(40);
				field.getDocument().addDocumentListener(new DocumentListener()
				{
					public void insertUpdate(DocumentEvent ev)
					{
						edited(attribute, field);
					}

					public void removeUpdate(DocumentEvent ev)
					{
						edited(attribute, field);
					}

					public void changedUpdate(DocumentEvent ev)
					{
					}
				});
				fields.put(attribute, field);

				c.gridx = 0;
				c.gridwidth = 1;
				c.fill = GridBagConstraints.NONE;
				add(new JLabel(attribute.getLabel()), c);
				c.gridx = 1;
				c.fill = GridBagConstraints.HORIZONTAL;
				add(field, c);
			} else if (entry instanceof Separator) {
				c.gridx = 0;
				c.gridwidth = 2;
				c.fill = GridBagConstraints.HORIZONTAL;
				add(new JSeparator(), c);
			}
		}
	}

	/**
	 * Shows the values of this wrapper; later edits go to it.
	 */
	public void setWrapper(W wrapper)
	{
		this.wrapper = wrapper;
		filling = true;
		try {
			for (Map.Entry<Attribute, JTextField> entry : fields.entrySet()) {
				Object value = invoke(property(entry.getKey()).getReadMethod());
				entry.getValue().setText(value == null ? "" : value.toString());
				entry.getValue().setBackground(VALID);
			}
		} finally {
			filling = false;
		}
	}

	private void edited(Attribute attribute, JTextField field)
	{
		if (filling || wrapper == null) {
			return;
		}
		String text = field.getText();
		if (attribute.getValidation() != null && !attribute.getValidation().accepts(text)) {
			field.setBackground(INVALID);
			return;
		}
		field.setBackground(VALID);
		invoke(property(attribute).getWriteMethod(), text);
	}

	private PropertyDescriptor property(Attribute attribute)
	{
		try {
			return new PropertyDescriptor(attribute.getName(), wrapper.getClass());
		} catch (IntrospectionException ex) {
			throw new IllegalStateException(
				"no property " + attribute.getName() + " in " + wrapper.getClass().getName(), ex);
		}
	}

	private Object invoke(Method method, Object... args)
	{
		try {
			return method.invoke(wrapper, args);
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException("cannot call " + method, ex);
		} catch (InvocationTargetException ex) {
			throw new IllegalStateException("call of " + method + " failed", ex.getCause());
		}
	}
}
