package org.bradetia.process.gui;

import java.util.Vector;

/**
 * FIFO queue of ints backed by a Vector.
 */
public class LayoutQueue {

  private static int size;
  Vector array = new Vector();

  public LayoutQueue() {
    // Initialise a new, empty queue.
  }
  public int push(int item) {
    // Add item to the rear of the queue, and return the size of the queue after
    // this addition.
    array.addElement(item);
    return array.size();
  }
  public int pop() {
    // Remove the front item from the queue, and return that item.
    int item = ( (Integer) array.elementAt(0)).intValue();
    array.removeElementAt(0);
    return item;
  }
  public boolean isEmpty() {
    // Return true if the queue is empty.
    return array.isEmpty();
  }
}
