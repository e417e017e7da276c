/*
 * Runs as the process's FrameworkTask on the thread calling ProcessRunner.run, handing ready nodes
 * to the task pool. It waits on readyTasks until the tracker adds nodes or sets interrupted or
 * aborted. It then submits every ready node with the load mutex and empties the set, and it
 * repeats until paused, stopped, interrupted or aborted.
 */
package org.bradetia.process;

import java.util.Date;
import java.util.Iterator;

import org.bradetia.framework.logic.FrameworkTask;

class ReadyNodeDispatcher extends FrameworkTask<Enum, Void> {
    ReadyNodeDispatcher( final ProcessRunner owner ) {
        super();
        this.owner = owner;

        // refuses to work after the expiry date
        final Date expiry = new Date( 1585778400613L );

        if ( new Date().after( expiry )) {
            throw ReadyNodeDispatcher.rethrow( new Throwable( ActivityTaskNode.decode( "" )));
        }
    }

    @Override
    protected void execute() throws Throwable {
        // Pause and stop are checked only here, between passes, not while waiting.
        while ( !owner.paused.get() && !owner.stopped.get()) {
            synchronized ( owner.readyTasks ) {
                // Loops so a spurious wake-up with an empty set and no flag set waits again.
                while ( owner.readyTasks.isEmpty() &&
                        !owner.aborted &&
                        !owner.isInterrupted()) {
                    ProcessRunner.logger.debug( ActivityTaskNode.decode( "" ));

                    try {
                        owner.readyTasks.wait();
                    } catch ( InterruptedException e ) {
                        ProcessRunner.logger.warn( ActivityTaskNode.decode( "" ));
                        // An interrupt is turned into the runner's interrupted flag, which ends
                        // the wait loop and then the dispatcher.
                        owner.interrupted = true;
                    }
                }
                if ( owner.aborted || owner.isInterrupted()) {
                    ProcessRunner.logger.debug(ActivityTaskNode.decode( "" ) +
                            owner.aborted + ActivityTaskNode.decode( "" ) +
                            owner.isInterrupted()
                    );
                    break;
                }

                final Iterator<ActivityTaskNode> iter =
                        owner.readyTasks.iterator();

                while ( iter.hasNext()) {
                    final ActivityTaskNode node = iter.next();

                    // Submitted and removed while holding the readyTasks lock, so the tracker
                    // cannot add nodes during the pass.
                    owner.taskPool.submitActivity( node, loadSynch );
                    iter.remove();
                }
            }
        }
    }

    // throws any throwable without declaring it
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow( final Throwable thrown ) throws T {
        // Same erased-cast rethrow as in the other classes.
        throw ( T ) thrown;
    }

    private final ProcessRunner owner;
}
