/*
 * Strategy for inserting a job into a queue.
 */
package org.bradetia.process;

import java.util.Queue;

public interface JobPlacer<T extends Job> {
    public void place(Queue<T> queue, T job);
}
