package org.bradetia.wrapper.erm;

import java.util.Objects;

import javax.swing.event.EventListenerList;

import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.wrapper.ObjectAttributeChangeListener;
import org.bradetia.wrapper.ObjectAttributeChangedEvent;

/**
 * Holds a process template while it is edited in a form. The attributes the form edits are bean
 * properties of this class (commonName, description) that read and write the template. Each
 * edit that changes a value marks the wrapper as changed and tells the listeners.
 */
public class ProcessTemplateWrapper
{
	private final ProcessTemplate processTemplate;
	private final EventListenerList listeners = new EventListenerList();
	/**
	 * Never reset to false in this class.
	 */
	private boolean changed = false;

	public ProcessTemplateWrapper(ProcessTemplate processTemplate)
	{
		this.processTemplate = processTemplate;
	}

	/**
	 * The wrapped template, with every edit made so far.
	 */
	public ProcessTemplate getProcessTemplate()
	{
		return processTemplate;
	}

	/**
	 * True once an edit has changed an attribute of the template.
	 */
	public boolean isChanged()
	{
		return changed;
	}

	public String getCommonName()
	{
		return processTemplate.getCommonName();
	}

	public void setCommonName(String commonName)
	{
		// Objects.equals also compares nulls. Setting the current value neither marks the wrapper
		// changed nor tells the listeners.
		if (!Objects.equals(commonName, processTemplate.getCommonName())) {
			processTemplate.setCommonName(commonName);
			// The template is updated before the listeners are told, so they read the new value.
			edited();
		}
	}

	public String getDescription()
	{
		return processTemplate.getDescription();
	}

	public void setDescription(String description)
	{
		if (!Objects.equals(description, processTemplate.getDescription())) {
			processTemplate.setDescription(description);
			edited();
		}
	}

	public void addObjectAttributeChangeListener(ObjectAttributeChangeListener listener)
	{
		// Adding the same listener twice makes it be called twice for each edit.
		listeners.add(ObjectAttributeChangeListener.class, listener);
	}

	private void edited()
	{
		changed = true;
		ObjectAttributeChangedEvent ev = new ObjectAttributeChangedEvent(this);
		// getListeners returns a new array, so a listener added while this loop runs is first
		// called at the next edit.
		for (ObjectAttributeChangeListener listener : listeners.getListeners(ObjectAttributeChangeListener.class)) {
			listener.valueChanged(ev);
		}
	}
}
