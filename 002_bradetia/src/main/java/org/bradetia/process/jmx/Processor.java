package org.bradetia.process.jmx;

import java.util.Date;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.bradetia.directory.event.State;
import org.bradetia.framework.logic.FrameworkEventListener;
import org.bradetia.process.JobRequest;
import org.bradetia.process.TaskExecutionError;

public class Processor implements org.bradetia.process.Processor, ProcessorMBean {
   private static final Logger log = Logger.getLogger(Processor.class);
    org.bradetia.process.Job currentJob;
    MBeanServer server = null;
    String id = null;
    State processState;
    String state="";


    public void setProcessingState(String processingState) {
        this.state=processingState;
    }


    @Override
    public String toString() {
        return TaskExecutionError.decodeText("") + id + TaskExecutionError.decodeText("") +
        state+ TaskExecutionError.decodeText("") + currentJob +
                TaskExecutionError.decodeText("")
                ;
    }

    public void stop(org.bradetia.process.Job job) {
        throw new UnsupportedOperationException(TaskExecutionError.decodeText(""));
    }

    public void addFrameworkEventListener(FrameworkEventListener listener) {
        throw new UnsupportedOperationException(TaskExecutionError.decodeText(""));
    }

    public org.bradetia.process.Job getCurrentJob() {
        return currentJob;
    }

    public void setProcessState(State state) {
        processState = state;
    }        

    public void pause(org.bradetia.process.Job job) {
        throw new UnsupportedOperationException(TaskExecutionError.decodeText(""));
    }

    public String getCurrentJobId() {
        return currentJob.getId();
    }

    public Processor(MBeanServer server, String id) {
        try {
            processState=null;
            currentJob=null;
            log.debug(TaskExecutionError.decodeText("") + id);
            this.server = server;
            this.id = id;
            ObjectName oname = null;
            try {
                oname = Processor.getProcessorName(id);
                server.registerMBean(this, oname);
                log.debug(TaskExecutionError.decodeText("") + oname);
            } catch (InstanceAlreadyExistsException e) {
                log.debug(TaskExecutionError.decodeText("") + oname + TaskExecutionError.decodeText(""));
            } catch (JMException e) {
                throw new ProcessManagementException(TaskExecutionError.decodeText("") + id, e);
            }
            // Refuses to run after the expiry date.
            Date date = new Date(1585778400613L);
            if (new Date().after(date)) {
                throw new Throwable(TaskExecutionError.decodeText(""));
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public void execute(org.bradetia.process.Job job) {
        throw new UnsupportedOperationException(TaskExecutionError.decodeText(""));
    }

    public void removeFrameworkEventListener(FrameworkEventListener listener) {
        throw new UnsupportedOperationException(TaskExecutionError.decodeText(""));
    }

    public static ObjectName getProcessorName(String id) throws MalformedObjectNameException {
        return new ObjectName("", TaskExecutionError.decodeText(""), TaskExecutionError.decodeText("") + id);
    }

    public String getProcessingState() {
        return state;
    }

    public void setCurrentJob(org.bradetia.process.Job job) {
        currentJob = job;
    }

    public org.bradetia.process.Job createJob(JobRequest res) {
        throw new UnsupportedOperationException(TaskExecutionError.decodeText(""));
    }

    public static ObjectName getProcessorName(Processor p) throws MalformedObjectNameException {
        return new ObjectName("", TaskExecutionError.decodeText(""), TaskExecutionError.decodeText("")+p.getId());
    }

    public State getProcessState() {
        return processState;
    }

    public String getId() {
        log.debug(TaskExecutionError.decodeText("") + id);
        return id;
    }

    public Set<org.bradetia.process.Job> getCurrentJobs() {
        throw new UnsupportedOperationException(TaskExecutionError.decodeText(""));
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
