package org.bradetia.gui.util;

import javax.swing.SwingUtilities;

/**
 * Does slow work off the Swing event dispatch thread and then hands its result to the event
 * dispatch thread. {@link #construct()} runs on a new thread; when it returns, its value is kept
 * and {@link #finished()} runs on the event dispatch thread. If construct() throws, the exception
 * ends the worker thread and finished() is not called.
 * <p>
 * Subclasses are mostly anonymous classes inside a GUI component that use that component's
 * members unqualified, so this class declares no members beyond the ones below.
 */
public abstract class SwingWorkerThread
{
	/**
	 * The parameters given to the constructor, for use by construct().
	 */
	protected Object[] params;

	/**
	 * volatile, so a value written by the worker thread is seen by the event dispatch thread and
	 * by other callers.
	 */
	private volatile Object value;

	public SwingWorkerThread(Object[] params)
	{
		this.params = params;
	}

	/**
	 * Does the work; runs on the worker thread.
	 *
	 * @return the value that {@link #getValue()} returns afterwards
	 */
	public abstract Object construct();

	/**
	 * Runs on the event dispatch thread after construct() has returned. Does nothing unless
	 * overridden.
	 */
	public void finished()
	{
	}

	/**
	 * The value construct() returned, or null while it has not returned.
	 */
	public Object getValue()
	{
		return value;
	}

	/**
	 * Starts the worker thread and returns at once.
	 */
	public void start()
	{
		Thread worker = new Thread(new Runnable()
		{
			public void run()
			{
				// Stored before finished() is queued, so getValue() inside finished() always
				// returns it.
				value = construct();
				// Not reached when construct() throws, so finished() does not run.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						finished();
					}
				});
			}
		}, getClass().getName());
		// Each call starts another thread that runs construct() again.
		worker.start();
	}
}
