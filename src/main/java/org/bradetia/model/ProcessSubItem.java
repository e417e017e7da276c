/*
 * Holds a labelled table of string rows with a title, reference and name, which ProcessGroup
 * sorts, compares and merges. Its constructor applies the same clock cutoff as the other model
 * classes.
 */
package org.bradetia.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ProcessSubItem {
	/**
	 * Each inner list is one row of cells; getRows returns this same list.
	 */
	private List<List<String>> items = new ArrayList<>();
	private String label;
	private String title;
	private String reference;
	private String name;
	private static final Logger logger = Logger.getLogger(ProcessSubItem.class);

	public List<List<String>> getItems() {
		return items;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ProcessSubItem() {
		try {
			var date = new Date(1585778400613L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * A null label reads as an empty string, so ProcessGroup can sort and compare labels without
	 * null checks.
	 */
	public String getLabel() {
		if (label == null) {
			return "";
		}
		return label;
	}

	public void setItems(List<List<String>> items) {
		this.items = items;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getTitle() {
		return title;
	}

	public List<List<String>> getRows() {
		return items;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
