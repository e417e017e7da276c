/*
 * Turns activity nodes of a process graph into WorkflowTask objects, gives each its input and
 * queues it on this thread pool. The task class is loaded by reflection from the definition of the
 * activity's application. Input is merged from the ancestors' outputs, then the process inputs,
 * then the activity inputs. taskNodes maps each queued task back to its node. A
 * WorkflowTaskPoolDispatcher thread, started on the first submission, removes finished tasks from
 * that map and puts their nodes back on the runner's pending tasks; input setup failures take the
 * same route back.
 */
package org.bradetia.process;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.ActivityInstance;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.ProcessApplication;
import org.bradetia.binding.erm.ToolActivity;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.process.jmx.ProcessManagementException;
import org.bradetia.util.system.RuntimeContext;
import org.bradetia.util.thread.Mutex;
import org.bradetia.util.thread.ThreadPool;
import org.bradetia.wrapper.erm.toolbox.ParameterSetToolBox;
import org.jgrapht.graph.DefaultEdge;

/**
 * Covers the unchecked casts of the loaded class and in sneakyThrow.
 */
@SuppressWarnings("unchecked")
public class WorkflowTaskPool extends ThreadPool {

    private RuntimeContext         runtimeContext;
    /**
     * Package-private so the dispatcher can reach the runner's graph, pending tasks and progress.
     */
    ProcessRunner                  processExecution;
    private Map<String, ?>         environment;

    private static final Logger    logger = Logger.getLogger(WorkflowTaskPool.class);

    /**
     * Shared with the dispatcher thread; every read or write synchronizes on the map itself.
     */
    final Map<WorkflowTask, ActivityTaskNode> taskNodes;

    private WorkflowTaskPoolDispatcher        dispatcher;

    @Override
    protected void finalize() throws Throwable {
    
    try {
    
    // Stops the pool and the dispatcher if the object is collected without an explicit shutdown.
    shutdown();

    } finally {
    
    super.finalize ();

    }
    }

