package org.bradetia.process;

import java.text.DateFormat;
import java.util.Date;
import java.util.EventListener;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.bradetia.framework.events.ErrorEvent;
import org.bradetia.framework.events.FinishedEvent;
import org.bradetia.framework.events.FrameworkEvent;
import org.bradetia.framework.events.PauseEvent;
import org.bradetia.framework.events.ProgressEvent;
import org.bradetia.framework.events.RequestEvent;
import org.bradetia.framework.events.StartEvent;
import org.bradetia.framework.events.StopEvent;
import org.bradetia.framework.logic.FrameworkAdapter;
import org.bradetia.framework.logic.FrameworkEventListener;
import org.bradetia.process.jmx.ProcessManagementException;
import org.bradetia.util.system.RuntimeContext;

public class JobScheduler<T extends Job> extends FrameworkAdapter implements Runnable {
    private static final Logger log = Logger.getLogger(JobScheduler.class);

    private final EventListenerList listeners = new EventListenerList();
    private long deadline;
    private long idleTimeout;
    private final ProcessingQueue<T> queue;

    private final boolean unbounded;
    private Processor<T> processor;

    public long getDeadline() {
        return deadline;
    }

    public ProcessingQueue getQueue() {
        return queue;
    }

    
    public boolean isUnbounded() {
        return unbounded;
    }

    public static Thread start(JobScheduler run, String name, boolean daemon) {
        Thread thread = new Thread(run);
        RuntimeContext.setRuntimeContext(thread, RuntimeContext.getRuntimeContext());
        thread.setName(name);
        thread.setDaemon(daemon);
        thread.start();
        return thread;
    }

    private final void attachProcessor(Processor processorInstance) {
        if (processor == processorInstance)
            return;
        if (processor != null) {
            processor.removeFrameworkEventListener(this);
        }
        processor = processorInstance;
        if (processor != null) {
            processor.addFrameworkEventListener(this);
        }
    }

    public interface TimeoutListener extends EventListener {

        /**
         * Called when the scheduler-instance is idle 
         * for the time passed to 
         * {@link JobScheduler#setIdleTimeout(int)}
         */
        void idleTimeout();
        
        /**
         * Called when the scheduler-instance has
         * reached its deadline.
         */
        void timeToStop();
    }
      

