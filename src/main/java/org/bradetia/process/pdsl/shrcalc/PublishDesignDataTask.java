/*
 * Invokes an external application with a publish-block batch command for the design block named in
 * the input, optionally naming a design project, then looks for the resulting released-state
 * event. evaluatePreCondition rejects a missing or empty block by throwing before the superclass
 * check runs. execute builds the arguments and runs the application. It then searches the design
 * event log for this process instance, falling back to the current transaction's new events when
 * the log yields nothing. The first event found in the released state becomes the
 * designPublishedEvent output.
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

public class PublishDesignDataTask extends ApplicationRunner {
    private static final Logger log = Logger.getLogger(PublishDesignDataTask.class);
    /**
     * Optional input; when non-empty it is passed on as the --designProject argument.
     */
    public static final String I_DESIGN_PROJECT = "designProject";
    /**
     * Required input naming the block to publish; both evaluatePreCondition and execute refuse a
     * null or empty value.
     */
    public static final String I_DESIGN_BLOCK = "designBlock";
    /**
     * Output key; UpdateAssemblyStructureTask reads the same string literal as its input.
     */
    public static final String O_DESIGN_PUBLISHED_EVENT = "designPublishedEvent";
    private String designEventCategoryName;
    private String designReleasedStateName;

    /**
     * Constructor for the PublishDesignDataTask object
     * @param contexts Context []
     */
    public PublishDesignDataTask(final Context... contexts) {
        super("org.bradetia.adapter.tbspp.TBSPPStarter", 
                "org.bradetia.adapter.tbspp.TBSPPAdapterConfiguration", contexts);
        // A missing getter, a getter that throws, or a non-String result (ClassCastException) ends
        // construction with IllegalStateException.
        try {
            // retrieve the config
            final Configuration tbsppConfig = this.getConfigClass().newInstance();
            // retrieve config entries through reflection
            Method eventCategoryNameMethod = this.getConfigClass().getMethod("getDesignStateEventCategoryName");
            this.designEventCategoryName = (String) eventCategoryNameMethod.invoke(tbsppConfig);
            Method eventStateNameMethod = this.getConfigClass().getMethod("getDesignStateReleased");
            this.designReleasedStateName = (String) eventStateNameMethod.invoke(tbsppConfig);
        }
        catch (final IllegalAccessException | RuntimeException | InstantiationException | NoSuchMethodException | InvocationTargetException ex) {
            throw new IllegalStateException("could not load application classes or config", ex);
        }
    }
    public String getTaskDescription() {
        return "publish design data";
    }
    @Override
    public boolean evaluatePreCondition() {
        String designBlockName = (String)this.getInput().get(PublishDesignDataTask.I_DESIGN_BLOCK);
        if (StringHelper.isNullOrEmpty(designBlockName)) {
            // A blank block is signalled by an exception rather than a false result;
            // super.evaluatePreCondition is reached only when a block is present.
            throw new IllegalArgumentException("no Design block specified");
        }
        return super.evaluatePreCondition();
    }
    protected void execute() throws Throwable {

        PublishDesignDataTask.log.info("Executing " + this.getName());
        this.setUpArgs();
        final Project project = this.getProject();
        POID<ProcessInstance> processInstancePOID = (POID<ProcessInstance>)this.getEnv("processInstance");
        final String block = (String)this.getInput().get(PublishDesignDataTask.I_DESIGN_BLOCK);
        // execute repeats the check with its own message, so a blank block never reaches the
        // publish-block command.
        if (StringHelper.isNullOrEmpty(block)) {
            throw new IllegalArgumentException("no Design block(s) specified");
        }
        StringBuilder cmd = new StringBuilder("publish-block ");
        // For block B the batch argument is exactly "publish-block B", with no trailing space.
        cmd.append(block);
        this.getArgs().add("--batchCmd");
        this.getArgs().add(cmd.toString());
        // --publish is added on every run, after the batch command and before any design project
        // option.
        this.getArgs().add("--publish");
        // Example: with project D the arguments end "--batchCmd", "publish-block B", "--publish",
        // "--designProject", "D"; with a null or empty project the last pair is left out.
        if (StringHelper.isNotEmpty((String)this.getInput().get(PublishDesignDataTask.I_DESIGN_PROJECT))) {
            this.getArgs().add("--designProject");
            this.getArgs().add((String)this.getInput().get(PublishDesignDataTask.I_DESIGN_PROJECT));
        }
        // Created just before invokeApplication and handed to getEvents below along with the
        // process instance POID.
        final TimeStamp startTime = new TimeStamp();
        this.invokeApplication();
        final EventCategory evc = project.getEventCategory(this.designEventCategoryName);
        final EventLog designEventLog = project.getEventLog(evc);
        Set<Event> events = designEventLog.getEvents(processInstancePOID, startTime);
        // Transaction events are consulted only when the log returns null or nothing; a null set
        // is first replaced so addAll has a target.
        if (CollectionsHelper.isNullOrEmpty(events)) {
            if (events == null) {
                events = new HashSet<Event>();
            }
            events.addAll(ObjectManager.getInstance(project).currentTransaction().getNewEvents());
        }
        // iterate and compare states
        for (Event event : events) {
            // When several events match, the set's iteration order picks the one stored; with no
            // match, no output is written.
            if (event.getState().getName().equals(this.designReleasedStateName)) {
                this.getOutput().put(PublishDesignDataTask.O_DESIGN_PUBLISHED_EVENT, event);
                break;
            }
        }
    }
}
