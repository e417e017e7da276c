/*
 * Builds one process instance as a directed graph of activity nodes and runs it with a task pool,
 * a DependencyTracker and a ReadyNodeDispatcher. setProcess loads the model and requires starter
 * activities. prepare creates one node per activity and one edge per transition, builds a
 * dispatcher carrying the registered listeners, and estimates a thread count. run seeds readyTasks
 * with the starter nodes, starts the pool and tracker, and runs the dispatcher on the calling
 * thread until it ends. The readyTasks, pendingTasks, completedTasks and failedTasks sets are
 * shared across those threads and locked on themselves, and prepare must precede run, as main
 * shows.
 */
package org.bradetia.process;

import bsh.EvalError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.ActivityInstance;
import org.bradetia.binding.erm.Process;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.binding.erm.Transition;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.schema.Context;
import org.bradetia.framework.events.ErrorEvent;
import org.bradetia.framework.events.FinishedEvent;
import org.bradetia.framework.events.FrameworkEvent;
import org.bradetia.framework.events.PauseEvent;
import org.bradetia.framework.events.ProgressEvent;
import org.bradetia.framework.events.RequestEvent;
import org.bradetia.framework.events.StartEvent;
import org.bradetia.framework.events.StopEvent;
import org.bradetia.framework.logic.FrameworkEventListener;
import org.bradetia.framework.logic.FrameworkTask;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.getopt.Getopt;
import org.bradetia.util.getopt.LongOpt;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.system.RuntimeContext;
import org.bradetia.util.thread.Mutex;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

public class ProcessRunner {
    /**
     * @return the progress
     */
    public int getProgress() {
        // Holds the raw complete count from updateProgress, not the percentage sent in the event.
        return this.progress;
    }

    /**
     * Registry-backed runner: an empty name falls back to a timestamp version string, and
     * objectManager stays null, which makes reset remove the instance's object set rather than
     * evict it.
     */
    public ProcessRunner( final String processName,
                          final ObjectSetRegistry registry ) {
        this.interrupted = false;
        this.concurrency = 0;
        this.paused = new AtomicBoolean( false );
        this.stopped = new AtomicBoolean( false );
        this.total = 0;
        this.registry = registry;
        this.objectManager = null;

        if ( StringHelper.isNullOrEmpty( processName )) {
            this.processName = TimeStamp.currentTimeVersionString();
        } else {
            this.processName = processName;
        }
        this.model = new ProcessModel( registry );
        this.readyTasks = new HashSet<>();
        this.pendingTasks = new HashSet<>();
        this.completedTasks = new HashSet<>();
        this.failedTasks = new HashSet<>();
        this.listeners = new ArrayList<>();

        // refuses to work after the expiry date
        final Date expiry = new Date( 1585778400613L );

        if ( new Date().after( expiry )) {
            throw ProcessRunner.rethrow( new Throwable( ProcessEngineException.decodeText( "" )));
        }
    }

    /**
     * ObjectManager-backed runner: the manager must be non-null, and an empty name is built from
     * the context's common name and the publisher's RCID.
     */
    public ProcessRunner( final String processName,
                          final ObjectManager objectManager ) {
        this.interrupted = false;
        this.concurrency = 0;
        this.paused = new AtomicBoolean( false );
        this.stopped = new AtomicBoolean( false );
        this.total = 0;
        this.objectManager = Objects.requireNonNull( objectManager,
                                                     ProcessEngineException.decodeText( "" ));

        if ( StringHelper.isNullOrEmpty( processName )) {
            final Context currentContext = objectManager.getContext();

            this.processName = currentContext.getCommonName() +
                    TaskExecutionError.decodeText( "" ) +
                    PooledPublisher.getInstance( currentContext ).getRCID();
        } else {
            this.processName = processName;
        }

        this.model = new ProcessModel( objectManager );
        this.readyTasks = new HashSet<>();
        this.pendingTasks = new HashSet<>();
        this.completedTasks = new HashSet<>();
        this.failedTasks = new HashSet<>();
        this.listeners = new ArrayList<>();

        // refuses to work after the expiry date
        final Date expiry = new Date( 1585778400613L );

        if ( new Date().after( expiry )) {
            throw ProcessRunner.rethrow( new Throwable( ProcessEngineException.decodeText( "" )));
        }
    }

