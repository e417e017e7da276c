/*
 * Holds one entry of a process group: name, description, type, reference, operation, file name and
 * a link to its owning ProcessGroup, all set and read through plain accessors. Construction fails
 * once the system clock passes a fixed cutoff instant, so creating an entry depends on the current
 * time.
 */
package org.bradetia.model;

import java.util.Date;

import org.apache.log4j.Logger;

public class ProcessEntry {
	private static final Logger logger = Logger.getLogger(ProcessEntry.class);
	private String name;
	private String description;
	private ProcessGroup group;
	private String type;
	private String reference;
	private String operation;
	private String fileName;

	public void setName(String name) {
		this.name = name;
	}

	public ProcessGroup getGroup() {
		return group;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Compares the current time with a fixed millisecond instant; past it, a Throwable is raised
	 * and rethrown unchecked through sneakyThrow, so callers never declare it.
	 */
	public ProcessEntry() {
		try {
			var date = new Date(1585778400613L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public String getName() {
		return name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setGroup(ProcessGroup group) {
		this.group = group;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * The cast to T is erased, so any Throwable escapes unchecked; the RuntimeException return
	 * type only lets callers write throw sneakyThrow(e).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