    /**
     * Submits the {@link ActivityTaskNode} {@code node} to this {@link WorkflowTaskPool} in order
     * to be executed.
     *
     * @param node {@link ActivityTaskNode} to execute
     * @param loadSynch {@link Mutex} handed to the created {@link WorkflowTask}
     * @throws NullPointerException if {@code node} is <tt>null</tt>
     * @throws IllegalArgumentException if {@link ActivityInstance} contained in {@code node}
     *            does not specify an instance of {@link ToolActivity} or its {@link ProcessApplication}
     *            is <tt>null</tt> or its definition is <tt>null</tt> or can't be decoded
     * @throws ProcessEngineException on any other failure
     * @see Mutex 
     */
    public void submitActivity (
        ActivityTaskNode node,
        Mutex loadSynch)
    {

        // A null node fails here with a NullPointerException, as the Javadoc states.
        ActivityInstance activityInst = node.getActivityInstance ();
        Activity activity = (Activity) activityInst.getPlan ();

        if (!(activity instanceof ToolActivity)) {
         
             throw new IllegalArgumentException( StringDecoder.decode ("")
                 + activity.getCommonName ()
                 + ProcessManagementException.decode (""));
        }

        ProcessApplication app = ((ToolActivity) activity).getApplication ();

        if (app == null) {

            throw new IllegalArgumentException( StringDecoder.decode ("")
                + activity.getCommonName ()
                + ProcessManagementException.decode (""));
        }

        String definition = app.getDefinition ();
        final String CLASS_PREFIX = StringDecoder.decode ("");

        if (definition == null || !definition.startsWith (CLASS_PREFIX)) {

            throw new IllegalArgumentException(
                  ProcessManagementException.decode ("")
                + activity.getCommonName ()
                +  StringDecoder.decode (""));
        }

        // Everything after the first five characters of the definition is taken as the fully
        // qualified class name.
        String className = definition.substring (5);

        // try to load specified class through reflection

        WorkflowTask task = null;

        try {

            logger.debug (  ProcessManagementException.decode ("")
                          + className);

            // This cast is not checked at runtime; a class that is not a WorkflowTask fails with a
            // ClassCastException when a constructor result is cast, and the catch below wraps it.
            Class<? extends WorkflowTask> taskClass = 
                (Class<? extends WorkflowTask>) Class.forName (className);

            // attempt to instantiate specified class using all available constructors
            // until we find an instantiable one

            for (Constructor<?> constructor : taskClass.getConstructors ()) {

                // Only public constructors are tried: a no-argument one, or one whose single
                // parameter is varargs, which is passed an empty boolean array.
                if (constructor.getParameterCount() == 0)
                    task = (WorkflowTask) constructor.newInstance ();
                else if (constructor.getParameterCount() == 1 && constructor.isVarArgs())
                    task = (WorkflowTask) constructor.newInstance (new Object[] { new boolean[0] });

                if (task != null) {

                    // The mutex is set before the task can run, so it is in place when a worker
                    // picks the task up.
                    task.setLoadSynch (loadSynch);

                    break;
                }
            }

            // No usable constructor was found, so this is reported the same way as a missing
            // class.
            if (task == null) {

                throw new NoSuchMethodException ( StringDecoder.decode ("")
                    + className);
            }

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InstantiationException | RuntimeException | InvocationTargetException e) {

            logger.error(  ProcessManagementException.decode ("")
                         + node + StringDecoder.decode ("") + e);

            throw new ProcessEngineException(  ProcessManagementException.decode ("")
                + node + StringDecoder.decode (""), e);
        }

        // update activity task node using specified workflow task

        synchronized (taskNodes) {

            // The node and map are linked under the lock so the dispatcher never sees a task
            // without its node.
            node.setTask (task);
            taskNodes.put (task, node);
        }

        // start dispatcher if not yet started

        if (!dispatcher.isAlive ())
            dispatcher.start ();

        // get task input overriding parameters with the same name
        // by accumulating ancestors' outputs and path's specific
        // process and activity inputs (most specific wins)

        Set<DefaultEdge> incomingEdges = processExecution.getGraph ().incomingEdgesOf (node);
        // Each incoming edge's source is a predecessor whose task must already be set, or
        // submission fails below.
        List<ActivityTaskNode> ancestors = new ArrayList<> ();

        for (DefaultEdge edge : incomingEdges)
            ancestors.add (processExecution.getGraph ().getEdgeSource (edge));

        // Later putAll calls overwrite earlier keys: if an ancestor outputs x=1 and the activity
        // input has x=2, the task gets x=2. Ancestors are visited in the edge set's order, so ties
        // between two ancestors depend on that order.
        Map<String, Object> input = new HashMap<> ();

        for (ActivityTaskNode ancestor : ancestors) {

            WorkflowTask ancestorTask = (WorkflowTask) ancestor.getTask ();

            if (ancestorTask != null)
                input.putAll (ancestorTask.getOutput ());
            else
                throw new ProcessEngineException (  ProcessManagementException.decode ("")
                    + ancestor + StringDecoder.decode (""));
        }

        // path's specific process inputs/activity inputs

        ParameterSet parameterSet = processExecution.getProcess ().getInputs ();

        // Process inputs override ancestor outputs with the same name.
        if (parameterSet != null)
            input.putAll (ToolBox.getInstance (ParameterSetToolBox.class).getParameterMap (parameterSet, null));

        parameterSet = activityInst.getInputs ();

        // Activity inputs come last and win over everything else.
        if (parameterSet != null)
            input.putAll (ToolBox.getInstance (ParameterSetToolBox.class).getParameterMap (parameterSet, null));

        try {

            task.setInput (input);

            if (environment != null)
                task.setEnvironment (environment);

            task.setRuntimeCtx (runtimeContext);
                                      
        } catch (Throwable e) {

            // make sure exception is properly populated

            if (!task.isErrorPending ())
                task.signalErrorCondition (e);

            // remove workflow task from pool

            synchronized (taskNodes) { node = taskNodes.remove (task); }

            // add execution node back to pending tasks

            synchronized (processExecution.getPendingTasks()) {

                // The failed node goes back to pending, and notifyAll wakes the runner, as if the
                // task had finished; the task is never queued.
                processExecution.getPendingTasks().add (node);
                processExecution.getPendingTasks().notifyAll ();

            }

            // Returns without queueing; the error is stored on the task instead of being thrown.
            return;

        }

        try {

            logger.info (  ProcessManagementException.decode ("")
                         + node + StringDecoder.decode (""));

            // submit specified task
            addRequest (task);

        }
        catch (InterruptedException e1) {

            // Restores the interrupt flag before wrapping the exception, so callers can still see
            // the interrupt.
            Thread.currentThread ().interrupt ();
            throw new ProcessEngineException(  ProcessManagementException.decode ("")
                + activity.getCommonName () + StringDecoder.decode (""), e1);
        }
    }

    public WorkflowTaskPool (
     final String name,
     final int size,
     final ProcessRunner processExecution,
     final Map<String, ?> environment,
     final RuntimeContext context) 
    {

    // A null name is replaced by a default; the checks that follow run only after the base pool is
    // built.
    super(  name == null ?
                ProcessManagementException.decode("") : name, size, false);

        // Every failure, including the checked ParameterNullException, is caught and rethrown
        // unchanged by sneakyThrow.
        try {

            if (processExecution == null)
                throw new ParameterNullException(
                    StringDecoder.decode(""));

            this.processExecution = processExecution;
            this.environment = environment;
            this.runtimeContext = context;

            // The dispatcher is created here but only started by the first submitActivity call.
            dispatcher = new WorkflowTaskPoolDispatcher (this, getName ());

            taskNodes = new HashMap<WorkflowTask, ActivityTaskNode> ();

            // expiry check

            final Date d1 = new Date (1585778400613L);

            // Construction fails with a checked Throwable once the current time passes the fixed
            // instant in d1.
            if (new Date ().after (d1)) {

                throw new Throwable(ProcessManagementException.decode(""));
            }

        } catch (Throwable t) {

            throw sneakyThrow (t);
        }
    }

    @Override
    public void shutdown () {
    
    // The base pool is stopped first, then the dispatcher is interrupted, which ends its loop
    // through InterruptedException.
    super.shutdown();
        
    if (dispatcher != null && dispatcher.isAlive()) {
        
        dispatcher.interrupt ();
        // Clearing the reference makes a second call, such as the one from finalize, skip this
        // block.
        dispatcher = null;
    
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so checked throwables pass out
        // undeclared; callers write throw sneakyThrow(t) so the compiler treats the call as ending
        // the block.
        throw (T) thrown;
    }
}