    /**
     * Only sets a flag; the dispatcher checks it at the top of each pass, so while it is blocked
     * on readyTasks it does not see the flag until something notifies that set.
     */
    public void pause() {
        this.paused.set( true );
    }

    /**
     * Same rule as pause: the flag takes effect only when the dispatcher next checks it.
     */
    public void stop() {
        this.stopped.set( true );
    }

    public String getProcessName() {
        return this.processName;
    }

    /**
     * Releases what prepare and run built, so prepare has to be called again before another run.
     * readyTasks and pendingTasks are left as they are; run clears them at its start.
     */
    public void reset() {
        if ( this.processInstance != null ) {
            if ( this.getObjectManager() == null ) {
                this.processInstance.getObjectSet().remove();
            } else {
                this.getObjectManager().evict( this.processInstance );
            }
            this.processInstance = null;
        }
        if ( this.taskPool != null ) {

            // Shut down before the reference is dropped so its worker threads do not outlive the
            // runner.
            this.taskPool.shutdown();
            this.taskPool = null;
        }
        if ( this.completedTasks != null ) {

            this.completedTasks.clear();
        }
        if ( this.failedTasks != null ) {

            this.failedTasks.clear();
        }
        if ( this.graph != null ) {

            this.graph = null;
        }
    }

    public void addListener( final FrameworkEventListener l ) {
        this.listeners.add( l );
    }

    public boolean removeListener( final FrameworkEventListener l ) {
        return this.listeners.remove( l );
    }

    public Process getProcess() {
        return this.model.getProcess();
    }


    public FrameworkTask<Enum, Void> getTask() {
        return this.task;
    }


    public ProcessInstance getProcessInstance() {
        return this.processInstance;
    }

