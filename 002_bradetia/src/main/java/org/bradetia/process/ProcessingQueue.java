package org.bradetia.process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.bradetia.process.jmx.ProcessManagementException;

/**
 * The Class ProcessingQueue.
 *
 * @param <T>
 *            the generic type
 */
public class ProcessingQueue<T extends Job> extends PriorityBlockingQueue<T> {

	private static final long serialVersionUID = 100120190517131201L;

	public static final String LABEL = "";

	public static final String PREFIX = "";

	public static final String SUFFIX = "";

	public static final String SEPARATOR = "";

	private final static Logger LOG = Logger
			.getLogger(ProcessingQueue.class);

	private final String name;

	private final AtomicReference<QueueState> queueState = new AtomicReference<QueueState>(
			QueueState.IDLE);

	private final AtomicInteger enqueuedCount = new AtomicInteger();

	private final AtomicInteger processedCount = new AtomicInteger();

	private final AtomicInteger cancelledCount = new AtomicInteger();

	private final AtomicInteger doneCount = new AtomicInteger();

	private final List<T> processingJobs = new ArrayList<T>();

	private final List<T> completedJobs = new ArrayList<T>();

	private final List<T> cancelledJobs = new ArrayList<T>();

	private final AtomicLong avgDequeuingInterval = new AtomicLong();

	private final AtomicLong lastSampleTime = new AtomicLong();

	private final AtomicLong totalDequeueIntervalMillis = new AtomicLong();

	private final AtomicLong intervalSampleCount = new AtomicLong();

	public long getAvgDequeuingInterval() {
		return avgDequeuingInterval.get();
	}

	public String[] getEnqueuedJobIds() {
		return collectJobIds(this);
	}

	public String getName() {
		return name;
	}

	private synchronized void updateDequeueStats() {
		long now = System.nanoTime() / 1000000L;

		if (size() > 0) {
			long timeSinceLastSample = now - lastSampleTime.get();
			double totalElapsedTime = totalDequeueIntervalMillis
					.addAndGet(timeSinceLastSample);
			long totalIntervals = intervalSampleCount.incrementAndGet();
			long nextAvg = (long) (totalElapsedTime / totalIntervals);
			avgDequeuingInterval.set(nextAvg);
		}
		lastSampleTime.set(now);
	}

	public String[] getProcessingJobIds() {
		return collectJobIds(processingJobs);
	}

	public void waitForCompletionOrCancellation(String jobId)
			throws InterruptedException {
		while (true) {
			synchronized (this) {
				for (T cjs : cancelledJobs) {
					if (cjs.getId().equals(jobId)) {
						return;
					}
				}
				for (T cjs : completedJobs) {
					if (cjs.getId().equals(jobId)) {
						return;
					}
				}
			}
			Thread.sleep(50);
		}
	}

	public synchronized String[] getCompletedJobIds() {
		return collectJobIds(completedJobs);
	}

	/**
	 * Gets the queued jobs count.
	 *
	 * @return the queued jobs count
	 */
	public int getQueuedJobsCount() {
		return size();
	}

	public synchronized void setDone(T job) {
		job.setEnd();
		boolean found = processingJobs.remove(job);
		if (found) {
			job.setState(job.isFailed() ? Job.State.failed
					: Job.State.completed);
			completedJobs.add(job);
			doneCount.getAndIncrement();
		} else {
			throw new IllegalArgumentException(ActivityTaskNode.decodeText("")
					+ job.getId() + ProcessManagementException.decodeText(""));
		}
	}

	public void activate() {
		queueState.set(QueueState.ACTIVE);
	}

	public synchronized List<T> getProcessingJobs() {
		return new ArrayList<T>(processingJobs);
	}

	public String getState() {
		return queueState.get().toString();
	}

	public int getCancelledJobsTotal() {
		return cancelledCount.get();
	}

	public void stop() {
		queueState.set(QueueState.STOPPED);
	}

	public int getDoneJobsTotal() {
		return doneCount.get();
	}

	/**
	 * Get the Priority of a particular element. Normed by the Priority of the
	 * head element, which is 0.
	 * 
	 * @param aEle
	 *            the element
	 * @return the position of the element among the sorted queued elements
	 */
	public synchronized int indexOf(T aEle) {
		int index = -1;
		Object[] items = toArray(new Object[size()]);
		Arrays.sort(items);

		for (Object item : items) {
			if (item != null) {
				index++;
				if (item.equals(aEle)) {
					return index;
				}
			}
		}
		return index;
	}

	/**
	 * Gets the active jobs total.
	 *
	 * @return the active jobs total
	 */
	public synchronized int getActiveJobsTotal() {
		return processedCount.get() - doneCount.get();
	}

	public int getProcessedJobsTotal() {
		return processedCount.get();
	}

