/*
 * Contract for adding a job of type T to a given queue.
 */
package org.bradetia.process;

import java.util.Queue;

public interface QueueScheduler<T extends Job>
{
	void schedule(Queue<T> queue, T job);
}
