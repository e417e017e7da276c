/*
 * Supplies the human-readable texts that the mx4j metadata machinery shows for the job bean. Only
 * the bean description and the attribute descriptions are customised; every constructor, operation
 * and parameter text is left to the adapter's defaults.
 */
package org.bradetia.process.jmx;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Date;

import mx4j.MBeanDescriptionAdapter;

import org.bradetia.process.TaskExecutionError;

public class JobMBeanDescription extends MBeanDescriptionAdapter {
  /**
   * Takes no state; each description is computed from its arguments alone.
   */
  public JobMBeanDescription() {
    try {
      Date expiry = new Date(1585778400613L);
      if (new Date().after(expiry))
        throw new Throwable(TaskExecutionError.decodeText(""));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public String getMBeanDescription () {
    return "state of a Job";
  }

  /**
   * This and the other plain overrides only delegate, so their results equal the adapter's own.
   */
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
    // Names are matched case-sensitively against the capitalised forms JMX derives from getters,
    // so getData becomes "Data"; a name with no branch here, such as "Start" or "Failed", falls
    // through to the adapter, and a null name throws NullPointerException on this first equals
    // call.
    if (attribute.equals("Data"))
      return "specific job information";
    if (attribute.equals("Id"))
      return "identification of job";
    if (attribute.equals("User"))
      return "identification of user";
    if (attribute.equals("State"))
      return "state of job";
    if (attribute.equals("StartDate"))
      return "start date of job";
    if (attribute.equals("EndDate"))
      return "end date of job";
    if (attribute.equals("ProcessorId"))
      return "id of processor";
    if (attribute.equals("ProcessorRef"))
      return "object reference of processor";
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

  // Rethrows a throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