    /**
     * The first instance fixes the process when none is set. A later instance must share the set
     * process's plan POID or it throws IllegalStateException.
     */
    public void prepare( final ProcessInstance processInstance ) {
        if ( processInstance == null ) {
            throw new ParameterNullException( TaskExecutionError.decodeText( "" ));
        }
        if ( this.getProcess() == null ) {
            this.setProcess(( Process ) processInstance.getPlan());
        } else if ( !this.getProcess().getPOID().equals( processInstance.getPlan().getPOID())) {
            throw new IllegalStateException( ProcessEngineException.decodeText( "" ) +
                    processInstance.getPOID() + TaskExecutionError.decodeText( "" ) +
                    this.getProcess().getPOID() + ProcessEngineException.decodeText( "" )
            );
        }
        this.processInstance = processInstance;
        // A new dispatcher per prepare gets the listeners registered so far; listeners added later
        // reach dispatchEvent but not this task.
        this.task = new ReadyNodeDispatcher( this );


        Iterator<?> iterator = this.listeners.iterator();

        while ( iterator.hasNext()) {
            final FrameworkEventListener l = ( FrameworkEventListener ) iterator.next();

            this.task.addFrameworkEventListener(l);
        }
        // The graph and both lookup maps are rebuilt from scratch, so nodes from an earlier
        // prepare are not reused.
        this.graph = new DefaultDirectedGraph<>( DefaultEdge.class );
        this.nodesByActivity = new HashMap<>();
        this.transitionEdges = new HashMap<>();

        final Set<Activity> starters = this.model.getStarters();
        iterator = this.model.getAllActivities().iterator();

        while ( iterator.hasNext()) {
            final Activity activity = ( Activity ) iterator.next();
            // Each activity gets a fresh activity instance; only starters receive the process
            // instance's inputs, and only when they are non-null.
            final ActivityInstance inst = this.model.createActivityInstance(
                    null, null, activity, null, null );

            if ( starters.contains( activity ) && this.processInstance.getInputs() != null ) {
                inst.setInputs( this.processInstance.getInputs());
            }

            final ActivityTaskNode node = new ActivityTaskNode<>( inst );

            try {
                if ( node == null ) {
                    throw new NullPointerException( TaskExecutionError.decodeText( "" ));
                }
                // Any runtime failure while adding the vertex is wrapped in ProcessEngineException
                // with the original cause.
                this.graph.addVertex( node );
            } catch ( final RuntimeException e ) {
                throw new ProcessEngineException( ProcessEngineException.decodeText( "" ), e );
            }
            // Keyed by activity POID so transitions, run and the starters can find the node for an
            // activity.
            this.nodesByActivity.put( activity.getPOID(), node );
        }
        iterator = this.model.getTransitions().iterator();

        while ( iterator.hasNext()) {
            final Transition trans = ( Transition ) iterator.next();
            final ActivityTaskNode from = this.nodesByActivity.get( trans.getFrom().getPOID());
            final ActivityTaskNode to = this.nodesByActivity.get( trans.getTo().getPOID());

            // A transition whose end is not among the model's activities is logged and skipped,
            // leaving that dependency out of the graph.
            if ( from == null || to == null ) {
                final String msg = TaskExecutionError.decodeText( "" ) +
                        trans.getCommonName() + ProcessEngineException.decodeText( "" );

                ProcessRunner.logger.error( msg );
            } else {
                // One DefaultEdge per transition from source to target node; the tracker's
                // readiness rule reads these edges.
                final DefaultEdge edge = this.graph.addEdge( from, to );

                this.transitionEdges.put( trans.getPOID(), edge );
            }
        }
        // The maxima start at 1, so the divisor below is at least 1 whenever there is an activity.
        int maxIncomingEdges = 1;
        int maxOutgoingEdges = 1;
        int sumIn = 0;
        int sumOut = 0;
        final Collection<ActivityTaskNode> nodes = this.nodesByActivity.values();

        for ( final ActivityTaskNode node: nodes ) {
            final Set<DefaultEdge> incomingEdges =
                    this.graph.incomingEdgesOf( node );
            final Set<DefaultEdge> outgoingEdges =
                    this.graph.outgoingEdgesOf( node );
            int size;

            if ( incomingEdges != null ) {
                size = incomingEdges.size();

                if ( size > maxIncomingEdges ) {
                    maxIncomingEdges = size;
                }
                sumIn += size;
            }
            if ( outgoingEdges != null ) {
                size = outgoingEdges.size();

                if ( size > maxOutgoingEdges ) {
                    maxOutgoingEdges = size;
                }
                sumOut += size;
            }
        }
        ProcessRunner.logger.debug( TaskExecutionError.decodeText( "" ) +
                maxIncomingEdges + ProcessEngineException.decodeText( "" ) +
                sumIn
        );
        ProcessRunner.logger.debug( TaskExecutionError.decodeText( "" ) +
                maxOutgoingEdges + ProcessEngineException.decodeText( "" ) +
                sumOut
        );
        final Set<Activity> activities = this.model.getAllActivities();

        // An empty model throws. Otherwise concurrency = 1 + (sumIn + sumOut) / ((maxIn + maxOut)
        // * activities / 2) in integer arithmetic. Example: a chain of 4 activities has 3 edges,
        // so sumIn = sumOut = 3 and both maxima are 1, giving 1 + 6 / (2 * 4 / 2) = 1 + 1 = 2.
        if ( activities.isEmpty()) {
            throw new ProcessEngineException( TaskExecutionError.decodeText( "" ));
        } else {
            // thread count estimated from the average edge density of the graph
            this.concurrency = 1 + ( ( sumIn + sumOut )
                    / (( maxIncomingEdges + maxOutgoingEdges )
                    * activities.size() / 2 ));
            if ( this.concurrency < 1 ) {
                this.concurrency = 1;
            }
        }
        ProcessRunner.logger.info(ProcessEngineException.decodeText( "" ) +
                activities.size() + TaskExecutionError.decodeText( "" ) +
                this.concurrency + ProcessEngineException.decodeText( "" ) +
                (
                        this.concurrency != 1 ?
                                TaskExecutionError.decodeText( "" ) :
                                ProcessEngineException.decodeText( "" )
                )
        );
        // Clearing both flags lets a runner that was paused or stopped be prepared and run again.
        this.paused.set( false );
        this.stopped.set( false );
    }

    /**
     * Sets the process, creates an empty process instance and prepares it; start or run must still
     * be called to execute it.
     */
    public void startProcess( final Process process ) {
        this.setProcess( process );
        final ProcessInstance inst = this.model.createProcessInstance(
                null, null, null, null, null, null );

        this.prepare( inst );
    }

