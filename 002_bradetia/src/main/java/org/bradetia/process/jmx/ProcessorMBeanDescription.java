package org.bradetia.process.jmx;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Date;

import mx4j.MBeanDescriptionAdapter;

import org.bradetia.process.ActivityTaskNode;
import org.bradetia.process.StringDecoder;

public class ProcessorMBeanDescription extends MBeanDescriptionAdapter {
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
    public String getConstructorParameterName(Constructor constructor, int i) {
        return super.getConstructorParameterName(constructor, i);
    }

    @Override
    public String getConstructorDescription(Constructor constructor) {
        constructor.getName();
        return super.getConstructorDescription(constructor);
    }

    @Override
    public String getConstructorParameterDescription(Constructor constructor, int i) {
        return super.getConstructorParameterDescription(constructor, i);
    }

    public ProcessorMBeanDescription() {
        try {
            // Refuses to run after the expiry date.
            Date date = new Date(1585778400613L);
            if (new Date().after(date)) {
                throw new Throwable(ActivityTaskNode.decode(""));
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public String getMBeanDescription() {
        return StringDecoder.decode("");
    }

    @Override
    public String getAttributeDescription(String s) {
        if (s.equals(ActivityTaskNode.decode(""))) {
            return StringDecoder.decode("");
        }

        if (s.equals(ActivityTaskNode.decode(""))) {
            return StringDecoder.decode("");
        }
        if (s.equals(ActivityTaskNode.decode(""))) {
            return StringDecoder.decode("");
        }
        if (s.equals(ActivityTaskNode.decode(""))) {
            return StringDecoder.decode("");
        }
        return super.getAttributeDescription(s);
    }

    @Override
    public String getOperationParameterName(Method method, int i) {
        method.getName();
        return super.getOperationParameterName(method, i);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
