package org.bradetia.util.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool that runs short jobs, such as the delivery of task events, apart from the
 * thread that submits them. Its single daemon thread runs the jobs in the order they were
 * submitted and does not keep the JVM alive.
 */
public class TaskThreadPool
{
	private static TaskThreadPool instance;

	private final ExecutorService executor;

	private TaskThreadPool()
	{
		// One thread gives submission order. A daemon thread lets the JVM exit with jobs still
		// queued.
		this.executor = Executors.newSingleThreadExecutor(r -> {
			Thread thread = new Thread(r, "TaskThreadPool");
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * @return the shared pool, created by the first call.
	 */
	public static synchronized TaskThreadPool getInstance()
	{
		// getInstance is synchronized, so concurrent first calls still create a single pool.
		if (instance == null)
		{
			instance = new TaskThreadPool();
		}
		return instance;
	}

	/**
	 * Queues a job; it runs later on the pool's thread.
	 * @param job the job to run.
	 */
	public void submit(Runnable job)
	{
		executor.execute(job);
	}
}
