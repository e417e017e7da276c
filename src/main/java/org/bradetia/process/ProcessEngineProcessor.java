/*
 * Runs a job's process instance through the inherited ProcessEngine and exposes that engine as a
 * job processor. execute checks the job, its ProcessInstance and its plan, loads the plan as a
 * process, hands this processor's listeners to the engine, activates the instance, builds an
 * environment map, runs it and then deletes the instance. The current job and state sit in atomic
 * references, so pause and stop can compare an incoming job with the one last executed. Listeners
 * must be added before execute, because they reach the engine only at that point.
 */
package org.bradetia.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.framework.events.ErrorEvent;
import org.bradetia.framework.events.FinishedEvent;
import org.bradetia.framework.events.FrameworkEvent;
import org.bradetia.framework.events.PauseEvent;
import org.bradetia.framework.events.ProgressEvent;
import org.bradetia.framework.events.RequestEvent;
import org.bradetia.framework.events.StartEvent;
import org.bradetia.framework.events.StopEvent;
import org.bradetia.framework.logic.FrameworkEventListener;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.erm.toolbox.ParameterSetToolBox;

public class ProcessEngineProcessor extends ProcessEngine implements Processor<Job<ProcessInstance>> {

    private static final Logger log = Logger.getLogger(ProcessEngineProcessor.class);

    /**
     * Listeners are kept here and copied into the engine on each execute; fireFrameworkEvent also
     * dispatches to them by event type.
     */
    private final List<FrameworkEventListener> frameworkListeners;
    /**
     * Holds a new ArrayList of the managers passed to the constructor, or an empty immutable list
     * when that argument is null; execute searches it for project and organization contexts.
     */
    private final List<ObjectManager> objectManagers;

    /**
     * Set to the job given to execute; execute never clears it, so after a run it still names the
     * finished job.
     */
    private final AtomicReference<Job<ProcessInstance>> currentJobRef;
    /**
     * Holds either a ProcessEngineProcessorState built from a plain name or any State set
     * directly; both setters replace the same reference.
     */
    private final AtomicReference<org.bradetia.directory.event.State> currentState;

    public ProcessEngineProcessor(String id, ObjectManager objectManager, Collection<ObjectManager> objectManagers) {
        super(id, objectManager);
        this.objectManagers = Optional.ofNullable(objectManagers).map(c -> (List<ObjectManager>) new ArrayList<>(c))
                .orElse(Collections.emptyList());
        this.currentJobRef  = new AtomicReference<>();
        this.currentState   = new AtomicReference<>();
        this.frameworkListeners = new ArrayList<>();
    }

    @Override
    public String getId() {
        // The engine's name doubles as the processor id.
        return getName();
    }

    @Override
    public void setProcessingState(final String state) {
        currentState.set(new ProcessEngineProcessorState(state));
    }

    @Override
    public String getProcessingState() {
        // Returns null while no state has been set; otherwise the state's name, whichever setter
        // stored it.
        return Optional.ofNullable(currentState.get()).map(org.bradetia.directory.event.State::getName).orElse(null);
    }

    @Override
    public void setProcessState(final org.bradetia.directory.event.State state) {
        currentState.set(state);
    }

    @Override
    public org.bradetia.directory.event.State getProcessState() {
        return currentState.get();
    }

    @Override
    public void setCurrentJob(final Job<ProcessInstance> job) {
        // Writes and the id read take the instance lock, while getCurrentJob, pause and stop read
        // the reference without it.
        synchronized(this) {
            currentJobRef.set(job);
        }
    }

    @Override
    public String getCurrentJobId() {
        synchronized(this) {
            return Optional.ofNullable(currentJobRef.get()).map(Job::getId).orElse(null);
        }
    }

