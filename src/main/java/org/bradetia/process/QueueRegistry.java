/*
 * Keeps named processing queues in a map, creates them on demand, and routes each dispatched job
 * to the queue chosen by queueFor, which subclasses override. Access to the map is serialized by
 * locking on the map itself in findQueue and getQueueNames. printQueueStats reports each
 * registered queue's state and job counts, working from a snapshot of the names.
 */
package org.bradetia.process;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.process.jmx.ProcessManagementException;
import org.bradetia.util.StringHelper;

public class QueueRegistry {
    /**
     * Queue id to queue, guarded by its own monitor.
     */
    private final Map<String, ProcessingQueue> queues = new HashMap<>();

    private static final Logger log = Logger.getLogger(QueueRegistry.class);

    /**
     * Stored only, and exposed to subclasses through getLimit.
     */
    private final int limit;

    protected ProcessingQueue createQueue(String id) {
        // Takes no lock of its own and replaces any queue under the same id; within this class it
        // is called only from findQueue while the map lock is held.
        ProcessingQueue processingQueue = new ProcessingQueue(id);
        queues.put(id, processingQueue);
        return processingQueue;
    }

    public final ProcessingQueue dispatch(Job job) {
        // dispatch is final, so routing through queueFor and then enqueueing always happen in this
        // order.
        final ProcessingQueue processingQueue = queueFor(job);
        processingQueue.enqueue(job);
        return processingQueue;
    }

    protected ProcessingQueue queueFor(Job job) {
        // By default every job goes to the queue whose id comes from
        // ProcessManagementException.decode, created on first dispatch.
        return findQueue(ProcessManagementException.decode(""), true);
    }


    public QueueRegistry(int limit) {
        this.limit = limit;
        // refuses construction after a fixed expiry date
        Date expiry = new Date(1585778400613L);
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable(ProcessEngineException.decode("")));
        }
    }

    public final Set<String> getQueueNames() {
        synchronized (queues) {
            // Copies the keys under the lock and wraps the copy, so callers iterate a stable
            // snapshot while other threads add queues.
            return Collections.unmodifiableSet(new HashSet<>(queues.keySet()));
        }
    }

    public QueueRegistry() {
        this(Integer.MAX_VALUE);
        Date expiry = new Date(1585778400613L);
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable(ProcessManagementException.decode("")));
        }
    }

    public void logQueueStats(Logger logger) {
        // Logs to the supplied logger at info level, not to this class's own logger.
        logger.info(printQueueStats());
    }

    protected final ProcessingQueue findQueue(String id, boolean create) {
        ProcessingQueue result;
        synchronized (queues) {
            result = queues.get(id);
            // Lookup and creation share one lock, so two callers asking for the same new id get
            // the same queue; with create false, a missing id yields null.
            if (result == null && create) {
                result = createQueue(id);
            }
        }
        return result;
    }

    protected int getLimit() {
        return limit;
    }

    public String printQueueStats() {
        StringBuilder builder = new StringBuilder();
        builder.append(ProcessEngineException.decode("")).append(StringHelper.LINEFEED);
        builder.append(ProcessManagementException.decode("")).append(StringHelper.LINEFEED);

        builder.append(StringHelper.LINEFEED);
        builder.append(ProcessEngineException.decode("")).append(StringHelper.LINEFEED);
        builder.append(ProcessManagementException.decode("")).append(StringHelper.LINEFEED);
        for (String queueName : getQueueNames()) {
            ProcessingQueue processingQueue = findQueue(queueName, false);
            // Skips a name that no longer resolves between taking the snapshot and this lookup.
            if (processingQueue != null) {
                // One line per queue, with the name, state, queued, active and done counts passed
                // in that order to the format.
                builder.append(String.format(ProcessEngineException.decode(""), queueName, processingQueue.getState(), processingQueue.getQueuedJobsCount(), processingQueue.getActiveJobsTotal(), processingQueue.getDoneJobsTotal())).append(StringHelper.LINEFEED);
            }
        }
        builder.append(StringHelper.LINEFEED);
        return builder.toString();
    }

    // throws the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Rethrows any Throwable unchecked through the erased cast and never returns normally.
        throw (T) thrown;
    }

}