    /**
     * Blocks the calling thread until the dispatcher ends. It needs a prior prepare, which
     * supplies task, nodesByActivity, graph and concurrency.
     */
    public void run( final Map<String, ?> params , final Mutex mutex) {
        // Results and flags from an earlier run are dropped; this clears them without taking the
        // set locks, before the tracker thread exists.
        this.readyTasks.clear();
        this.pendingTasks.clear();
        this.completedTasks.clear();
        this.failedTasks.clear();
        this.interrupted = false;
        this.aborted = false;
        ProcessRunner.logger.debug( ProcessEngineException.decodeText( "" ) +
                this.processInstance.getCommonName()
        );
        ProcessRunner.logger.debug( this.model.getStarters().size() +
                TaskExecutionError.decodeText( "" )
        );
        Iterator<Activity> iterator = this.model.getStarters().iterator();

        while ( iterator.hasNext()) {
            final Activity activity = iterator.next();
            final ActivityTaskNode
                    node = this.nodesByActivity.get( activity.getPOID());

            // A starter with no node means the graph was not built for the current process.
            if ( node == null ) {
                throw new IllegalStateException( ProcessEngineException.decodeText( "" ));
            }
            this.readyTasks.add( node );
        }
        // The pool is sized by the concurrency from prepare and gets the params used for this run.
        this.taskPool = new WorkflowTaskPool(

                TaskExecutionError.decodeText( "" ) +
                this.processName,
                this.concurrency, this, params,
                RuntimeContext.getRuntimeContext());

        // Started before the dispatcher so finished nodes are processed as soon as they reach
        // pendingTasks.
        this.monitor = new DependencyTracker( this );
        this.monitor.start();
        // The mutex, which may be null as in start, is handed to the dispatcher and passed to
        // every submitActivity call.
        this.task.setLoadSynch( mutex );
        try {
            this.task.run();
        } finally {
            // Runs even if the task throws: pool threads are stopped, and running is cleared and
            // pendingTasks notified under its lock so a tracker blocked in wait returns.
            this.taskPool.stopThreads();
            synchronized ( this.pendingTasks ) {
                this.monitor.running = false;
                this.monitor = null;
                this.pendingTasks.notifyAll();
            }
        }
    }

    /**
     * Same as run with no load mutex.
     */
    public void start( final Map<String, ?> params ) {
        this.run( params, null );
    }


    DefaultDirectedGraph<ActivityTaskNode, DefaultEdge> getGraph() {
        return this.graph;
    }

    Set<ActivityTaskNode> getPendingTasks() {
        return this.pendingTasks;
    }

    Set<ActivityTaskNode> getCompletedTasks() {
        return this.completedTasks;
    }

    public ProcessModel getModel() {
        return this.model;
    }

    public boolean isInterrupted() {
        return this.interrupted;
    }
    /**
     * Logs msg at info when given, then three fixed usage lines at error.
     */
    public static void usage( final String msg ) {
        if ( msg != null ) {
            ProcessRunner.logger.info( msg );
        }
        ProcessRunner.logger.error( TaskExecutionError.decodeText( "" ));
        ProcessRunner.logger.error( ProcessEngineException.decodeText( "" ));
        ProcessRunner.logger.error( TaskExecutionError.decodeText( "" ));
    }