    @Override
    public void execute(final Job<ProcessInstance> job) {
        if (job == null) {
            log.error("execute: no valid job specified for execution");
            throw new ParameterNullException("job");
        }
        // The job is recorded before validation, so a job rejected below for missing data or plan
        // still becomes the current job.
        setCurrentJob(job);
        final ProcessInstance processInstance = job.getData();
        if (processInstance == null) {
            log.error("execute: no ProcessInstance data specified for job " + job);
            throw new IllegalArgumentException(
                "no ProcessInstance data specified for job " + job);
        }
        // The plan is cast to Activity here and to Process when loaded, so a plan of any other
        // type ends in ClassCastException.
        final Activity activity = (Activity)processInstance.getPlan();
        if (activity == null) {
            String msg = "could not load Process plan information for " +
                processInstance.getPOID();
            log.error("execute: " + msg);
            throw new IllegalArgumentException(msg);
        }
        // Failures are logged with the plan's POID and rethrown unchanged, so callers see the
        // original exception.
        try {
            loadProcess((org.bradetia.binding.erm.Process)activity);
        }
        catch (RuntimeException exception) {
            log.error("execute: could not load Process information from " + activity.getPOID());
            throw exception;
        }
        try {
            // Listeners registered on this processor are handed to the engine only now, just
            // before activation.
            for (FrameworkEventListener fel : frameworkListeners) {
                super.addFrameworkListener(fel);
            }
            activateInstance(processInstance);
        }
        catch (RuntimeException exception) {
            log.error("execute: could not activate ProcessInstance " + processInstance.getPOID());
            throw exception;
        }
        // Insertion order sets precedence: the instance POID first, then plan parameters, then
        // instance parameters, then project and organization. Example: plan {x=1} and instance
        // {x=2} give x=2; a parameter named processInstance overwrites the POID.
        Map<String, Object> env = new HashMap<>();
        env.put("processInstance", processInstance.getPOID());
        ParameterSetToolBox pSetTB = ToolBox.getInstance(ParameterSetToolBox.class);

        ParameterSet pSet = activity.getParameters();
        if (pSet != null) {
            env.putAll(pSetTB.getParameterMap(pSet, null));
        }
        pSet = processInstance.getParameters();
        if (pSet != null) {
            env.putAll(pSetTB.getParameterMap(pSet, null));
        }
        // add project and organization specific object manager dependencies...
        ObjectManager projObjManager =
                objectManagers.stream().filter(om -> 
                    ((om.getContext() instanceof Project))).findFirst().orElse(null);
        // Only the first manager whose context is a Project counts; with none, no project key is
        // added.
        if (projObjManager != null) {
            env.put("project", projObjManager.getContext());
        }
        // Same first-match rule for an Organization context.
        ObjectManager orgObjManager =
            objectManagers.stream().filter(om -> 
            ((om.getContext() instanceof Organization))).findFirst().orElse(null);
        if (orgObjManager != null) {
            env.put("organization", orgObjManager.getContext());
        }
        run(env); // start execution...
        // Reached only when run returns normally; if run throws, the instance stays until shutdown
        // deletes it.
        deleteInstance();
    }

    @Override
    public void pause(final Job job) {
        // Acts only when the given job equals the current one; any other job is ignored without
        // notice.
        if (job.equals(currentJobRef.get())) {
            pauseInstance();
        }
    }

    @Override
    public void stop(final Job job) {
        // Delegates to the engine's no-argument stop, again only for the current job.
        if (job.equals(currentJobRef.get())) {
            stop();
        }
    }

    @Override
    public Job<ProcessInstance> getCurrentJob() {
        return currentJobRef.get();
    }

    @Override
    public void addFrameworkEventListener(FrameworkEventListener l) {
        frameworkListeners.add(l);
    }

    @Override
    public void removeFrameworkEventListener(FrameworkEventListener l) {
        frameworkListeners.remove(l);
    }

    /**
     * Each listener gets exactly one callback, chosen by the first matching event type in this
     * order; an event of none of these types reaches no listener.
     */
    protected void fireFrameworkEvent(FrameworkEvent ev) {
        for(FrameworkEventListener listener : frameworkListeners) {
            if (ev instanceof StartEvent) {
                listener.taskStarted((StartEvent)ev);
            }
            else if (ev instanceof PauseEvent)       {
                listener.taskPaused((PauseEvent)ev);
            }
            else if (ev instanceof StopEvent)     {
                listener.taskStopped((StopEvent)ev);
            }
            else if (ev instanceof FinishedEvent)     {
                listener.taskFinished((FinishedEvent)ev);
            }
            else if (ev instanceof ErrorEvent)        {
                listener.errorPending((ErrorEvent)ev);
            }
            else if (ev instanceof RequestEvent)      {
                listener.interactionRequested((RequestEvent)ev);
            }
            else if (ev instanceof ProgressEvent)     {
                listener.progressChanged((ProgressEvent)ev);
            }
        }
    }

    public void shutdown() {
        // Deletes the engine's instance without running anything, such as after execute ended with
        // an exception.
        deleteInstance();
    }

    /**
     * Minimal State that carries only a name; setProcessingState creates it.
     */
    private class ProcessEngineProcessorState implements org.bradetia.directory.event.State {

        private final String state;

        private static final long serialVersionUID = 100120180809092901L;

        /**
         * Starts null; getValues replaces null with the empty immutable map on its first call.
         */
        private Map<String, Object> values;

        ProcessEngineProcessorState(final String state) {
            this.state = state;
        }

        public EventCategory getCategory() {
            return null;
        }

        @Override
        public String getName() {
            return this.state;
        }

        @Override
        public Map<String, Object> getValues() {
            if (values == null) {
                values = Collections.EMPTY_MAP;
            }
            return values;
        }   

        public Object getValue(final String key) {
            // Returns null for any key while the map is unset or holds nothing.
            return Optional.ofNullable(values).map(v -> v.get(key)).orElse(null);
        }
    }
}
