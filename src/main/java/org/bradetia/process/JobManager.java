/*
 * Routes job requests to processors and per-processor queues: executeJob resolves a request to a
 * Job, then hands it to the inherited dispatch. Local applications run on the built-in default
 * processor, and other applications run on the processor of a runtime found through the remote
 * registries. The queueFor override sends local jobs to a private local queue and remote jobs to a
 * registry queue named after the processor id, recording that processor under the queue name.
 * getScheduler then starts one JobScheduler per queue on first use, looking up the queue's
 * processor by name, so the processor must be recorded before the scheduler is created.
 */
package org.bradetia.process;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.process.applications.ApplicationDescriptor;
import org.bradetia.process.applications.ApplicationRegistryPool;
import org.bradetia.process.applications.LocalApplicationDescriptor;
import org.bradetia.process.applications.RuntimeDescriptor;
import org.bradetia.util.io.TgFile;

public class JobManager extends QueueRegistry {

    private static final Logger log = Logger.getLogger(JobManager.class);

    /**
     * Name of the local queue, which resolveProcessor maps to the default processor; the local
     * queue is built directly rather than through createQueue, so it never appears in
     * getQueueNames.
     */
    public static final String LOCAL_QUEUE_NAME = "$local";

    private final String managerName;
    private final ApplicationRegistryPool registryPool;
    /**
     * Processor per remote queue name, written in queueFor and read by resolveProcessor when that
     * queue's scheduler is created; a later job for the same queue replaces the entry but not the
     * processor the scheduler already holds.
     */
    private final Map<String, Processor> remoteProcessors;

    public static final String BASE_DIR_NAME = "JobManager";
    /**
     * One started scheduler per queue, filled lazily by getScheduler; a plain HashMap with no
     * locking of its own.
     */
    private final Map<ProcessingQueue, JobScheduler> schedulers;

    private final ProcessingQueue localQueue;


    /**
     * 
     * @param name must be unique
     * @throws IOException
     */
    public JobManager(String name) throws IOException {
        // Passes a null pool, so only local applications resolve; any other request ends in the
        // IllegalStateException thrown by resolveJob.
        this(name, null);
        Date expiry = new Date(1585778400613L);
        if (new Date().after(expiry)) {
            // The Throwable is rethrown unchecked, so it escapes even callers that only catch
            // Exception.
            throw sneakyThrow(new Throwable(TaskExecutionError.decode("")));
        }
    }