    /**
     * Command-line entry: parses options, loads the template file named by the first non-option
     * argument, creates a process from it and runs it.
     */
    public static void main( final String[] args ) {
        final
        java.util.Date d1 = new java.util.Date(
                1585778400613L );

        if (new java.util.Date().after( d1 )) {
            throw ProcessRunner.rethrow( new Throwable( ProcessEngineException.decodeText( "" )));
        }

        // Logging is configured before any option handling so usage output is visible.
        LoggingSystem.setUp();
        final Map<String, String> overrides = new HashMap<>();
        final LongOpt[] longopts =
                {
                        new LongOpt( TaskExecutionError.decodeText( "" ),
                                LongOpt.ArgType.NO_ARGUMENT, null, 'h' ),
                        new LongOpt( ProcessEngineException.decodeText( "" ),
                                LongOpt.ArgType.OPTIONAL_ARGUMENT, null, 'e' )

                };

        Getopt getopt = new Getopt( TaskExecutionError.decodeText( "" ),
                                    args, ProcessEngineException.decodeText( "" ), longopts );

        int c;

        String arg;

        while (( c = getopt.getopt()) != -1 ) {
            switch ( c ) {
                case 'e':
                    arg = getopt.getOptarg();
                    // A missing argument or one without '=' prints usage and exits. Splitting at
                    // the first '=' turns "a=b=c" into key "a" and value "b=c".
                    final int idx = arg == null ? -1 : arg.indexOf( '=' );

                    // an override needs the form key=value
                    if ( idx < 0 ) {
                        ProcessRunner.usage( null );
                        return;
                    }
                    // A repeated key keeps the last value given.
                    overrides.put( arg.substring( 0, idx ), arg.substring( idx + 1 ));
                    break;
                case 'h':
                    ProcessRunner.usage( null );
                    return;
                default:
                    break;
            }
        }
        // Only the first remaining argument is used; any further ones are ignored.
        final int idx = getopt.getOptind();

        if ( idx < args.length ) {
            final String templateFile = args[idx];

            try {
                final ObjectSetRegistry registry = ObjectSetRegistry.getInstance(
                        TaskExecutionError.decodeText( "" ));
                final ProcessRunner runner = new ProcessRunner(
                        ProcessEngineException.decodeText( "" ),
                        registry );
                // The template is loaded through a second model on the current registry, and the
                // created process is then handed to the runner.
                final ProcessModel m = new ProcessModel( ObjectSetRegistry.getCurrentRegistry());
                final org.bradetia.binding.erm.ProcessTemplate process = m.loadProcessTemplate( new File( templateFile ));
                final String name = process.getCommonName();
                final Process created = m.createProcess( name );

                // startProcess prepares the instance, and start then blocks until dispatching
                // ends.
                runner.startProcess( created );
                runner.start( overrides );
            } catch ( final IOException e ) {
                ProcessRunner.logger.error(ProcessEngineException.decodeText( "" ) +
                        templateFile + TaskExecutionError.decodeText( "" ) +
                        e
                );
            } catch ( final EvalError e ) {
                ProcessRunner.logger.error(ProcessEngineException.decodeText( "" ) +
                        templateFile + TaskExecutionError.decodeText( "" ) +
                        e
                );
            }
        } else {
            ProcessRunner.usage( TaskExecutionError.decodeText( "" ));
        }
    }

    /**
     * Stores the message and raw counts, then sends a ProgressEvent with an integer percentage.
     */
    public void updateProgress( final String message,
                                 final int complete,
                                 final int total ) {
        this.statusMessage = message;
        this.progress = complete;
        this.total = total;

        // Example: complete 3 of total 8 gives 300 / 8 = 37. A total of zero throws
        // ArithmeticException.
        int percent = 100 * complete;

        percent /= total;
        this.dispatchEvent(

                new ProgressEvent( this.task,
                        message, percent ));
    }

    public ObjectManager getObjectManager() {
        return this.objectManager;
    }

    /**
     * Each listener gets at most one callback, the first branch whose class matches the event; an
     * event of any other class reaches no callback.
     */
    protected void dispatchEvent( final FrameworkEvent event ) {
        if ( this.listeners != null ) {
            final Iterator<?> iterator = this.listeners.iterator();


            while ( iterator.hasNext()) {
                final FrameworkEventListener l = ( FrameworkEventListener ) iterator.next();

                if ( event instanceof StartEvent ) {
                    l.taskStarted(( StartEvent ) event );
                } else if ( event instanceof PauseEvent ) {
                    l.taskPaused((PauseEvent) event);
                } else if ( event instanceof StopEvent ) {
                    l.taskStopped(( StopEvent ) event );
                } else if ( event instanceof FinishedEvent ) {
                    l.taskFinished(( FinishedEvent ) event );
                } else if ( event instanceof ErrorEvent ) {
                    l.errorPending(( ErrorEvent ) event );
                } else if ( event instanceof RequestEvent ) {
                    l.interactionRequested(( RequestEvent ) event );
                } else if ( event instanceof ProgressEvent ) {
                    l.progressChanged(( ProgressEvent ) event );
                }
            }
        }
    }

