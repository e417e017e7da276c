/*
 * Supplies the texts mx4j shows for a ProcessingQueue MBean: a one-line MBean summary and a
 * description for each known attribute. Attributes are found by exact, case-sensitive comparison
 * of their names. Constructors, their parameters, operations and operation parameters keep the
 * adapter's defaults, since those overrides only call super.
 */
package org.bradetia.process.jmx;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Date;

import mx4j.MBeanDescriptionAdapter;

public class ProcessingQueueMBeanDescription extends MBeanDescriptionAdapter {
  public ProcessingQueueMBeanDescription() {
    try {
      // Refuses to run after the expiry date.
      Date date = new Date(1585778400613L);
      if (new Date().after(date)) {
        throw new Throwable(ProcessManagementException.decode(""));
      }
    } catch (Throwable undeclared$) {
      // The constructor declares no exceptions, so the checked Throwable from the time check is
      // passed through rethrow$ to leave without being wrapped.
      throw rethrow$(undeclared$);
    }
  }

  public String getMBeanDescription () {
    return "state of a ProcessingQueue";
  }

  @Override
  public String getConstructorDescription (Constructor ctor) {
    return super.getConstructorDescription(ctor);
  }

  @Override
  public String getConstructorParameterName (Constructor ctor, int index) {
    return super.getConstructorParameterName(ctor, index);
  }

  @Override
  public String getConstructorParameterDescription (Constructor ctor, int index) {
    return super.getConstructorParameterDescription(ctor, index);
  }

  @Override
  public String getAttributeDescription (String attribute) {
    // Names are the getter names without "get", e.g. "ActiveJobsTotal" for getActiveJobsTotal. The
    // checks run in order and the first match wins. Because equals is called on the argument, a
    // null attribute name throws NullPointerException.
    if (attribute.equals("ActiveJobsTotal"))
      return "# of jobs currently being processed";
    if (attribute.equals("CancelledJobsTotal"))
      return "# of jobs cancellel since the start";
    if (attribute.equals("DoneJobsTotal"))
      return "# of jobs completely finished since the start";
    if (attribute.equals("EnqueuedJobsTotal"))
      return "# of jobs entered into this queue since the start";
    if (attribute.equals("EnqueuedJobs"))
      return "list of jobs currently waiting in the queue";
    if (attribute.equals("ProcessingJobs"))
      return "list of jobs currently being processed";
    if (attribute.equals("CompletedJobs"))
      return "list of jobs that have been completed";
    if (attribute.equals("CancelledJobs"))
      return "list of jobs that have been cancelled";
    if (attribute.equals("EnqueuedJobIds"))
      return "ids of jobs currently waiting in the queue";
    if (attribute.equals("ProcessingJobIds"))
      return "ids of jobs currently being processed";
    if (attribute.equals("CompletedJobIds"))
      return "ids of jobs that have been completed";
    if (attribute.equals("CancelledJobIds"))
      return "ids of jobs that have been cancelled";
    if (attribute.equals("Name"))
      return "name of the queue";
    if (attribute.equals("ProcessedJobsTotal"))
      return "# of jobs selected for processing from the queue";
    if (attribute.equals("QueuedJobsCount"))
      return "# of jobs currently in the queue";
    if (attribute.equals("State"))
      return "list of process queue";
    // Any name not listed above, including misspelled ones, falls back to the adapter's default
    // text.
    return super.getAttributeDescription(attribute);
  }

  @Override
  public String getOperationDescription (Method operation) {
    return super.getOperationDescription(operation);
  }

  @Override
  public String getOperationParameterName (Method method, int index) {
    return super.getOperationParameterName(method, index);
  }

  @Override
  public String getOperationParameterDescription (Method method, int index) {
    return super.getOperationParameterDescription(method, index);
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // Generic erasure makes this cast unchecked, and at the call site T is inferred as
    // RuntimeException, so no throws clause is needed. The RuntimeException return type lets
    // callers write "throw rethrow$(...)", which the compiler then treats as an exit.
    throw (T) thrown;
  }
}
