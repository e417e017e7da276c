package org.bradetia.util.progress;

import java.util.EventObject;

/**
 * A progress report of a {@link ProgressSensor}.
 */
public class ProgressEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String details;
	private final int completion;
	private final int progress;

	/**
	 * Constructs a progress report.
	 * @param source the reporting object
	 * @param name the name of the work
	 * @param details a description of the current step
	 * @param completion the value at which the work is complete
	 * @param progress the value reached
	 */
	public ProgressEvent(Object source, String name, String details, int completion, int progress)
	{
		// EventObject rejects a null source with an IllegalArgumentException.
		super(source);
		this.name = name;
		this.details = details;
		this.completion = completion;
		this.progress = progress;
	}

	@Override
	public String toString()
	{
		// Example: "import: 3/10 rows"; progress is not checked against completion.
		return name + ": " + progress + "/" + completion + " " + details;
	}
}
