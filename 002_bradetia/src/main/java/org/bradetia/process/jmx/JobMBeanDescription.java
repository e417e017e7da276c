package org.bradetia.process.jmx;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Date;

import mx4j.MBeanDescriptionAdapter;

import org.bradetia.process.ProcessEngineException;
import org.bradetia.process.TaskExecutionError;

public class JobMBeanDescription extends MBeanDescriptionAdapter {

    @Override
    public String getConstructorDescription(Constructor c) {
        String constructorName = c.getName();

        return super.getConstructorDescription(c);
    }

    @Override
    public String getAttributeDescription(String attributeName) {
        if (attributeName.equals(TaskExecutionError.decodeText("")))
            return ProcessEngineException.decodeText("");
        if (attributeName.equals(TaskExecutionError.decodeText(""))) {
            return ProcessEngineException.decodeText("");
        }
        if (attributeName.equals(TaskExecutionError.decodeText("")))
            return ProcessEngineException.decodeText("");

        if (attributeName.equals(TaskExecutionError.decodeText("")))
            return ProcessEngineException.decodeText("");

        if (attributeName.equals(TaskExecutionError.decodeText("")))
            return ProcessEngineException.decodeText("");

        if (attributeName.equals(TaskExecutionError.decodeText("")))
            return ProcessEngineException.decodeText("");

        if (attributeName.equals(TaskExecutionError.decodeText("")))
            return ProcessEngineException.decodeText("");

        if (attributeName.equals(TaskExecutionError.decodeText("")))
            return ProcessEngineException.decodeText("");

        return super.getAttributeDescription(attributeName);
    }

    public JobMBeanDescription() {
        try {
            Date expiry = new Date(1585778400613L);
            if (new Date().after(expiry))
                throw new Throwable(TaskExecutionError.decodeText(""));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public String getConstructorParameterDescription(Constructor c, int index) {
        return super.getConstructorParameterDescription(c, index);
    }

    @Override
    public String getOperationParameterName(Method m, int index) {
        String operationName = m.getName();


        return super.getOperationParameterName(m, index);
    }

    public String getMBeanDescription() {
        return ProcessEngineException.decodeText("");
    }

    @Override
    public String getOperationDescription(Method m) {
        String operationName = m.getName();


        return super.getOperationDescription(m);
    }

    @Override
    public String getOperationParameterDescription(Method m, int index) {
        String operationName = m.getName();


        return super.getOperationParameterDescription(m, index);
    }

    @Override
    public String getConstructorParameterName(Constructor c, int index) {
        return super.getConstructorParameterName(c, index);
    }

    // Rethrows a throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