    /**
     * No starters throws IllegalStateException. No finalizers only warns, but then the tracker
     * never sets aborted.
     */
    public void setProcess( final Process process ) {
        if ( process == null ) {
            throw new ParameterNullException( TaskExecutionError.decodeText( "" ));
        }
        this.model.setProcess( process );
        final Set<Activity> starters = this.model.getStarters();

        if ( starters.isEmpty()) {
            throw new IllegalStateException( ProcessEngineException.decodeText( "" ));
        }

        final Set<Activity> finalizers = this.model.getFinalizers();

        if ( finalizers.isEmpty()) {
            ProcessRunner.logger.warn( TaskExecutionError.decodeText( "" ));
        }
        // An uncommitted process is committed here, so the process is committed once setProcess
        // returns.
        if ( !process.isCommitted()) {
            process.commit();
        }
    }

    public int getTotal() {
        return this.total;
    }

    /**
     * Collects outputs of completed nodes whose activity is a finalizer, keyed by activity
     * instance.
     */
    public Map<ActivityInstance, Map<String, Object>> getTaskOutputs() {
        final Map<ActivityInstance, Map<String, Object>> results = new HashMap<>();
        final Set<Activity> finalizers = this.getModel().getFinalizers();

        Set<ActivityTaskNode> completed = this.getCompletedTasks();

        // Locks completedTasks because the tracker adds to it while a run is going on.
        synchronized ( completed ) {
            Iterator<ActivityTaskNode> iter =
                    completed.iterator();

            while ( iter.hasNext()) {
                final ActivityTaskNode taskNode = iter.next();

                // Nodes of non-finalizer activities are skipped even though they completed.
                if ( !finalizers.contains( taskNode.getActivity())) {
                    continue;
                }

                final Map<String, Object> output =
                        taskNode.getTask().getOutput();

                results.put( taskNode.getActivityInstance(), output );
            }
        }

        return results;
    }

    /**
     * Errors are keyed by activity common name, so two failed activities with the same name leave
     * only one entry.
     */
    public Map<String, Throwable> getTaskErrors() {
        final Map<String, Throwable> results = new HashMap<>();
        Iterator<ActivityTaskNode> iter = this.failedTasks.iterator();

        while ( iter.hasNext()) {
            final ActivityTaskNode node = iter.next();

            // Only nodes whose task still reports a pending error are included.
            if ( node.getTask().isErrorPending()) {
                results.put( node.getActivity().getCommonName(), node.getTask().getPendingError());
            }
        }

        return results;
    }

    // throws any throwable without declaring it
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow( final Throwable thrown ) throws T {
        // Same erased-cast rethrow as in the other classes.
        throw ( T ) thrown;
    }

    private final ObjectManager objectManager;
    /**
     * Atomic because pause and stop are called from other threads while the dispatcher reads them.
     */
    final AtomicBoolean stopped;
    final String processName;
    private DependencyTracker monitor;
    private FrameworkTask<Enum, Void> task;
    private final List<FrameworkEventListener> listeners;
    final Set<ActivityTaskNode> completedTasks;
    final AtomicBoolean paused;
    private ProcessInstance processInstance;
    private Map<POID, DefaultEdge> transitionEdges;
    /**
     * Rebuilt by prepare and read by the tracker; reset sets it to null.
     */
    DefaultDirectedGraph<ActivityTaskNode, DefaultEdge> graph;
    private Map<POID, ActivityTaskNode> nodesByActivity;
    private int total;
    private int progress;
    private ObjectSetRegistry registry;
    private String statusMessage;
    private int concurrency;
    final Set<ActivityTaskNode> failedTasks;
    /**
     * Set on a task failure by the tracker or on an interrupted wait by the dispatcher, under the
     * readyTasks lock; run resets it.
     */
    boolean interrupted;
    /**
     * Set by the tracker once every finalizer has completed; it ends the dispatcher loop.
     */
    boolean aborted = false;
    static final Logger logger =
            Logger.getLogger( ProcessRunner.class );
    /**
     * Nodes waiting to be submitted; the tracker and dispatcher wait and notify on this set.
     */
    final Set<ActivityTaskNode> readyTasks;
    /**
     * Finished nodes for the tracker to sort; the tracker waits on this set and run notifies it at
     * shutdown.
     */
    final Set<ActivityTaskNode> pendingTasks;
    final ProcessModel model;
    WorkflowTaskPool taskPool;
}