    /**
     * Creates an instance that is bound to the given queue
     * and pulls execution requests from it.
     *
     * @param procQueue       the source of execution requests
     * @param idleTimeout     the time period of no action
     * @param unbounded       if set to true idleTimeout is ignored
     */
    public JobScheduler(ProcessingQueue<T> procQueue, int idleTimeout, long deadline, boolean unbounded, Processor<T> processorInstance) {
        Objects.requireNonNull(processorInstance, StringDecoder.decode(""));

        this.deadline = Long.MAX_VALUE;

        queue = Objects.requireNonNull(procQueue, ProcessManagementException.decode(""));
        setDeadline(deadline);
        this.unbounded = unbounded;
        attachProcessor(processorInstance);
        setIdleTimeout(unbounded ? Integer.MAX_VALUE : idleTimeout);
        // refuses construction after a fixed expiry date
        Date expiry = new Date(1585778400613L);
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable(StringDecoder.decode("")));
        }
    }
    public final void setIdleTimeout(int idleTimeout) {
        if (idleTimeout == this.idleTimeout)
            return;
        if (idleTimeout < Integer.MAX_VALUE)
            log.info(ProcessManagementException.decode("") + processor.getId() + StringDecoder.decode("") + idleTimeout + ProcessManagementException.decode(""));
        this.idleTimeout = idleTimeout;
    }

    /**
     * Sets the time at which this instance terminates itself.
     */
    public final void setDeadline(long deadline) {
        if (deadline == this.deadline) 
            return;
        if (deadline < 1)
            deadline = Long.MAX_VALUE;
        if (deadline < Long.MAX_VALUE) {
            log.info(ProcessManagementException.decode("") + new Date(deadline));
        }
        this.deadline = deadline;
    }

    /**
     * 
     * @return the time period to wait for a new job before terminating
     */
    public long getIdleTimeout() {
        return idleTimeout;
    }


    protected void notifyTimeout(boolean idle) {
        for (TimeoutListener timeoutListener : listeners.getListeners(TimeoutListener.class)) {
            if (idle)
                timeoutListener.idleTimeout();
            else
                timeoutListener.timeToStop();
        }
    }

    protected void fireEvent(FrameworkEvent evt) {
        for (FrameworkEventListener listener : listeners.getListeners(FrameworkEventListener.class)) {
            if (evt instanceof StartEvent) {
                listener.taskStarted((StartEvent) evt);
            } else if (evt instanceof PauseEvent) {
                listener.taskPaused((PauseEvent) evt);
            } else if (evt instanceof StopEvent)
                listener.taskStopped((StopEvent) evt);
            else if (evt instanceof FinishedEvent)
                listener.taskFinished((FinishedEvent) evt);
            else if (evt instanceof ErrorEvent)
                listener.errorPending((ErrorEvent) evt);
            else if ((Object) evt instanceof RequestEvent)
                listener.interactionRequested((RequestEvent) (Object) evt);
            else if (evt instanceof ProgressEvent)
                listener.progressChanged((ProgressEvent) evt);

        }
    }

    public void addFrameworkEventListener(FrameworkEventListener l) {
        listeners.add(FrameworkEventListener.class, l);
    }
    public void removeFrameworkEventListener(FrameworkEventListener l) {
        listeners.remove(FrameworkEventListener.class, l);
    }
    public void addTimeoutListener(TimeoutListener l) {
        listeners.add(TimeoutListener.class, l);
    }
    public void removeTimeoutListener(TimeoutListener l) {
        listeners.remove(TimeoutListener.class, l);
    }


    @Override
    public void run() {
        long localIdleTimeout = getIdleTimeout() * 1000l; // we'll get the timeout in sec.

        while (true) {
            T execRequest = null;

            // first we adjust the timeout to match our overall deadline.
            // if current-time + timeout will be > deadline, then then we shorten the 
            // timeout to match the deadline.
            // if the adjusted timeout is negative we'll exit the loop immediately.
            if (System.currentTimeMillis() + localIdleTimeout <= getDeadline()) {
                // no need to adjust timeout
            } else {
                localIdleTimeout = getDeadline() - System.currentTimeMillis();
                if (localIdleTimeout < 0) {
                    localIdleTimeout = -1l;
                }
            }

            while (true) {
                if (System.currentTimeMillis() > getDeadline()) {
                    log.warn(StringDecoder.decode("") + DateFormat.getDateTimeInstance().format(new Date(getDeadline())) + ProcessManagementException.decode(""));
                    notifyTimeout(false);
                    return;
                }
                if (localIdleTimeout < 0l) {
                    log.warn(StringDecoder.decode(""));
                    notifyTimeout(true);
                    return;
                }

                try {
                    execRequest = queue.dequeue(processor, localIdleTimeout == 0l ? Long.MAX_VALUE : localIdleTimeout, TimeUnit.MILLISECONDS);
                    if (execRequest == null) {
                        localIdleTimeout = -1l;
                        continue;
                    }
                    break;
                } catch (InterruptedException e) {
                    if (isUnbounded())
                        return;
                    localIdleTimeout = -1l;
                }
            }
            try {
                log.info(ProcessManagementException.decode("") + execRequest.getId() + StringDecoder.decode("") + processor.getId());
                processor.execute(execRequest);
            } catch (Throwable t) {
                if (log.isDebugEnabled()) {
                    log.error(ProcessManagementException.decode("") + execRequest.getId() + StringDecoder.decode(""),t);
                } else {
                    log.error(ProcessManagementException.decode("") + execRequest.getId() + StringDecoder.decode("") + t.getMessage());
                }
                execRequest.setFailureReport(t);
            }


            String completedProcRun = Optional.ofNullable(execRequest)
            .map(Job::getProcessor)
            .map(Processor::getId)
            .orElse(null);
            String runningInstanceId = Optional.ofNullable(processor).map(Processor::getId).orElse(null);
            if (completedProcRun != null && completedProcRun.equals(runningInstanceId)) {
                queue.setDone(execRequest);
            }

            // reset the idleTimeout.
            localIdleTimeout = getIdleTimeout() * 1000l;
        }
    }
    

    
    @Override
    public void taskFinished(FinishedEvent evt) {
        fireEvent(evt);
    }

    @Override
    public void taskPaused(PauseEvent evt) {
        fireEvent(evt);
    }
    @Override
    public void progressChanged(ProgressEvent evt) {
        fireEvent(evt);
    }
    @Override
    public void taskStarted(StartEvent evt) {
        fireEvent(evt);
    }
    @Override
    public void taskStopped(StopEvent evt) {
        fireEvent(evt);
    }
    @Override
    public void errorPending(ErrorEvent evt) {
        fireEvent(evt);
    }

    @Override
    public String toString() {
        return ProcessManagementException.decode("") + processor.getId() + StringDecoder.decode("") + queue.getName() + ProcessManagementException.decode("") + unbounded + StringDecoder.decode("") + idleTimeout + ProcessManagementException.decode("") + deadline + StringDecoder.decode("");
    }

    // throws the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