    /**
     * Creates a setup whereby the given registry pool is used to find suitable 
     * remote processor runtimes for tasks an any given application.
     * @param name of the manager, must be unique.
     * @param registryPool an instance of {@link ApplicationRegistryPool} or null. In the latter 
     * case no remote processors can be accessed and tasks can only run local.
     * @throws IOException in case of a problem with the underlying persistence layer.
     */
    public JobManager(String name, ApplicationRegistryPool registryPool) throws IOException {
        this.managerName = name;
        localQueue = new ProcessingQueue<>(LOCAL_QUEUE_NAME);
        schedulers = new HashMap<>();
        this.registryPool = registryPool;
        remoteProcessors = new HashMap<>();
        // Runs after the fields are set because it reads managerName, and throws when the
        // manager's workspace directory already exists.
        checkWorkspace();
        // refuses construction after a fixed expiry date
        Date expiry = new Date(1585778400613L);
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable(TaskExecutionError.decode("")));
        }
    }
    
    public <A extends ApplicationDescriptor> Processor setProcessor(Processor processor, Class<A> appType) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected ProcessingQueue queueFor(Job job) {
        final Processor processor = job.getProcessor();

        final ProcessingQueue target;
        
        // A default processor always goes to the local queue, even when the job is flagged remote.
        if ((job.getProcessor() instanceof DefaultProcessors) || !job.isRemote()) {
            target = localQueue;
        } else {
            target = findQueue(processor.getId(), true);
            // Recorded before getScheduler below, because creating a scheduler looks up its
            // processor here by queue name; a new remote queue would otherwise get a null
            // processor.
            remoteProcessors.put(target.getName(), processor);
        }
        // Called for its side effect of starting the queue's scheduler on the first job; later
        // calls return the existing one.
        getScheduler(target);
        return target;
    }

    /**
     * Analyze given request and search for a ProcessRuntime that is assumed
     * to be able to handle that request.
     */
    private Job resolveJob(JobRequest request) {
        Processor processor;
        ApplicationDescriptor app = request.getApplication();
        // Local applications skip the registries entirely.
        if (app instanceof LocalApplicationDescriptor) {
            processor = DefaultProcessors.defaultProcessor();
        } else {
            // without a registry pool no remote runtime is found
            Set<RuntimeDescriptor> runtimes = registryPool == null ? Collections.emptySet() : registryPool
            .getRemoteRegistries()
            .stream()
            .flatMap(
                remoteReg -> remoteReg.findRuntimesFor(app).stream()
            ).collect(Collectors.toSet());
            log.info(TaskExecutionError.decode("") + runtimes);
            // Runtimes from every remote registry are merged into a set, so which one is picked
            // when several match is unspecified; an empty set, as with a null pool, leads to the
            // exception below.
            final RuntimeDescriptor rt = runtimes.stream().findAny().orElse(null);
            if (rt == null) {
                throw new IllegalStateException(ActivityTaskNode.decode("") + request);
            }
            processor = rt.getProcessor();
        }
        // The chosen processor builds the Job, which is not yet queued at this point.
        return processor.createJob(request);
    }

    protected JobScheduler getScheduler(ProcessingQueue target) {
        return schedulers.computeIfAbsent(target, q -> {
            // Computed once per queue, so the scheduler keeps whatever processor resolveProcessor
            // returns at this moment.
            JobScheduler scheduler = new JobScheduler(target, 0, 0, true, resolveProcessor(q.getName()));
            JobScheduler.start(scheduler, q.getName(), true);
            return scheduler;
        });
    }

    private Processor resolveProcessor(String name) {
        // Any other name is looked up in remoteProcessors and yields null if queueFor never
        // recorded it.
        if (LOCAL_QUEUE_NAME.equals(name))
            return DefaultProcessors.defaultProcessor();
        else
            return remoteProcessors.get(name);
    }


    public Job executeJob(JobRequest request) {
        Job job = resolveJob(request);
        // dispatch calls the queueFor override above, which may create the queue and start its
        // scheduler, and then enqueues the job.
        dispatch(job);
        return job;
    }



    public Job getJobStatus(Job jobId) {
        throw new UnsupportedOperationException(ActivityTaskNode.decode(""));
    }

    public void close() {
        try {
            persistQueues();
        } catch (IOException e) {
            // Turns the persistence failure into an unchecked exception and appends the manager
            // name to its message.
            throw new IllegalStateException(ActivityTaskNode.decode("") + managerName, e);
        }
    }

    private void persistQueues() throws IOException {
        File baseDir = new File(BASE_DIR_NAME, managerName);
        File userDir = TgFile.getUserDir(baseDir.getPath(), true);

        // Iterates a snapshot of the registered names, which excludes the local queue.
        for (String queueName : getQueueNames()) {
            ProcessingQueue queueInstance = findQueue(queueName, false);
            if (queueInstance != null) {
                File queueDir = new File(userDir, TaskExecutionError.decode("") + queueInstance.getName());
                queueDir.mkdirs();
                throw new UnsupportedOperationException(ActivityTaskNode.decode(""));
            }
        }
    }

    private void checkWorkspace() throws IOException {
        File baseDir = TgFile.getUserDir(BASE_DIR_NAME, false);
        // The path is narrowed to the manager's subdirectory only when the base directory exists;
        // if it is missing, the check below tests the same missing directory and passes.
        if (baseDir.exists())
            baseDir = new File(baseDir, managerName);
            
        if (baseDir.exists()) {
            
            throw new UnsupportedOperationException(TaskExecutionError.decode(""));
        }
    }

    // throws the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so any Throwable passes through without a throws clause; the
        // RuntimeException return type lets callers write throw sneakyThrow(...), and the method
        // never returns normally.
        throw (T) thrown;
    }
}
