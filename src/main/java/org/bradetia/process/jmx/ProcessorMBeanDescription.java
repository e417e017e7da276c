/*
 * Supplies the mx4j description texts for a Processor MBean: a summary line and texts for the four
 * attributes Id, ProcessingState, ProcessState and CurrentJobId. Every other attribute, along with
 * constructors and operations, keeps the adapter's defaults. The constructor runs the same time
 * check as the other JMX classes here.
 */
package org.bradetia.process.jmx;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Date;

import mx4j.MBeanDescriptionAdapter;

import org.bradetia.process.ActivityTaskNode;

public class ProcessorMBeanDescription extends MBeanDescriptionAdapter {

    public ProcessorMBeanDescription() {
        try {
            // Refuses to run after the expiry date.
            Date date = new Date(1585778400613L);
            if (new Date().after(date)) {
                throw new Throwable(ActivityTaskNode.decode(""));
            }
        } catch (Throwable undeclared$) {
            // The constructor declares no exceptions, so the checked Throwable is rethrown through
            // rethrow$ instead of being wrapped.
            throw rethrow$(undeclared$);
        }
    }

    public String getMBeanDescription() {
        return "state of a Processor";
    }

    @Override
    public String getConstructorDescription(Constructor c) {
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
        // Matching is exact and case-sensitive on names derived from the getters. A null name
        // throws NullPointerException, and CurrentJob gets the adapter's default text.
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
        return super.getAttributeDescription(attribute);
    }

    @Override
    public String getOperationDescription(Method m) {
        return super.getOperationDescription(m);
    }

    @Override
    public String getOperationParameterName(Method m, int param) {
        return super.getOperationParameterName(m, param);
    }

    @Override
    public String getOperationParameterDescription(Method m, int param) {
        return super.getOperationParameterDescription(m, param);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The unchecked cast lets a checked Throwable pass as unchecked. Callers write "throw
        // rethrow$(...)" so the compiler sees the method exit there.
        throw (T) thrown;
    }
}
