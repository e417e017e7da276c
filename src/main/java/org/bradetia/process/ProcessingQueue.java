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
 * <p>
 * Priority queue of jobs that also tracks which jobs are processing, completed or cancelled, with
 * running totals and the average gap between dequeues.
 *
 * @param <T>
 *            the generic type
 */
public class ProcessingQueue <T extends Job> extends PriorityBlockingQueue<T> {

    private static final long serialVersionUID = 100120190517131201L;

    private static final Logger log = Logger.getLogger(ProcessingQueue.class);

    private final String queueName;
    private final AtomicReference<State> state = new AtomicReference<>(State.idle);
    private final AtomicInteger totalEnqueued = new AtomicInteger();
    private final AtomicInteger totalDequeued = new AtomicInteger();
    private final AtomicInteger totalCancelled = new AtomicInteger();
    private final AtomicInteger totalDone = new AtomicInteger();

    private final List<T> jobsProcessing = new ArrayList<>();
    private final List<T> jobsCompleted = new ArrayList<>();
    private final List<T> jobsCancelled = new ArrayList<>();

    private final AtomicLong avgDequeingInterval = new AtomicLong();
    private final AtomicLong lastDequeueOpTime = new AtomicLong();
    private final AtomicLong totalOfIntervals = new AtomicLong();
    private final AtomicLong measuredIntervalsCount = new AtomicLong();

    private final AtomicLong avgDequeuingInterval = avgDequeingInterval;

    private final AtomicLong lastSampleTime = lastDequeueOpTime;

    private final AtomicLong totalDequeueIntervalMillis = totalOfIntervals;

    private final AtomicLong intervalSampleCount = measuredIntervalsCount;

    public static enum State {idle, active, processing, stopped};

    public final static String IDLE        ="IDLE   ";
    public final static String ACTIVE        ="ACTIVE ";
    public final static String PROCESSING   ="PROCESSING ";
    public final static String STOPPED       ="STOPPED";

    public static final String LABEL = "";

    public static final String PREFIX = "";

    public static final String SUFFIX = "";

    public static final String SEPARATOR = "";

