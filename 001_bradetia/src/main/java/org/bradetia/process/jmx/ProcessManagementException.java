package org.bradetia.process.jmx;

/**
 * Unchecked, so wrappers can surface JMX errors through bean getters and constructors that declare
 * no exceptions.
 */
public class ProcessManagementException extends java.lang.RuntimeException {
  public ProcessManagementException () {
  }

  public ProcessManagementException (String msg) {
    super(msg);
  }

  public ProcessManagementException (Throwable t) {
    super(t);
  }

  public ProcessManagementException (String msg, Throwable t) {
    super(msg, t);
  }
}