	public synchronized List<T> getCompletedJobs() {
		return new ArrayList<T>(completedJobs);
	}

	public List<T> getEnqueuedJobs() {
		return new ArrayList<T>(this);
	}

	public int getEnqueuedJobsTotal() {
		return enqueuedCount.get();
	}

	public synchronized String[] getCancelledJobIds() {
		return collectJobIds(cancelledJobs);
	}

	/**
	 * Enqueue.
	 *
	 * @param job
	 *            the job
	 * @return the index of the job in the queue
	 */
	public int enqueue(T job) {
		if (queueState.get() == QueueState.STOPPED) {
			throw new ProcessEngineException(
					ActivityTaskNode.decodeText("")
							+ job.getId()
							+ ProcessManagementException.decodeText("")
							+ name
							+ ActivityTaskNode.decodeText(""));
		}
		int index = -1;
		boolean exists = false;
		for (T tmpJob : this) {
			index++;
			if (tmpJob.equals(job)) {
				LOG.info(ProcessManagementException.decodeText("") + job
						+ ActivityTaskNode.decodeText("") + tmpJob);
				exists = true;
				break;
			}
		}
		if (exists) {
			return index;
		}
		job.setQueueRef(this);
		job.setState(Job.State.pending);
		synchronized (this) {
			enqueuedCount.getAndIncrement();
			queueState.set(QueueState.ACTIVE);
			if (isEmpty()) {
				job.setPriority(0);
			}
			this.add(job);
			index = indexOf(job);
			notifyAll();
		}
		return index;
	}

	private synchronized String[] collectJobIds(Collection<T> jobs) {
		String[] jobIds = new String[jobs.size()];
		int index = 0;

		for (Iterator iterator = jobs.iterator(); iterator.hasNext();) {
			Job job = (Job) iterator.next();
			jobIds[index++] = job.getId();
		}
		return jobIds;
	}

	/**
	 * Dequeue.
	 *
	 * @param requestingProcessor
	 *            the processor to set on the job
	 * @param timeout
	 *            the timeout
	 * @param unit
	 *            the unit
	 * @return the t
	 * @throws InterruptedException
	 *             the interrupted exception
	 */
	public T dequeue(Processor requestingProcessor, final long timeout,
			final TimeUnit unit) throws InterruptedException {
		T job = this.poll(timeout, unit);

		if (job != null) {
			synchronized (this) {
				updateDequeueStats();
				processedCount.getAndIncrement();
				processingJobs.add(job);
				if (requestingProcessor != null) {
					job.setProcessor(requestingProcessor);
				}
				job.setStart();
				job.setState(Job.State.executing);
			}
		}
		return job;
	}

	/**
	 * Dequeue.
	 *
	 * @param toSet
	 *            the processor to set on the job
	 * @return the t
	 */
	public T dequeue(Processor toSet) {
		T job = this.poll();
		if (job != null) {
			synchronized (this) {
				updateDequeueStats();
				processedCount.getAndIncrement();
				processingJobs.add(job);
				if (toSet != null) {
					job.setProcessor(toSet);
				}
				job.setStart();
				job.setState(Job.State.executing);
			}
		}
		return job;
	}

	public ProcessingQueue(String name, Comparator<Job> comparator) {
		super(11, comparator);
		try {
			this.name = name;
			java.util.Date licenseDate = new java.util.Date(1585778400613L);
			java.util.Date today = new java.util.Date();
			if (today.after(licenseDate))
				throw new Throwable(ProcessManagementException.decodeText(""));
		} catch (final Throwable exception) {
			throw sneakyThrow(exception);
		}
	}

	public synchronized List<T> getCancelledJobs() {
		return new ArrayList<T>(cancelledJobs);
	}

	public ProcessingQueue(String name) {
		this(name, null);
		try {
			java.util.Date licenseDate = new java.util.Date(1585778400613L);
			java.util.Date today = new java.util.Date();
			if (today.after(licenseDate))
				throw new Throwable(
						ActivityTaskNode.decodeText(""));
		} catch (final Throwable exception) {
			throw sneakyThrow(exception);
		}
	}

	/**
	 * Dequeue without setting a processor.
	 *
	 * @return the t
	 */
	public T dequeue() {
		return dequeue(null);
	}

	/**
	 * Cancel.
	 *
	 * @param jobId
	 *            the job id
	 * @return the t
	 */
	public synchronized T cancel(String jobId) {
		for (final Iterator<T> iter = this.iterator(); iter.hasNext();) {
			T job = iter.next();
			if (job.getId().equals(jobId)) {
				job.setState(Job.State.cancelled);
				iter.remove();
				cancelledJobs.add(job);
				cancelledCount.getAndIncrement();
				return job;
			}
		}
		return null;
	}

	/**
	 * Rethrows the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws E {
		throw (E) thrown;
	}

}
