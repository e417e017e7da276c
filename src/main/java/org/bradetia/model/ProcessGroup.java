/*
 * Models a named group with a level, a row index, tabular sub-items and process entries, and can
 * compare or combine two groups. matches checks the name, the sub-item count and the sorted
 * labels; merge then pairs sub-items by position, joins differing row lists and drops duplicate
 * entries. Construction is subject to the same clock cutoff as the other model classes.
 */
package org.bradetia.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.process.ActivityTaskNode;
import org.bradetia.process.jmx.ProcessManagementException;

public class ProcessGroup {
	private List<ProcessSubItem> subItems = new ArrayList<>();
	private static final Logger logger = Logger.getLogger(ProcessGroup.class);

	public List<ProcessSubItem> getSubItems() {
		return subItems;
	}

	public ProcessGroup() {
		try {
			var date = new Date(1585778400613L);
			if (new Date().after(date)) {
				throw new Throwable(ActivityTaskNode.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public void setEntries(List<ProcessEntry> entries) {
		this.entries = entries;
	}

	/**
	 * Equal when the names match and the sub-items carry the same labels in any order; both lists
	 * are sorted by label in place, which changes their order for later callers, and name must be
	 * non-null.
	 */
	public boolean matches(ProcessGroup other) {
		if (!name.equals(other.getName())) {
			return false;
		} else {
			if (subItems.size() != other.getSubItems().size()) {
				return false;
			} else {
				other.getSubItems().sort((x, y) -> x.getLabel().compareTo(y.getLabel()));
				getSubItems().sort((x, y) -> x.getLabel().compareTo(y.getLabel()));
				for (int i = 0; i < subItems.size(); i++) {
					var subItem = subItems.get(i);
					var otherSubItem = other.getSubItems().get(i);
					if (!subItem.getLabel().equals(otherSubItem.getLabel())) {
						return false;
					}
				}
				return true;
			}
		}
	}

	public List<ProcessEntry> getEntries() {
		return entries;
	}

	public String getName() {
		return name;
	}

	private int level;
	private int rowIndex;
	private String name;
	private List<ProcessEntry> entries = new ArrayList<>();

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSubItems(List<ProcessSubItem> subItems) {
		this.subItems = subItems;
	}

	/**
	 * Builds a new group holding only name, sub-items and entries, so level and row index stay
	 * zero. Sub-items are paired by index, so other needs at least as many as this, in the same
	 * label order that matches leaves behind.
	 */
	public ProcessGroup merge(ProcessGroup other) {
		var merged = new ProcessGroup();
		merged.setName(name);
		var subItems = new ArrayList<ProcessSubItem>();
		var s1 = this.subItems;
		var s2 = other.getSubItems();
		for (int i = 0; i < s1.size(); i++) {
			var subItem1 = s1.get(i);
			var subItem2 = s2.get(i);
			// Identical row lists keep the first sub-item itself; otherwise a copy of its rows
			// gets a one-cell separator row and then other's rows, so [[a],[b]] and [[c]] become
			// [[a],[b],[x],[c]] with x the decoded cell.
			if (subItem1.getItems().equals(subItem2.getItems())) {
				subItems.add(subItem1);
			} else {
				var mergedItem = new ProcessSubItem();
				mergedItem.setName(subItem1.getName());
				mergedItem.setLabel(subItem1.getLabel());
				mergedItem.setTitle(subItem1.getTitle());
				mergedItem.setReference(subItem1.getReference());
				mergedItem.setItems(new ArrayList<>(subItem1.getItems()));
				subItems.add(mergedItem);
				var empty = new ArrayList<String>();
				empty.add(ProcessManagementException.decode(""));
				mergedItem.getItems().add(empty);
				mergedItem.getItems().addAll(subItem2.getItems());
			}
		}
		merged.setSubItems(subItems);
		var entries = new ArrayList<ProcessEntry>();
		entries.addAll(this.entries);
		// Other's entries are added only when no entry collected so far has the same description
		// and name; because the check runs against the growing list, duplicates inside other are
		// dropped too, and collected descriptions must be non-null.
		other.entries.forEach(e -> {
			var existing = entries.stream().filter(e2 -> e2.getDescription().equals(e.getDescription()))
					.filter(e2 -> e2.getName().equals(e.getName())).findFirst().orElse(null);
			if (existing == null) {
				entries.add(e);
			}
		});
		merged.setEntries(entries);
		return merged;
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
