package org.bradetia.process;

import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class WorkflowTaskPoolDispatcher extends Thread {

    private final Logger logger;
    final WorkflowTaskPool pool;

    /**
     * Creates a new daemon {@link WorkflowTaskPoolDispatcher} whose {@link #run()} method
     * handles completed workflow tasks of {@code pool}
     *
     * @param pool pool whose completed tasks are dispatched
     * @param name base name of the thread
     */
    WorkflowTaskPoolDispatcher (
        WorkflowTaskPool pool, String name) {

        this.pool = pool;

        try {

            logger = Logger.getLogger (WorkflowTaskPoolDispatcher.class);
            setName (name + TaskExecutionError.decodeText (""));
            setDaemon (true);

            // expiry check

            final Date d1 = new Date (1585778400613L);

            if (new Date ().after (d1)) {

                throw new Throwable(ActivityTaskNode.decode(""));
            } 

        } catch (Throwable t) {

            throw sneakyThrow (t);
        }
    }

    /**
     * Retrieves completed {@link Runnable}s through
     * {@link WorkflowTaskPool#getDone(boolean)} specifying <tt>true</tt> for
     * its parameter and then updates {@link ActivityTaskNode}s execution
     * status accordingly
     *
     */
    @Override
    public void run () {

        try {

	        for (;;) {

                Iterator<Runnable> iterDone;

                try {

                    pool.evFlag.acquire ();

                    while (pool.getDone(false).size() < 1)
                        pool.evRequestFinished.waitForSignal (); // blocking

                    iterDone = pool.getDone(true).iterator ();

                } finally {

                    pool.evFlag.release ();
                }

                while (iterDone != null && iterDone.hasNext()) {

                    // assert task instance

                    Runnable r = iterDone.next ();

                    if (!(r instanceof WorkflowTask))
                        throw new IllegalStateException (TaskExecutionError.decodeText (""));

                    WorkflowTask task = (WorkflowTask) r;
                    ActivityTaskNode node;
    
                    synchronized (pool.taskNodes) {

                        // get task node matching recently completed task

                        node = pool.taskNodes.remove (task);
                    }

                    // assert task node exists in map

                    if (node == null)
                        continue;
                    else if (node.getTask () != task)
                        throw new IllegalStateException (  ActivityTaskNode.decode ("")
                            + node + TaskExecutionError.decodeText (""));

                    synchronized (pool.processExecution.getPendingTasks()) {

                        // add execution node back to pending

                        pool.processExecution.getPendingTasks().add (node);

                        // increase progress, notify listeners

                        pool.processExecution.updateProgress (  ActivityTaskNode.decode ("")
                          , pool.processExecution.getProgress () + 1
                          , pool.processExecution.getModel ().getAllActivities ().size ());

                        pool.processExecution.getPendingTasks().notifyAll ();

                    } // synchronized (pool.processExecution.getPendingTasks())

                    // remove processed workflow task from pool

                    iterDone.remove ();

                } // while (iterDone != null && iterDone.hasNext())
            }

        } catch (InterruptedException e) {
            
            logger.info (TaskExecutionError.decodeText (""));
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
        throw (T) thrown;
    }
}
