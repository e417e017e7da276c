package org.bradetia.util.thread;

/**
 * A re-entrant mutual exclusion lock owned by a thread. The owning thread may acquire it
 * again; it becomes free when the owner has released it as often as it acquired it.
 * An {@link EventVariable} bound to the mutex lets the owner wait for a signal.
 */
public class Mutex
{
	private Thread owner;
	private int holdCount;

	public Mutex()
	{
		super();
	}

	/**
	 * Takes the mutex, blocking while another thread owns it.
	 * @throws InterruptedException if the thread is interrupted while blocked.
	 */
	public synchronized void acquire() throws InterruptedException
	{
		Thread current = Thread.currentThread();
		// The owner itself never waits here; this is what makes the mutex re-entrant.
		while (owner != null && owner != current)
		{
			wait();
		}
		owner = current;
		// Two acquire() calls by the owner need two release() calls before another thread can take
		// the mutex.
		holdCount++;
	}

	/**
	 * Gives back one hold of the mutex; the last release frees it for other threads.
	 * @throws InterruptedException declared for callers that release in blocking contexts.
	 * @throws IllegalMonitorStateException if the calling thread does not own the mutex.
	 */
	public synchronized void release() throws InterruptedException
	{
		if (owner != Thread.currentThread())
		{
			throw new IllegalMonitorStateException("mutex is not owned by thread " + Thread.currentThread().getName());
		}
		if (--holdCount == 0)
		{
			owner = null;
			// notifyAll wakes every blocked acquire() and restore(); each checks the owner again
			// in its loop.
			notifyAll();
		}
	}

	/**
	 * Frees the mutex completely, whatever the number of holds of the owner.
	 * @return the number of holds given up, to be handed to {@link #restore(int)}.
	 * @throws IllegalMonitorStateException if the calling thread does not own the mutex.
	 */
	synchronized int releaseAll()
	{
		if (owner != Thread.currentThread())
		{
			throw new IllegalMonitorStateException("mutex is not owned by thread " + Thread.currentThread().getName());
		}
		int holds = holdCount;
		holdCount = 0;
		owner = null;
		// Waiting threads are woken so they can take the mutex while the former owner waits on an
		// EventVariable.
		notifyAll();
		return holds;
	}

	/**
	 * Takes the mutex again with the given number of holds. An interrupt does not stop the
	 * wait; it is set again on the thread once the mutex is taken.
	 */
	synchronized void restore(int holds)
	{
		boolean interrupted = false;
		// An interrupt is kept rather than thrown, so the thread never leaves without owning the
		// mutex again.
		while (owner != null)
		{
			try
			{
				wait();
			}
			catch (InterruptedException ex)
			{
				interrupted = true;
			}
		}
		owner = Thread.currentThread();
		// Assigned, not added, because releaseAll() left the count at 0.
		holdCount = holds;
		if (interrupted)
		{
			// The kept interrupt is set again so the caller still sees it.
			Thread.currentThread().interrupt();
		}
	}
}
