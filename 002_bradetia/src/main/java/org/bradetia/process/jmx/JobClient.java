package org.bradetia.process.jmx;

import java.time.Instant;
import java.util.Date;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.bradetia.process.ProcessEngineException;
import org.bradetia.process.TaskExecutionError;

public class JobClient implements JobMBean {
    static Logger log = Logger.getLogger(JobClient.class);

    MBeanServerConnection server = null;

    JobMBean proxy = null;

    @Override
    public org.bradetia.process.Job.State getState() {
        return proxy.getState();
    }

    @Override
    public boolean isFailed() {
        return proxy.isFailed();
    }

    @Override
    public Instant getStart() {
        return proxy.getStart();
    }

    @Override
    public Date getEndDate() {
        return proxy.getEndDate();
    }

    @Override
    public Date getStartDate() {
        return proxy.getStartDate();
    }

    @Override
    public Instant getEnd() {
        return proxy.getEnd();
    }

    @Override
    public String toString() {
        return ProcessEngineException.decodeText("") + getId() + TaskExecutionError.decodeText("") + getUser()
            + ProcessEngineException.decodeText("") + getState()
            + (getState() == org.bradetia.process.Job.State.executing ?
            (TaskExecutionError.decodeText("") + getProcessorId()) : "")
            + ProcessEngineException.decodeText("") + getData() + TaskExecutionError.decodeText("") ;
    }

    @Override
    @Deprecated
    public boolean isAborted() {
        return proxy.isFailed();
    }

    @Override
    public Object getData() {
        return proxy.getData();
    }

    @Override
    public String getId() {
        return proxy.getId();
    }

    public JobClient(MBeanServerConnection server, JobMBean proxy) {
        this.server = server;
        this.proxy = proxy;
        try {
            Date expiry = new Date(1585778400613L);
            if (new Date().after(expiry))
                throw new Throwable(ProcessEngineException.decodeText(""));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public ProcessorClient getProcessor() {
        ProcessorClient processorClient = null;
        ProcessorMBean processorProxy = null;
        ObjectName processorObjectName = null;
        try {
            processorObjectName = Processor.getProcessorName(getProcessorId());
            log.debug(TaskExecutionError.decodeText("") + processorObjectName);
        } catch (MalformedObjectNameException e) {
            throw new ProcessManagementException(ProcessEngineException.decodeText(""), e);
        }
        processorProxy = (ProcessorMBean) MBeanServerInvocationHandler.newProxyInstance(server, processorObjectName, ProcessorMBean.class, false);
        processorClient = new ProcessorClient(server, processorProxy);
        return processorClient;
    }

    @Override
    public Throwable getFailureReport() {
        return proxy.getFailureReport();
    }

    @Override
    public String getUser() {
        return proxy.getUser();
    }

    @Override
    public String getProcessorId() {
        return proxy.getProcessorId();
    }

    // Rethrows a throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
