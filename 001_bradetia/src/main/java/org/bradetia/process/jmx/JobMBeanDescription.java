package org.bradetia.process.jmx;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import mx4j.MBeanDescriptionAdapter;

/**
 * Text shown by JMX consoles. Unknown names fall back to the defaults of the mx4j adapter.
 */
public class JobMBeanDescription extends MBeanDescriptionAdapter {
  public String getMBeanDescription () {
    return "state of a Job";
  }

  public String getConstructorDescription (Constructor ctor) {
    String ctorName = ctor.getName();
    return super.getConstructorDescription(ctor);
  }

  public String getConstructorParameterName (Constructor ctor, int index) {
    return super.getConstructorParameterName(ctor, index);
  }

  public String getConstructorParameterDescription (Constructor ctor, int index) {
    return super.getConstructorParameterDescription(ctor, index);
  }

  /**
   * Keys must match the attribute names derived from JobMBean getters. "ProcessorRef" has no
   * getter in JobMBean, so that entry does not describe an exposed attribute.
   */
  public String getAttributeDescription (String attribute) {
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

  public String getOperationDescription (Method operation) {
    String operationName = operation.getName();
    return super.getOperationDescription(operation);
  }

  public String getOperationParameterName (Method method, int index) {
    String operationName = method.getName();
    return super.getOperationParameterName(method, index);
  }

  public String getOperationParameterDescription (Method method, int index) {
    String operationName = method.getName();
    return super.getOperationParameterDescription(method, index);
  }
}
