/*
 * Invokes an external application with an update-scheme batch command for the event received under
 * CalculateShrinkageTask's output key, optionally naming a project. It then looks for the event
 * that marks production info as ready. The constructor reads the production event category and
 * state names from the configuration class by reflection. execute runs the application and
 * searches the production event log for this process instance, falling back to the current
 * transaction's new events when the log yields nothing. It stores the first matching event as the
 * prodinfoReadyEvent output.
 */
package org.bradetia.process.pdsl.shrcalc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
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
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.config.Configuration;

public class UpdateDesignDataTask extends ApplicationRunner {
    private static final Logger log = Logger.getLogger(UpdateDesignDataTask.class);
    /**
     * Output key for the matching prodinfo-ready event; nothing is stored under it when no event
     * matches.
     */
    public static final String O_PRODINFO_READY_EVENT = "prodinfoReadyEvent";
    private String productionEventCategoryName;
    private String productionAssemblyDefinedStateName;
    private String productionShrinkageCalculatedStateName;
    private String productionProdinfoReadyStateName;
    /**
     * Optional input; when non-empty it is passed after the batch command as the --tribonProject
     * argument.
     */
    public static final String I_TRIBON_PROJECT = "tribonProject";

    /**
     * Constructor for the UpdateDesignDataTask object
     * @param contexts Context []
     */
    public UpdateDesignDataTask(final Context... contexts) {
        super("org.bradetia.adapter.tbsed.TBSEDStarter"
            ,"org.bradetia.adapter.tbsed.TBSEDAdapterConfiguration", contexts);
        // Four getters are looked up and invoked on one fresh instance; if any is absent, throws,
        // or returns a non-String, construction fails with IllegalStateException and the later
        // names are never read.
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
        return "update design data with shrinkage values";
    }

    protected void execute() throws Throwable {

        UpdateDesignDataTask.log.info("Executing " + this.getName());
        this.setUpArgs();

        final Project project = this.getProject();
        POID<ProcessInstance> processInstancePOID = (POID<ProcessInstance>)this.getEnv("processInstance");
        // The key is CalculateShrinkageTask's own output constant; with no such input, the getPOID
        // call below throws NullPointerException.
        final Event shrinkageCalculatedEvent = (Event) this.getInput().get(CalculateShrinkageTask.O_SHRINKAGE_CALCULATED_EVENT);
        StringBuilder cmd = new StringBuilder("update-scheme ");
        // For POID P the argument is "update-scheme P " with a trailing space.
        cmd.append(shrinkageCalculatedEvent.getPOID()).append(" ");
        this.getArgs().add("--batchCmd");
        this.getArgs().add(cmd.toString());
        // Example: with project T the arguments end "--batchCmd", "update-scheme P ",
        // "--tribonProject", "T"; with a null or empty value the option pair is left out.
        if (StringHelper.isNotEmpty((String)this.getInput().get(UpdateDesignDataTask.I_TRIBON_PROJECT))) {
            this.getArgs().add("--tribonProject");
            this.getArgs().add((String)this.getInput().get(UpdateDesignDataTask.I_TRIBON_PROJECT));
        }
        // Created just before invokeApplication and handed to getEvents below along with the
        // process instance POID.
        final TimeStamp startTime = new TimeStamp();
        this.invokeApplication();
        final EventCategory evc = project.getEventCategory(this.productionEventCategoryName);
        final EventLog productionEventLog = project.getEventLog(evc);
        Set<Event> events = productionEventLog.getEvents(processInstancePOID, startTime);
        // The transaction's new events are added only when the log returns null or an empty set; a
        // non-empty log result is searched alone.
        if (CollectionsHelper.isNullOrEmpty(events)) {
            // A null result is replaced by a fresh set so addAll has a target.
            if (events == null) {
                events = new HashSet<Event>();
            }
            events.addAll(ObjectManager.getInstance(project).currentTransaction().getNewEvents());
        }
        // iterate and compare states
        for (Event event : events) {
            // The first event in the prodinfo-ready state becomes the output.
            if (event.getState().getName().equals(this.productionProdinfoReadyStateName)) {
                // Among several matches, the set's iteration order decides which event is stored.
                this.getOutput().put(UpdateDesignDataTask.O_PRODINFO_READY_EVENT, event);
                break;
            }
        }
    }
}
