/*
 * Invokes an external application with a calculate-shrinkage batch command for the event received
 * as assemblyDefinedEvent, then looks for the event that reports the result. The constructor reads
 * the event category and state names from the configuration class by reflection, so they stay
 * fixed for the task's lifetime. execute adds the command to the argument list and runs the
 * application. It then scans the production event log for this process instance, or the current
 * transaction's new events when the log yields nothing, and outputs the first event in the
 * shrinkage-calculated state.
 */
package org.bradetia.process.pdsl.shrcalc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.process.tasks.ApplicationRunner;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.config.Configuration;

public class CalculateShrinkageTask extends ApplicationRunner {
    private static final Logger log = Logger.getLogger(CalculateShrinkageTask.class);
    /**
     * Output key; UpdateDesignDataTask reads its input under this same constant.
     */
    public static final String O_SHRINKAGE_CALCULATED_EVENT = "shrinkageCalculatedEvent";
    private String productionEventCategoryName;
    private String productionAssemblyDefinedStateName;
    private String productionShrinkageCalculatedStateName;
    private String productionProdinfoReadyStateName;

    /**
     * Constructor for the CalculateShrinkageTask object
     * @param contexts Context []
     */
    public CalculateShrinkageTask(final Context... contexts) {
        super("org.bradetia.apps.plugin.assembly_production.AssemblyProductionStarter"
            ,"org.bradetia.apps.plugin.assembly_production.AssemblyProductionConfiguration"
            , contexts);
        // Any failure here ends construction with IllegalStateException: a missing getter, a
        // getter that throws (InvocationTargetException), or one returning a non-String (a
        // ClassCastException, caught as RuntimeException).
        try {
            // retrieve the config
            final Configuration config = this.getConfigClass().newInstance();
            // retrieve config entries through reflection
            Method eventCategoryNameMethod = this.getConfigClass().getMethod("getProductionStateEventCategoryName");
            this.productionEventCategoryName = (String) eventCategoryNameMethod.invoke(config);
            Method eventStateNameMethod = this.getConfigClass().getMethod("getProductionStateAssemblyDefined");
            this.productionAssemblyDefinedStateName = (String) eventStateNameMethod.invoke(config);
            eventStateNameMethod = this.getConfigClass().getMethod("getProductionStateShrinkageCalculated");
            this.productionShrinkageCalculatedStateName = (String) eventStateNameMethod.invoke(config);
            eventStateNameMethod = this.getConfigClass().getMethod("getProductionStateProdinfoReady");
            this.productionProdinfoReadyStateName = (String) eventStateNameMethod.invoke(config);
        }
        catch (final IllegalAccessException | RuntimeException | InstantiationException | NoSuchMethodException | InvocationTargetException ex) {
            throw new IllegalStateException("could not load application classes or config", ex);
        }
    }
    public String getTaskDescription() {
        return "calculate shrinkage values for assemblies";
    }
    protected void execute() throws Throwable {

        CalculateShrinkageTask.log.info("Executing " + this.getName());
        // The batch arguments below are added only after setUpArgs has run.
        this.setUpArgs();
        POID<ProcessInstance> processInstancePOID = (POID<ProcessInstance>)this.getEnv("processInstance");
        // A missing assemblyDefinedEvent ends execute with a NullPointerException at getPOID.
        Event assemblyDefinedEvent = (Event) this.getInput().get("assemblyDefinedEvent");
        StringBuilder cmd = new StringBuilder("calculate-shrinkage ");
        // For an event whose POID prints as P, the argument becomes "calculate-shrinkage P " with
        // a trailing space.
        cmd.append(assemblyDefinedEvent.getPOID()).append(" ");
        this.getArgs().add("--batchCmd");
        this.getArgs().add(cmd.toString());
        // Created just before invokeApplication and handed to getEvents below along with the
        // process instance POID.
        final TimeStamp startTime = new TimeStamp();
        this.invokeApplication();
        final Project project = this.getProject();
        final EventCategory evc = project.getEventCategory(this.productionEventCategoryName);
        final EventLog productionEventLog = project.getEventLog(evc);
        Set<Event> events = productionEventLog.getEvents(processInstancePOID, startTime);
        // The current transaction's new events are used only when the log returns null or an empty
        // set; a non-empty log result is searched on its own.
        if (CollectionsHelper.isNullOrEmpty(events)) {
            // A null result is replaced by a fresh set so the transaction's events can be added to
            // it.
            if (events == null) {
                events = new HashSet<Event>();
            }
            // get the events from the current transaction within the ObjectManager
            List<Event> newEvents = ObjectManager.getInstance(project)
                                                  .currentTransaction()
                                                  .getNewEvents();
            // add these events to the list to search for the new state
            events.addAll(newEvents);
        }
        // iterate and compare states
        for (Event event : events) {
            // If several events match, the set's iteration order decides which one is kept; if
            // none match, nothing is written under this output key.
            if (event.getState().getName().equals(this.productionShrinkageCalculatedStateName)) {
                this.getOutput().put(CalculateShrinkageTask.O_SHRINKAGE_CALCULATED_EVENT, event);
                break;
            }
        }
    }
}
