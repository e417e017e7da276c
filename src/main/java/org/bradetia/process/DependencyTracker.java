/*
 * A daemon thread that waits for finished task nodes in the runner's pendingTasks set and decides
 * what they release. Each round drains pendingTasks under its lock and sorts every node into
 * failed, leaf or completed. Failures go to failedTasks and set interrupted. Completed and leaf
 * nodes go to completedTasks, and aborted is set once every finalizer is among them. A successor
 * moves into readyTasks only when all of its predecessors have completed. Each change to
 * readyTasks or its flags is followed by notifyAll on readyTasks, which wakes the dispatcher. The
 * thread ends when running is cleared and pendingTasks is notified.
 */
package org.bradetia.process;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Activity;
import org.bradetia.process.jmx.ProcessManagementException;
import org.jgrapht.graph.DefaultEdge;

public class DependencyTracker extends Thread {
    /**
     * Takes the runner whose graph, model and task sets this thread reads and fills; nothing else
     * is shared with it.
     */
    DependencyTracker( final ProcessRunner runner ) {
        super();
        this.runner = runner;
        this.logger = Logger.getLogger( DependencyTracker.class );
        // Starts true so the loop in run keeps going until ProcessRunner.run clears it after its
        // dispatcher returns.
        this.running = true;

        this.setName( runner.processName +
                ProcessManagementException.decode( "" ) + this.getName());
        // Daemon, so a tracker still blocked on pendingTasks does not keep the JVM alive.
        this.setDaemon( true );

        // refuses to work after the expiry date
        final Date expiry = new Date( 1585778400613L );

        // Once the clock passes the fixed expiry instant, construction throws the undeclared
        // Throwable from rethrow, so no tracker is created.
        if ( new Date().after( expiry )) {
            throw DependencyTracker.rethrow( new Throwable( ActivityTaskNode.decode( "" )));
        }
    }

