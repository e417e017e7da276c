/*
 * Invokes an external application with an update-assembly batch command built from the
 * published-design event and the production site. It then picks out the event that marks the
 * assembly as defined. evaluatePreCondition demands both inputs before deferring to the
 * superclass. execute runs the application and scans the production event log for this process
 * instance. Unlike the other tasks in this package it has no fallback to the transaction's new
 * events, so the output comes only from what the log returns.
 */
package org.bradetia.process.pdsl.shrcalc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.directory.schema.Project;
import org.bradetia.process.tasks.ApplicationRunner;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.config.Configuration;

public class UpdateAssemblyStructureTask extends ApplicationRunner {
    private static final Logger log = Logger.getLogger(UpdateAssemblyStructureTask.class);
    /**
     * Required input holding the production site, appended as the last word of the batch command.
     */
    public static final String I_SHIPYARD = "productionSite";
    /**
     * Output key; CalculateShrinkageTask reads the same string as its assemblyDefinedEvent input.
     */
    public static final String O_ASSEMBLY_DEFINED_EVENT = "assemblyDefinedEvent";
    private String productionEventCategoryName;
    private String productionAssemblyDefinedStateName;

    /**
     * Constructor for the UpdateAssemblyStructureTask object
     * @param contexts Context []
     */
    public UpdateAssemblyStructureTask(final Context... contexts) {
        super("org.bradetia.apps.plugin.assembly_production.AssemblyProductionStarter"
            ,"org.bradetia.apps.plugin.assembly_production.AssemblyProductionConfiguration"
            , contexts);
        // A missing getter, a getter that throws, or a non-String result ends construction with
        // IllegalStateException.
        try {
            // retrieve the config
            final Configuration config = this.getConfigClass().newInstance();
            // retrieve config entries through reflection
            Method eventCategoryNameMethod = this.getConfigClass().getMethod("getProductionStateEventCategoryName");
            this.productionEventCategoryName = (String) eventCategoryNameMethod.invoke(config);
            Method eventStateNameMethod = this.getConfigClass().getMethod("getProductionStateAssemblyDefined");
            this.productionAssemblyDefinedStateName = (String) eventStateNameMethod.invoke(config);
        }
        catch (final IllegalAccessException | RuntimeException | InstantiationException | NoSuchMethodException | InvocationTargetException ex) {
            throw new IllegalStateException("could not load application classes or config", ex);
        }
    }
    @Override
    public boolean evaluatePreCondition() {
        // The key is the same literal as PublishDesignDataTask's output constant; only its
        // presence is checked here, while execute casts it to Event.
        if (this.getInput().get("designPublishedEvent") == null) {
            throw new IllegalArgumentException("no designPublishedEvent specified");
        }
        // The site must be a non-empty String; a value of another type fails this cast with
        // ClassCastException.
        if (StringHelper.isNullOrEmpty((String)this.getInput().get(UpdateAssemblyStructureTask.I_SHIPYARD))) {
            throw new IllegalArgumentException("no Shipyard specified");
        }
        return super.evaluatePreCondition();
    }
    protected void execute() throws Throwable {

        UpdateAssemblyStructureTask.log.info("Executing " + this.getName());
        this.setUpArgs();
        final Project project = this.getProject();
        POID<ProcessInstance> processInstancePOID = (POID<ProcessInstance>)this.getEnv("processInstance");
        final Event designReleasedEvent = (Event) this.getInput().get("designPublishedEvent");
        StringBuilder cmd = new StringBuilder("update-assembly ");
        // For event POID P and site S the command becomes "update-assembly P S".
        cmd.append(designReleasedEvent.getPOID()).append(" ");
        cmd.append(this.getInput().get(UpdateAssemblyStructureTask.I_SHIPYARD));
        this.getArgs().add("--batchCmd");
        this.getArgs().add(cmd.toString());
        // Created just before invokeApplication and handed to getEvents below along with the
        // process instance POID.
        final TimeStamp startTime = new TimeStamp();
        this.invokeApplication();
        final EventCategory evc = project.getEventCategory(this.productionEventCategoryName);
        final EventLog productionEventLog = project.getEventLog(evc);
        // Only the log result is searched; if it holds no assembly-defined event, no output is
        // written.
        Set<Event> events = productionEventLog.getEvents(processInstancePOID, startTime);
        // iterate and compare states
        for (Event event : events) {
            // If several events match, the set's iteration order decides which one becomes the
            // output.
            if (event.getState().getName().equals(this.productionAssemblyDefinedStateName)) {
                this.getOutput().put(UpdateAssemblyStructureTask.O_ASSEMBLY_DEFINED_EVENT, event);
                break;
            }
        }
    }
    public String getTaskDescription() {
        return "update assembly structure";
    }
}
