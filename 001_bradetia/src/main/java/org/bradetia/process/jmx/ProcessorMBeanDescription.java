package org.bradetia.process.jmx;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import mx4j.MBeanDescriptionAdapter;

/**
 * Supplies MBean descriptions for a Processor; anything not listed here falls back to the adapter
 * defaults.
 */
public class ProcessorMBeanDescription extends MBeanDescriptionAdapter {

    public ProcessorMBeanDescription() {
    }

    public String getMBeanDescription() {
        return "state of a Processor";
    }

    @Override
    public String getConstructorDescription(Constructor c) {
        String constructorName = c.getName();

        return super.getConstructorDescription(c);
    }

    @Override
    public String getConstructorParameterName(Constructor c, int i) {
        return super.getConstructorParameterName(c, i);
    }

    @Override
    public String getConstructorParameterDescription(Constructor c, int i) {
        return super.getConstructorParameterDescription(c, i);
    }

    @Override
    public String getAttributeDescription(String attribute) {
        // Attribute names are matched exactly and case-sensitively, so a renamed getter needs its
        // name changed here too.
        if (attribute.equals("Id")) {
            return "identification of processor";
        }
        if (attribute.equals("ProcessingState")) {
            return "processing state";
        }
        if (attribute.equals("ProcessState")) {
            return "process state";
        }
        if (attribute.equals("CurrentJobId")) {
            return "id of the currently executing job";
        }
        // Unknown attributes get the adapter's default description rather than null.
        return super.getAttributeDescription(attribute);
    }

    @Override
    public String getOperationDescription(Method m) {
        String methodName = m.getName();
        return super.getOperationDescription(m);
    }

    @Override
    public String getOperationParameterName(Method m, int param) {
        String methodName = m.getName();
        return super.getOperationParameterName(m, param);
    }

    @Override
    public String getOperationParameterDescription(Method m, int param) {
        String methodName = m.getName();

        return super.getOperationParameterDescription(m, param);
    }
}