    @Override
    public void run() {
        // Both sets outlive a single round. completed is what readiness is checked against, and
        // nextActivities keeps successors that were not ready yet so they are checked again in
        // later rounds.
        final Set<ActivityTaskNode> nextActivities = new HashSet<>();
        final Set<ActivityTaskNode> completed = new HashSet<>();

        while ( this.running ) {
            final List<ActivityTaskNode> leaves = new ArrayList<>();
            final List<ActivityTaskNode> failures = new ArrayList<>();

            synchronized ( this.runner.pendingTasks ) {
                // A loop rather than a single wait, because a wake-up can come from the shutdown
                // notify or be spurious; InterruptedException is swallowed.
                while ( this.runner.pendingTasks.isEmpty()) {
                    try {
                        this.runner.pendingTasks.wait();
                    } catch ( final InterruptedException ex) {
                    }
                    // ProcessRunner.run clears running and notifies while holding this same lock,
                    // so this check is how the thread ends.
                    if ( !this.running ) {
                        return;
                    }
                }

                Iterator<ActivityTaskNode> iter =
                        this.runner.pendingTasks.iterator();

                while ( iter.hasNext()) {
                    final ActivityTaskNode node = iter.next();

                    // A node whose task has a pending error leaves the pending set without
                    // completing, so its successors are never released through it.
                    if ( node.getTask().isErrorPending()) {
                        this.logger.debug(ProcessManagementException.decode( "" ) +
                                node + ActivityTaskNode.decode( "" )
                        );
                        failures.add( node );
                        iter.remove();
                        continue;
                    }
                    final Set<DefaultEdge> outgoingEdges =
                            this.runner.graph.outgoingEdgesOf( node );

                    // A node with no outgoing edges is an end point. It reaches completedTasks
                    // through leaves but not the local completed set, which only feeds successor
                    // checks it has none of.
                    if ( outgoingEdges == null || outgoingEdges.size() < 1 ) {
                        this.logger.debug(
                                ProcessManagementException.decode( "" ) +
                                node + ActivityTaskNode.decode( "" ));

                        leaves.add( node );
                        iter.remove();
                        continue;
                    }

                    Iterator<DefaultEdge> iterator = outgoingEdges.iterator();

                    while ( iterator.hasNext()) {
                        final DefaultEdge edge = iterator.next();

                        // Successors are only collected here; the readiness check after the lock
                        // is released decides when they run.
                        nextActivities.add( this.runner.graph.getEdgeTarget( edge ));
                    }
                    this.logger.debug(
                            ProcessManagementException.decode( "" ) +
                            node + ActivityTaskNode.decode( "" ));

                    // Recorded before the readiness loop below, so successors of this node can be
                    // released in the same round.
                    completed.add( node );
                    iter.remove();
                }
            }

            // Failures are published first, then interrupted is set under the readyTasks lock so
            // the dispatcher's wait loop sees it and stops submitting.
            if ( failures.size() > 0 ) {
                synchronized ( this.runner.failedTasks ) {
                    this.runner.failedTasks.addAll(failures);
                    this.runner.failedTasks.notifyAll();
                }

                synchronized ( this.runner.readyTasks ) {
                    this.runner.interrupted = true;
                    this.runner.readyTasks.notifyAll();
                }
            }
            boolean done = false;

            // the process is done once every finalizer has completed
            synchronized ( this.runner.completedTasks ) {
                // Leaves are added too, because a finalizer normally has no outgoing edges and
                // must be found here.
                this.runner.completedTasks.addAll(completed);
                this.runner.completedTasks.addAll(leaves);

                // Example: finalizers {A, B} with only A's node in completedTasks leaves B
                // unmatched, so done becomes false and the scan stops.
                final Set<Activity> finalizers = this.runner.model.getFinalizers();
                Iterator<Activity> finalizerIter = finalizers.iterator();

                // without finalizers the process only ends on error
                done = !finalizers.isEmpty();
                while ( finalizerIter.hasNext()) {
                    final Activity finalizer = finalizerIter.next();
                    boolean found = false;

                    final Iterator<ActivityTaskNode> completedIter =
                            this.runner.completedTasks.iterator();

                    while ( completedIter.hasNext()) {
                        final ActivityTaskNode node = completedIter.next();
                        final Activity act = ( Activity ) node.getActivity();

                        // Matching is by activity POID, not node identity, so any completed node
                        // for the finalizer's activity counts.
                        if ( act.getPOID().equals( finalizer.getPOID())) {
                            found = true;
                            break;
                        }
                    }
                    if ( !found ) {
                        done = false;
                        break;
                    }
                }
            }
            if ( done ) {
                synchronized ( this.runner.readyTasks ) {
                    // aborted makes the dispatcher leave its loop once woken by the notifyAll
                    // below.
                    this.runner.aborted = true;

                    this.runner.readyTasks.notifyAll();
                }
            }

            final Iterator<ActivityTaskNode> nextIter =
                    nextActivities.iterator();

            while ( nextIter.hasNext()) {
                final ActivityTaskNode node = nextIter.next();
                final Set<DefaultEdge> incomingEdges =
                        this.runner.graph.incomingEdgesOf( node );

                // Each node in nextActivities was reached through an outgoing edge, so it has at
                // least one incoming edge and the loop below always runs.
                boolean ready = true;

                // Ready only when every edge source is in completed. Example: C with edges from A
                // and B stays in nextActivities after A completes and is released in the round
                // where B completes.
                for ( final DefaultEdge edge: incomingEdges ) {
                    final ActivityTaskNode src =
                            this.runner.graph.getEdgeSource( edge );

                    if ( !completed.contains( src )) {
                        ready = false;
                        break;
                    } else {
                        ready = true;
                    }
                }
                if ( ready ) {
                    synchronized ( this.runner.readyTasks ) {
                        // Removing the node from nextActivities makes sure each successor is
                        // handed to readyTasks only once.
                        nextIter.remove();
                        this.runner.readyTasks.add( node );
                        this.runner.readyTasks.notifyAll();
                    }
                }
                else {
                    this.logger.debug(
                            ProcessManagementException.decode( "" ) + node +
                                    ActivityTaskNode.decode( "" ));
                }
            }
        }
    }

    // throws any throwable without declaring it
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow( final Throwable thrown ) throws T {
        // The unchecked cast to T is erased, so any Throwable is thrown without a throws clause;
        // the RuntimeException return type lets callers write throw rethrow(...).
        throw ( T ) thrown;
    }

    private final Logger logger;
    /**
     * Written by ProcessRunner.run while it holds the pendingTasks lock; the wait loop rechecks it
     * under that lock after every wake-up.
     */
    boolean running;
    final ProcessRunner runner;
}