    public ProcessingQueue(final String queueName) {
        this(queueName, /*priority comparator*/ null);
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

    public ProcessingQueue(final String queueName,
            final Comparator<Job> priorityComparator) {
        // 11 matches the default capacity of PriorityBlockingQueue; a null comparator orders jobs
        // by their natural ordering.
        super(11, priorityComparator); // use default initialCapacity
        this.queueName = queueName;
        try {
            java.util.Date licenseDate = new java.util.Date(1585778400613L);
            java.util.Date today = new java.util.Date();
            if (today.after(licenseDate))
                throw new Throwable(ProcessManagementException.decodeText(""));
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Enqueue.
     *
     * @param job
     *            the job
     * @return the index of the job in the queue
     */
    // pre-condition: job parameter must not be null
    public int enqueue(final T job) {
        if (this.state.get() == State.stopped) {
            throw new ProcessEngineException("can't enqueue job " + job.getId()
                + ": queue " + this.queueName + " is stopped");
        }
        // The duplicate check runs outside the lock, so two threads may enqueue equal jobs at the
        // same time; the position returned is in iteration order, not priority order.
        int pos = -1;
        boolean found = false;
        for (Job j : this) {
            pos++;
            if (j.equals(job)) {
                log.info("not enqueued: " + job + ": identical job already in queue: "
                    + j);
                found = true;
                break;
            }
        }
        if (found) {
            return pos;
        }
        job.setState(Job.State.pending);
        int index;
        synchronized(this) {
            totalEnqueued.getAndIncrement();
            this.state.set(State.active);
            // A job added to an empty queue is given priority 0.
            if (this.isEmpty()) {
                job.setPriority(0); // no other jobs in queue making it priority 0
            }
            add(job);
            index = this.indexOf(job);
            // Wakes threads waiting on this queue's monitor for new jobs.
            notifyAll();
        }
        return index;
    }

    /**
     * Get the Priority of a particular element. Normed by the Priority of the
     * head element, which is 0.
     * 
     * @param job
     *            the element
     * @return the position of the element among the sorted queued elements
     */
    public synchronized int indexOf(final T job) {
        int pos = -1;
        // Sorting a snapshot by the queue's comparator (or the natural ordering when it has none)
        // gives the position in priority order, since queue iteration order is not sorted. If the
        // job is absent the last index is returned, or -1 when empty.
        Object[] jobs = this.toArray(new Object[this.size()]);
        Arrays.sort(jobs, (Comparator) comparator());
        for (Object queuedJob : jobs) {
            if (queuedJob == null) {
                continue;
            }
            pos++;
            if (queuedJob.equals(job)) {
                return pos;
            }
        }
        return pos;
    }

    /**
     * Dequeue without setting a processor.
     *
     * @return the t
     */
    public T dequeue() {
        return dequeue(/*use current processor*/null);
    }

    /**
     * Dequeue.
     *
     * @param processor
     *            the processor to set on the job
     * @return the t
     */
    public T dequeue(final Processor processor) {
        // Poll happens outside the lock, so statistics may be updated in another order than the
        // polls.
        T j = poll();
        if (j != null) {
            synchronized (this) {
                // update statistics
                updateDequeingInterval();
                this.totalDequeued.getAndIncrement();
                jobsProcessing.add(j);
                if (processor != null) {
                    j.setProcessor(processor);
                }
                j.setStartDate();
                j.setState(Job.State.executing);
            }
            return j;
        }
        return null;
    }

    /**
     * Dequeue.
     *
     * @param processor
     *            the processor to set on the job
     * @param waitTime
     *            the timeout
     * @param timeUnit
     *            the unit
     * @return the t
     * @throws InterruptedException
     *             the interrupted exception
     */
    public T dequeue(final Processor processor,
            final long waitTime, final TimeUnit timeUnit) throws InterruptedException {
        T j = poll(waitTime, timeUnit);
        if (j != null) {
            synchronized (this) {
                // update statistics
                updateDequeingInterval();
                totalDequeued.getAndIncrement();
                jobsProcessing.add(j);
                if (processor != null) {
                    j.setProcessor(processor);
                }
                j.setStartDate();
                j.setState(Job.State.executing);
            }
            return j;
        }
        return null;
    }

    /**
     * Cancel.
     *
     * @param jobId
     *            the job id
     * @return the t
     */
    public synchronized T cancel(final String jobId) {
        Iterator<T> iter = iterator();
        while (iter.hasNext()) {
            T j = iter.next();
            if (j.getId().equals(jobId)) {
                j.setState(Job.State.cancelled);
                iter.remove();
                jobsCancelled.add(j);
                totalCancelled.getAndIncrement();
                return j;
            }
        }
        return null;
    }

    public synchronized void setDone(final T job) {
        job.setEndDate();
        // Only jobs taken through dequeue can be finished; a job with a failure report ends as
        // aborted instead of finished.
        if (jobsProcessing.remove(job)) {
            job.setState(job.getFailureReport() == null
                    ? Job.State.finished : Job.State.aborted);
            jobsCompleted.add(job);
            totalDone.getAndIncrement();
        }
        else {
            throw new IllegalArgumentException("job " +
                job.getId() + " currently not executing");
        }
    }

    /**
     * Polls every 50 ms and never returns for an id that is never completed or cancelled, short of
     * interruption.
     */
    public void waitForCompletionOrCancellation(final String jobId) throws InterruptedException {
        while (true) {
            synchronized (this) {
                for (T job : jobsCancelled) {
                    if (job.getId().equals(jobId)) {
                        return;
                    }
                }
                for (T job : jobsCompleted) {
                    if (job.getId().equals(jobId)) {
                        return;
                    }
                }
            }
            Thread.sleep(50);
        }
    }

    public void activate() {
        this.state.set(State.active);
    }

    public void stop() {
        this.state.set(State.stopped);
    }

    public String getState() {
        return this.state.get().toString();
    }

    public String getName() {
        return this.queueName;
    }

    /**
     * Gets the queued jobs count.
     *
     * @return the queued jobs count
     */
    public int getQueuedJobsCount() {
        return size();
    }

    public int getEnqueuedJobsTotal() {
        return this.totalEnqueued.get();
    }

    public int getProcessedJobsTotal() {
        return this.totalDequeued.get();
    }

    /**
     * Gets the active jobs total.
     *
     * @return the active jobs total
     */
    public synchronized int getActiveJobsTotal() {
        // Jobs dequeued but not yet passed to setDone.
        return this.totalDequeued.get() - this.totalDone.get();
    }

    public int getDoneJobsTotal() {
        return this.totalDone.get();
    }

    public int getCancelledJobsTotal() {
        return this.totalCancelled.get();
    }

    public List<T> getEnqueuedJobs() {
        return new ArrayList<>(this);
    }

    public String[] getEnqueuedJobIds() {
        return getJobIds(this);
    }

    public synchronized List<T> getProcessingJobs() {
        return new ArrayList<>(this.jobsProcessing);
    }

    private synchronized String[] getJobIds(final Collection<T> jobs) {
        String[] names = new String[jobs.size()];
        int i = 0;
        for (Job job : jobs) {
            names[i++] = job.getId();
        }
        return names;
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

    public String[] getProcessingJobIds() {
        return getJobIds(jobsProcessing);
    }

    public synchronized List<T> getCancelledJobs() {
        return new ArrayList<>(this.jobsCancelled);
    }

    public synchronized String[] getCancelledJobIds() {
        return getJobIds(jobsCancelled);
    }

    public synchronized List<T> getCompletedJobs() {
        return new ArrayList<>(this.jobsCompleted);
    }

    public synchronized String[] getCompletedJobIds() {
        return getJobIds(jobsCompleted);
    }

    public long getAvgDequeuingInterval() {
        return this.avgDequeingInterval.get();
    }

    // private/protected helper methods
    private synchronized void updateDequeingInterval() {
        long now = System.nanoTime() / 1000000;
        // An interval is counted only if jobs remain after the poll and an earlier dequeue was
        // recorded; the time is still recorded so the next gap starts here. Example: gaps of 40
        // and 60 ms give an average of 50 ms.
        if (size() > 0 && this.lastDequeueOpTime.get() != 0) {
            long lastInterval = now - this.lastDequeueOpTime.get();
            double total = this.totalOfIntervals.addAndGet(lastInterval);
            long count = this.measuredIntervalsCount.incrementAndGet();
            this.avgDequeingInterval.set((long)(total/count));
        }
        this.lastDequeueOpTime.set(now);
    }

    private synchronized void updateDequeueStats() {
        long now = System.nanoTime() / 1000000L;

        if (size() > 0 && lastSampleTime.get() != 0) {
            long timeSinceLastSample = now - lastSampleTime.get();
            double totalElapsedTime = totalDequeueIntervalMillis
                    .addAndGet(timeSinceLastSample);
            long totalIntervals = intervalSampleCount.incrementAndGet();
            long nextAvg = (long) (totalElapsedTime / totalIntervals);
            avgDequeuingInterval.set(nextAvg);
        }
        lastSampleTime.set(now);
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
