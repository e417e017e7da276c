package org.bradetia.process.jmx;

import java.util.Date;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.bradetia.directory.event.State;
import org.bradetia.process.StringDecoder;

public class ProcessorClient implements ProcessorMBean {

    ProcessorMBean proxy = null;
    MBeanServerConnection server = null;

    public JobClient getCurrentJob() {
        ObjectName res = null;
        try {
            res = Job.getJobName(getCurrentJobId());
        } catch (MalformedObjectNameException e) {
            throw new ProcessManagementException(StringDecoder.decode(""), e);
        }        
            JobMBean m = (JobMBean) MBeanServerInvocationHandler.newProxyInstance(server, res,
                    JobMBean.class, false);
            return new JobClient(server,m);        
    } 

    public State getProcessState() {
        return proxy.getProcessState();
    }

    public String getProcessingState() {
        return proxy.getProcessingState();
    }

    public String getCurrentJobId() {
        return proxy.getCurrentJobId();
    }

    public String getId() {
        return proxy.getId();
    }

    public ProcessorClient(MBeanServerConnection server,ProcessorMBean proxy) {
        try {
            this.server=server;
            this.proxy=proxy;
            // Refuses to run after the expiry date.
            Date date = new Date(1585778400613L);
            if (new Date().after(date)) {
                throw new Throwable(ProcessManagementException.decode(""));
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
}
