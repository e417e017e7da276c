package org.bradetia.util.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * A pool of worker threads that run queued requests. When a worker has run a request, it
 * adds the request to the list of finished requests while holding {@link #evFlag} and
 * signals {@link #evRequestFinished}; a monitor thread takes the finished requests with
 * {@link #getDone(boolean) getDone(true)}.
 * The workers are started by the first {@link #addRequest(Runnable)}.
 */
public class ThreadPool
{
	private static final Logger log = Logger.getLogger(ThreadPool.class);

	private final String name;
	private final int nThreads;
	private final boolean daemon;
	private final BlockingQueue<Runnable> requests = new LinkedBlockingQueue<>();
	private final List<Thread> workers = new ArrayList<>();
	/**
	 * Not final because getDone(true) replaces it; read and replaced only while evFlag is owned.
	 */
	private List<Runnable> done = new ArrayList<>();

	/**
	 * Guards the list of finished requests.
	 */
	public final Mutex evFlag = new Mutex();

	/**
	 * Signalled on {@link #evFlag} whenever a request has finished.
	 */
	public final EventVariable evRequestFinished = new EventVariable(evFlag);

	/**
	 * @param name the name of the pool, which also names its threads.
	 * @param nThreads the number of worker threads.
	 * @param daemon whether the worker threads are daemon threads.
	 */
	public ThreadPool(String name, int nThreads, boolean daemon)
	{
		this.name = name;
		this.nThreads = nThreads;
		this.daemon = daemon;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns the requests that have finished. The caller must own {@link #evFlag}.
	 * @param take if true, the finished requests are handed over and the pool starts
	 *  a new, empty list; if false, the pool's own list is returned.
	 * @return List<Runnable>
	 */
	public List<Runnable> getDone(boolean take)
	{
		// Ownership of evFlag is not checked here; the caller must hold it.
		List<Runnable> finished = done;
		if (take)
		{
			done = new ArrayList<>();
		}
		return finished;
	}

	/**
	 * Queues a request to be run by the next free worker.
	 * @param request the request to run.
	 * @throws InterruptedException if the thread is interrupted while queueing.
	 */
	public void addRequest(Runnable request) throws InterruptedException
	{
		// Two first callers start a single set of workers. After stopThreads() has cleared the
		// list, the next call starts a new set.
		synchronized (workers)
		{
			if (workers.isEmpty())
			{
				startThreads();
			}
		}
		requests.put(request);
	}

	private void startThreads()
	{
		for (int i = 0; i < nThreads; i++)
		{
			// Workers are named after the pool and their index, e.g. "calc 0" and "calc 1".
			Thread worker = new Thread(this::work, name + " " + i);
			worker.setDaemon(daemon);
			// Each worker is listed before it starts, and this runs while the workers lock is
			// held. isWorker() therefore waits for the lock and then finds the new thread.
			workers.add(worker);
			worker.start();
		}
	}

	private boolean isWorker(Thread thread)
	{
		synchronized (workers)
		{
			return workers.contains(thread);
		}
	}

	private void work()
	{
		try
		{
			// A request may swallow the interrupt of stopThreads(), so the worker also ends once
			// it is no longer one of the pool's workers.
			while (isWorker(Thread.currentThread()))
			{
				// take() blocks while the queue is empty; an interrupt from stopThreads() ends the
				// wait.
				Runnable request = requests.take();
				try
				{
					request.run();
				}
				catch (RuntimeException ex)
				{
					log.error("request of pool '" + name + "' failed", ex);
				}
				// A failed request is still reported as finished. If the worker is interrupted
				// while waiting here, its request is not added to done.
				evFlag.acquire();
				try
				{
					done.add(request);
					evRequestFinished.signal();
				}
				finally
				{
					evFlag.release();
				}
			}
		}
		catch (InterruptedException irex)
		{
			// interrupted by stopThreads()
		}
		log.debug("worker " + Thread.currentThread().getName() + " stopped");
	}

	/**
	 * Interrupts the worker threads; a worker ends once its current request returns.
	 * Requests still queued stay queued for workers started by a later {@link #addRequest}.
	 */
	public void stopThreads()
	{
		synchronized (workers)
		{
			for (Thread worker : workers)
			{
				worker.interrupt();
			}
			// Clearing the list makes workers that swallowed the interrupt stop at their next
			// check, and lets a later addRequest start new workers.
			workers.clear();
		}
	}

	/**
	 * Drops the queued requests and stops the worker threads.
	 */
	public void shutdown()
	{
		// The queue is emptied first, so workers about to be stopped do not start the requests
		// that were queued.
		requests.clear();
		stopThreads();
	}
}
