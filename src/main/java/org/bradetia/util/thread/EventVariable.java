package org.bradetia.util.thread;

/**
 * A condition variable bound to a {@link Mutex}. A thread that owns the mutex waits for a
 * signal; while it waits, the mutex is free for other threads, and it owns the mutex again
 * (with all of its holds) when the wait returns, also when the wait ends by an interrupt.
 * A signal wakes the threads waiting at that moment; a signal with no waiter is not kept.
 */
public class EventVariable
{
	private final Mutex mutex;

	/**
	 * Counts the signals, so that a waiter can tell a signal sent after it began to wait.
	 */
	private long signalCount = 0;

	/**
	 * @param mutex the mutex that waiting threads own.
	 */
	public EventVariable(Mutex mutex)
	{
		this.mutex = mutex;
	}

	/**
	 * Waits until the variable is signalled.
	 * @throws InterruptedException if the thread is interrupted while waiting.
	 * @throws IllegalMonitorStateException if the calling thread does not own the mutex.
	 */
	public void waitForSignal() throws InterruptedException
	{
		timedWaitForSignal(0);
	}

	/**
	 * Waits until the variable is signalled or the time is up.
	 * @param ms the longest wait in milliseconds; 0 waits without limit.
	 * @throws InterruptedException if the thread is interrupted while waiting.
	 * @throws IllegalMonitorStateException if the calling thread does not own the mutex.
	 */
	public void timedWaitForSignal(long ms) throws InterruptedException
	{
		long seen;
		synchronized (this)
		{
			seen = signalCount;
		}
		// A signal sent after this point changes signalCount, so it is not lost while the
		// mutex is being released.
		int holds = mutex.releaseAll();
		try
		{
			synchronized (this)
			{
				// The deadline is fixed once, so wake-ups without a signal do not stretch the
				// total wait. A negative ms puts it in the past and returns at once.
				long deadline = System.currentTimeMillis() + ms;
				// Any change of the count since the wait began ends the wait, however many signals
				// came; wake-ups without a signal loop back.
				while (signalCount == seen)
				{
					if (ms == 0)
					{
						wait();
					}
					else
					{
						long left = deadline - System.currentTimeMillis();
						if (left <= 0)
						{
							// A timeout returns normally, so the caller cannot tell it from a
							// signal.
							break;
						}
						wait(left);
					}
				}
			}
		}
		finally
		{
			// This runs in finally, so the thread owns the mutex again with all its holds even
			// when wait() throws InterruptedException.
			mutex.restore(holds);
		}
	}

	/**
	 * Wakes the threads that are waiting for this variable.
	 */
	public synchronized void signal()
	{
		signalCount++;
		notifyAll();
	}
}
