package org.bradetia.framework.events;

/**
 * A task reports how far its work has come.
 */
public class ProgressEvent extends FrameworkEvent
{
	private final String state;
	/**
	 * There is no range check, so percent is kept as given, even outside 0 to 100.
	 */
	private final int percent;

	/**
	 * @param source the task the event is about.
	 * @param state a text describing the current processing state.
	 * @param percent the part of the work done, in percent.
	 */
	public ProgressEvent(Object source, String state, int percent)
	{
		super(source);
		this.state = state;
		this.percent = percent;
	}
}
