package org.bradetia.process.jmx;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Date;

import mx4j.MBeanDescriptionAdapter;

public class ProcessingQueueMBeanDescription extends MBeanDescriptionAdapter {
    @Override
    public String getConstructorParameterDescription(Constructor constructor, int i) {
        return super.getConstructorParameterDescription(constructor, i);
    }

    @Override
    public String getConstructorDescription(Constructor constructor) {
        constructor.getName();
        return super.getConstructorDescription(constructor);
    }

    @Override
    public String getOperationParameterDescription(Method method, int i) {
        method.getName();
        return super.getOperationParameterDescription(method, i);
    }

    @Override
    public String getOperationDescription(Method method) {
        method.getName();
        return super.getOperationDescription(method);
    }

    @Override
    public String getOperationParameterName(Method method, int i) {
        method.getName();
        return super.getOperationParameterName(method, i);
    }

    public String getMBeanDescription() {
        return ProcessManagementException.decode("");
    }

    public ProcessingQueueMBeanDescription() {
        try {
            // Refuses to run after the expiry date.
            Date date = new Date(1585778400613L);
            if (new Date().after(date)) {
                throw new Throwable(ProcessManagementException.decode(""));
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public String getAttributeDescription(String s) {
        if (s.equals(ProcessManagementException.decode(""))) {
            return ProcessManagementException.decode("");
        }
        if (s.equals(ProcessManagementException.decode(""))) {
            return ProcessManagementException.decode("");
        }
        if (s.equals(ProcessManagementException.decode(""))) {
            return ProcessManagementException.decode("");
        }
        if (s.equals(ProcessManagementException.decode(""))) {
            return ProcessManagementException.decode("");
        }
        if (s.equals(ProcessManagementException.decode(""))) {
            return ProcessManagementException.decode("");
        }
        if (s.equals(ProcessManagementException.decode(""))) {
            return ProcessManagementException.decode("");
        }
        if (s.equals(ProcessManagementException.decode(""))) {
            return ProcessManagementException.decode("");
        }
        if (s.equals(ProcessManagementException.decode(""))) {
            return ProcessManagementException.decode("");
        }

        if (s.equals(ProcessManagementException.decode(""))) {
            return ProcessManagementException.decode("");
        }
        if (s.equals(ProcessManagementException.decode(""))) {
            return ProcessManagementException.decode("");
        }

        if (s.equals(ProcessManagementException.decode(""))) {
            return ProcessManagementException.decode("");
        }
        if (s.equals(ProcessManagementException.decode(""))) {
            return ProcessManagementException.decode("");
        }
        if (s.equals(ProcessManagementException.decode(""))) {
            return ProcessManagementException.decode("");
        }
        if (s.equals(ProcessManagementException.decode(""))) {
            return ProcessManagementException.decode("");
        }
        if (s.equals(ProcessManagementException.decode(""))) {
            return ProcessManagementException.decode("");
        }
        if (s.equals(ProcessManagementException.decode(""))) {
            return ProcessManagementException.decode("");
        }

        return super.getAttributeDescription(s);
    }

    @Override
    public String getConstructorParameterName(Constructor constructor, int i) {
        return super.getConstructorParameterName(constructor, i);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
