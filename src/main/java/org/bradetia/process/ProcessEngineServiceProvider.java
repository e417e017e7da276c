/*
 * Exposes a process engine as a service. The constructor reads connection settings from a JNDI
 * environment. It then connects to an information server, or builds a test directory when the
 * server URI or user is missing, and starts a job scheduler that draws from one processing queue.
 * Callers find or load process templates, create processes and process instances as persisted
 * objects, and start, pause or stop them by enqueuing or cancelling jobs keyed by the instance's
 * full ID. State and result queries combine the queue, the processor's current job and the
 * persisted instance. Scheduler events come back through the listener methods and are relayed to
 * registered listeners.
 */
package org.bradetia.process;

import bsh.EvalError;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.SteelDesignStructureNode;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.directory.ConnectionDescriptor;
import org.bradetia.directory.ConnectionManager;
import org.bradetia.directory.ConnectionMode;
import org.bradetia.directory.DirectoryTestSetup;
import org.bradetia.directory.DirectoryUtilities;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.event.State;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Product;
import org.bradetia.directory.schema.Project;
import org.bradetia.directory.schema.Tiss;
import org.bradetia.framework.events.ErrorEvent;
import org.bradetia.framework.events.FinishedEvent;
import org.bradetia.framework.events.FrameworkEvent;
import org.bradetia.framework.events.PauseEvent;
import org.bradetia.framework.events.ProgressEvent;
import org.bradetia.framework.events.RequestEvent;
import org.bradetia.framework.events.StartEvent;
import org.bradetia.framework.events.StopEvent;
import org.bradetia.framework.logic.FrameworkEventListener;
import org.bradetia.jeb.ObjectNotFoundException;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.naming.MemoryContextFactory;
import org.bradetia.wrapper.erm.toolbox.ParameterSetToolBox;

/**
 * Implements the listener interface so the constructor can register this object with its own
 * scheduler. Every other public method relies on the queue, processor and project object manager
 * that the constructor sets up.
 */
public class ProcessEngineServiceProvider implements FrameworkEventListener {

    private static final Logger log = Logger.getLogger (ProcessEngineServiceProvider.class);

    /**
     * Set only by setupForTest, so it stays null when connected to a real server; tearDown clears
     * it.
     */
    private DirectoryTestSetup dts;
    /**
     * Turned on by setupForTest and read afterwards by the constructor, to seed data, and by
     * tearDown, to drop the test database.
     */
    private boolean testmode = false;
    /**
     * Holds the project manager first and the organization manager second when each exists.
     * Lookups across managers follow this order, and the processor receives the first entry as its
     * default.
     */
    private List<ObjectManager> objectManagers = new ArrayList<> ();
    private final ProcessingQueue<Job<ProcessInstance>> processingQueue;
    private final JobScheduler<Job<ProcessInstance>> jobScheduler;
    /**
     * Set to null by tearDown, after which any method that uses the processor fails.
     */
    private ProcessEngineProcessor processEngineProcessor;
    /**
     * Created on the first addFrameworkEventListener call; while it is null, events are not
     * forwarded.
     */
    private List<FrameworkEventListener> frameworkListeners;
    /**
     * Every create and persist operation writes through this manager, whichever manager a template
     * was found in.
     */
    private final ObjectManager projOM; // TODO rename to remove ‘proj’ bias
    private final ObjectManager orgOM; // can be null

    public ProcessEngineServiceProvider () throws URISyntaxException {
	
	LoggingSystem.setUp ();

        URI serverURI = null;
	String user = null, pw = null;
        String project = null, product = null, organization = null;
        try {
            // The in-memory context factory must be installed before the InitialContext is
            // created; the finally block reverts it even when a lookup fails.
            MemoryContextFactory.setAsInitial ();
            InitialContext context = new InitialContext ();
            Context envContext = (Context) context.lookup ("java:comp/env");
            // The "isuri" entry is optional. A missing or null entry gives a null URI, which sends
            // construction into test setup below, while a malformed one is raised as
            // IllegalArgumentException.
            try {
                serverURI = Optional.ofNullable (envContext.lookup ("isuri")).map (String.class::cast).map (s -> {
                    try {
                        return new URI (s);
                    } catch (URISyntaxException ex) {
                        throw new IllegalArgumentException ("invalid server URI specified", ex);
                    }
                }).orElse(null);
            } catch (NamingException ex) {
                log.info ("No server URI in this context");
            }
            // Username and password have no local catch, so a missing entry ends in the outer
            // catch and aborts construction with IllegalStateException.
            user = (String) envContext.lookup ("username");
            pw = (String) envContext.lookup ("password");
            // Project, product context and organization are each optional; a missing one only
            // leaves its variable null.
            try {
	       	project = (String) envContext.lookup ("project");
            } catch (NamingException ex) {
       	        log.info ("No project in this context");
            }
            try {
       	        product = (String) envContext.lookup ("prodCtx");
            } catch (NamingException ex) {
       	        log.info ("No product in this context");
            }
            try {
               	organization = (String) envContext.lookup ("orgName");
            } catch (NamingException ex) {
       	        log.info ("No organisation in this context");
            }
            envContext.close ();
        } catch (NamingException namingException) {
            log.warn ("could not access JNDI context", namingException);
            throw new IllegalStateException ("could not access JNDI context", namingException);
        } finally {
            MemoryContextFactory.revertSetAsInitial ();
        }

        // Must run before connecting or building the test directory, which create publishers that
        // use these details.
        PooledPublisher.setApplicationDetails ("ProcessEngine Web Service", ProcessEngine.class, "1", ProcessEngine.class, "1");  // TODO version

        InformationDirectory infoDir;
        // Both a URI and a non-empty user are needed for a real connection; either one missing
        // switches the whole service into test mode.
        if (serverURI != null && !StringHelper.isNullOrEmpty (user)) {
            infoDir = connectIS (serverURI, user, pw, project, product, organization);
        } else {
            infoDir = setupForTest ();
        }

        projOM = ObjectManager.getInstance (infoDir.getProjectByName (project));
        if (projOM != null) objectManagers.add (projOM);
        // Seeding needs projOM, so it can only happen after that field is assigned.
        if (testmode) seedTestData ();

        if (StringHelper.isNotEmpty (organization)) {
            orgOM = ObjectManager.getInstance (infoDir.getOrganizationByName (organization));
            if (orgOM != null) objectManagers.add (orgOM);
        } else {
            orgOM = null;
        }

        // The queue is activated before the scheduler is built on it. The processor is bound to
        // the queue by name.
        processingQueue = new ProcessingQueue<> ("processEngineServiceQueue");
        processingQueue.activate ();
        processEngineProcessor = new ProcessEngineProcessor (processingQueue.getName (), objectManagers.isEmpty () ? null : objectManagers.get (0), objectManagers);
        jobScheduler = new JobScheduler<> (processingQueue, 0, 0L, true, processEngineProcessor);
        // Registering this object routes scheduler events into fireFrameworkEvent through the
        // listener methods below.
        jobScheduler.addFrameworkListener (this);
        JobScheduler.start (jobScheduler, "ProcessEngine", true);

    }

    /**
     * Validates the configured project, product and organization against the server, and registers
     * a connection descriptor for each one found. A name that is given but not found raises
     * IllegalStateException and so aborts construction.
     */
    private InformationDirectory connectIS (URI isuri, String user, String pw, String projectName, String productName, String orgName) {
        // The password is passed as a char array, or as null when none was configured.
        InformationDirectory infodir = InformationServer.connect (isuri, user, pw == null ? null : pw.toCharArray ());
        if (projectName != null) {
            Project existingProject = infodir.getProjectByName (projectName);
            if (existingProject == null) {
                throw new IllegalStateException ("no project " + projectName + " found in " + isuri);
            }
            // An empty or null product name gives project mode; any product name gives product
            // mode and sets that product as the project's context.
            ConnectionDescriptor cd = new ConnectionDescriptor (StringHelper.isNullOrEmpty (productName) ? ConnectionMode.PROJECT_MODE : ConnectionMode.PRODUCT_MODE);
            cd.setInfoDir (infodir);
            cd.setCurrentProject (existingProject);
            if (StringHelper.isNotEmpty (productName)) {
                Product ship = existingProject.getProduct (new POID ("", Ship.class.getName (), productName, ""));
                if (ship == null) {
                    throw new IllegalStateException ("no product " + productName + " found in " + isuri + ", project " + projectName);
                }
                existingProject.setProductContext (ship);
                cd.setCurrentProduct (productName);
            }
            // The descriptor goes to the shared ConnectionManager singleton, so it is visible to
            // code outside this class.
            ConnectionManager.getInstance ().addConnectionDescriptor (cd);
        }
        // Organization registration is independent of the project branch, so a configuration may
        // register a project descriptor, an organization descriptor, both or neither.
        if (orgName != null) {
            Organization existingOrg = infodir.getOrganizationByName (orgName);
            if (existingOrg == null) {
                throw new IllegalStateException ("no organization " + orgName + " found in " + isuri);
            }
            ConnectionDescriptor cd = new ConnectionDescriptor (ConnectionMode.ORGANIZATION_MODE);
            cd.setInfoDir (infodir);
            cd.setCurrentOrganization (existingOrg);
            ConnectionManager.getInstance ().addConnectionDescriptor (cd);
        }
        return infodir;
    }

    /**
     * Builds a disposable directory, which seedTestData seeds with one structure node, the shrinkage
     * calculation template, a process and an instance, so the service can run without an external
     * server.
     */
    private InformationDirectory setupForTest () {
        log.info ("setting up IS in testmode");
        testmode = true;
        // Each property is set only when absent, so a value given on the command line wins.
        if (System.getProperty ("topgallant.root") == null) {
            System.setProperty ("topgallant.root", "/devzone/Topgallant-1.4"); // TODO get rid of this system specific reference here
        }
        if (System.getProperty ("topgallant.system") == null) {
            System.setProperty ("topgallant.system", "/TopgallantData");
        }
        dts = new DirectoryTestSetup (ProcessEngine.class); // TODO adapt to web app context
        dts.setDumpDB (true);
        try {
            dts.setUp ();
        } catch (Exception ex) {
            throw new IllegalStateException ("could not create test DB", ex);
        }
        return dts.getInfoDir ();
    }

    /**
     * Fills the project of the test directory, once projOM is assigned.
     */
    private void seedTestData () {
        // Creates the structure node, template, process and instance in the project, commits them
        // in one transaction and only then evicts them. Evicting before the commit would drop
        // unsaved objects from the manager.
        String rcid = PooledPublisher.getInstance (projOM.getContext ()).getRCID ();
        ObjectSet os = projOM.createObjectSet ("pi_"); // TODO disambiguate path name when necessary
        SteelDesignStructureNode block = ErmFactory.newSteelDesignStructureNode (os, rcid, "FV8554", TimeStamp.currentTimeVersionString ());
        block.setCommonName ("pi1");
        projOM.makePersistent (block);
        ProcessModel pm = new ProcessModel (projOM);
        String pdslResourceName = "pdsl/ShrinkageCalculation.pdsl";
        // The relative name resolves against the package of ProcessModel, so the script is read
        // from the classpath and not from the directory.
        InputStream pdslStream = ProcessModel.class.getResourceAsStream (pdslResourceName);
        if (pdslStream == null) {
            throw new IllegalStateException ("could not load resource for PDSL script " + pdslResourceName);
        }
        ProcessTemplate pt;
        try {
            pt = pm.loadProcessTemplate (pdslStream);
        } catch (EvalError | IOException | RuntimeException ex ) {
            throw new IllegalStateException ("could not create process template from script ", ex);
        }
        projOM.makePersistent (pt);
        org.bradetia.binding.erm.Process p = pm.createProcess ("testProcess");
        projOM.makePersistent (p);
        ProcessInstance pi = pm.createProcessInstance (null, "testProcessInstance", null, null, null, null);
        projOM.makePersistent (pi);
        projOM.currentTransaction ().commit ();
        projOM.evict (block);
        projOM.evict (pt);
        projOM.evict (p);
        projOM.evict (pi);
    }

    /**
     * Each part is nulled after release, so a second call does nothing. The test database is
     * removed only in test mode.
     */
    public void tearDown () throws Exception {
        if (testmode && dts != null) {
            dts.tearDown ();
            dts = null;
        }
        if (processEngineProcessor != null) {
            processEngineProcessor.shutdown ();
            processEngineProcessor = null;
        }
    }

    /**
     * Returns the last version of the template whose common name equals the given name. The
     * managers are searched in list order, and the search stops at the first one with any match.
     * When no manager has it, the method tries a classpath script instead. It returns null only
     * when neither source has the template, and throws IllegalArgumentException when one manager
     * holds two or more matches.
     */
    public POID<ProcessTemplate> findProcessTemplate (String name) {
        List<POID> processTemplPOIDs = null;
        for (ObjectManager objectManager : objectManagers) {
            processTemplPOIDs = DirectoryUtilities.findLastVersions (objectManager.getContext (), Tiss.tEQ ("cn", name), true);
            if (CollectionsHelper.isNotEmpty (processTemplPOIDs)) break;
        }
        if (CollectionsHelper.isNullOrEmpty (processTemplPOIDs)) {
            // not found, check if it is available as resource
            ProcessModel pm = new ProcessModel (projOM);
            // For a name such as ShrinkageCalculation this looks for
            // pdsl/ShrinkageCalculation.pdsl next to ProcessModel.
            String pdslResourceName = "pdsl/" + name + ".pdsl";
            InputStream pdslInputStream = ProcessModel.class.getResourceAsStream (pdslResourceName);
            if (pdslInputStream == null) {
                return null;
            }
            ProcessTemplate pt = null;
            try {
                pt = pm.loadProcessTemplate (pdslInputStream);
            } catch (EvalError | IOException | RuntimeException ex ) {
                throw new IllegalStateException ("could not load ProcessTemplate " + name, ex);
            }
            projOM.makePersistent (pt);
            // The POID is read before the commit and eviction, which detach the object from the
            // manager.
            POID<ProcessTemplate> processTemplPOID = pt.getPOID ();
            projOM.currentTransaction ().commit ();
            projOM.evict (pt);
            return processTemplPOID;
        }
        if (processTemplPOIDs.size () > 1) {
            throw new IllegalArgumentException ("ambiguous name specification for process template, found " + processTemplPOIDs.size () + " matches");
        }
        return processTemplPOIDs.get (0);
    }

    /**
     * Looks up the template in each manager in turn. A manager that throws ObjectNotFoundException
     * or returns null is skipped, and ObjectNotFoundException is thrown only when no manager has
     * it. The new process is always stored in the project manager and committed at once.
     */
    public POID<org.bradetia.binding.erm.Process> createProcess (POID<ProcessTemplate> templatePOID, String name, Map<String, Object> inputs, Map<String, Object> env) {
        ProcessTemplate processTemplate = null;
        for (ObjectManager objectManager : objectManagers) {
            try {
                processTemplate = objectManager.getObjectById (templatePOID);
            } catch (ObjectNotFoundException e) {
                continue;
            }
            if (processTemplate != null) break;
        }
        if (processTemplate == null) throw new ObjectNotFoundException (templatePOID.toString ());
        ProcessModel processModel = new ProcessModel (processTemplate);
        org.bradetia.binding.erm.Process process = processModel.createProcess (name, inputs, env);
        projOM.makePersistent (process);
        projOM.currentTransaction ().commit ();
        return processModel.getProcess ().getPOID ();
    }

    /**
     * Searches only the project's Process extent, matching the POID built from the name with blank
     * remaining parts. Returns null when nothing matches and throws IllegalArgumentException on
     * more than one last-version match.
     */
    public POID<org.bradetia.binding.erm.Process> findProcess (String name) {
        IOTypeExtent processIOT = projOM.getContext ().getIOTypeExtent (org.bradetia.binding.erm.Process.class.getName ());
        List<POID> processPOIDs = DirectoryUtilities.findLastVersions (processIOT, Tiss.tEQ ("tgisPOID", new POID ("", org.bradetia.binding.erm.Process.class, name, "").toLDAPSearchExpr ()), true);
        if (CollectionsHelper.isNullOrEmpty (processPOIDs)) return null;
        if (processPOIDs.size () > 1) throw new IllegalArgumentException ("ambiguous name specification for process template, found " + processPOIDs.size () + " matches");
        return processPOIDs.get (0);
    }

    /**
     * The instance name joins the process name with the current time version string, so instances
     * of one process are told apart by creation time. Only the project manager is used to load the
     * process and store the instance.
     */
    public POID<ProcessInstance> createProcessInstance (POID<org.bradetia.binding.erm.Process> definition, Map<String, Object> inputs, Map<String, Object> env) {
        org.bradetia.binding.erm.Process process = projOM.getObjectById (definition);
        ProcessModel processModel = new ProcessModel (process);
        // TODO factor environment parameters into input parameter set
        ProcessInstance processInstance = processModel.createProcessInstance (null, POID.buildStructuredName (definition.getName (), TimeStamp.currentTimeVersionString ()), inputs, env, null, null);
        projOM.makePersistent (processInstance);
        projOM.currentTransaction ().commit ();
        return processInstance.getPOID ();
    }

    /**
     * Builds an LDAP AND filter from the given instance, parent process and creator. For example,
     * an instance and a creator give "(&" followed by the two terms and ")". With no criteria the
     * filter is an empty string. Returns null when the search finds no candidates, but an empty
     * list when candidates exist and the version condition excludes them all.
     */
    public List<POID<ProcessInstance>> findProcessInstances (POID<ProcessInstance> instance, POID<org.bradetia.binding.erm.Process> process, String creator, String state, String versionCondition) {
        List<String> filterTerms = new ArrayList<> ();
        if (instance != null) filterTerms.add (Tiss.tEQ ("tgisPOID", instance.toLDAPSearchExpr ()));
        if (process != null) filterTerms.add (Tiss.tEQ ("tgisParent", process.toLDAPSearchExpr ()));
        if (StringHelper.isNotEmpty (creator)) filterTerms.add (Tiss.tEQ ("tgisCreator", creator));
        StringBuilder filterExpr = new StringBuilder ();
        if (!filterTerms.isEmpty ()) {
            filterExpr.append ("(&");
            for (String filterTerm : filterTerms) {
                filterExpr.append (filterTerm);
            }
            filterExpr.append (")");
        }
        IOTypeExtent processInstanceIOT = projOM.getContext ().getIOTypeExtent (ProcessInstance.class.getName ());
        List<POID> processInstancePOIDCandidates = DirectoryUtilities.findLastVersions (processInstanceIOT, filterExpr.toString (), true);
        if (CollectionsHelper.isNullOrEmpty (processInstancePOIDCandidates)) return null;
        List<POID<ProcessInstance>> processInstancePOIDs = new ArrayList<> ();
        for (POID processInstancePOIDCandidate : processInstancePOIDCandidates) {
            if (StringHelper.isNotEmpty (state)) {
                throw new UnsupportedOperationException ("not yet implemented.");
            }
            // Examples: "<T" keeps candidates not after T, so T itself is kept; ">T" keeps those
            // not before T; "T" or "=T" keeps only T. Any other leading symbol throws, but only
            // once there is at least one candidate to test.
            if (StringHelper.isNotEmpty (versionCondition)) {
                // optional leading '<', '>' or '=' selects the comparison, otherwise exact match
                TimeStamp filterTS = Character.isLetterOrDigit (versionCondition.charAt (0)) ? new TimeStamp (versionCondition) : (new TimeStamp (versionCondition.substring (1)));
                char filterCond = Character.isLetterOrDigit (versionCondition.charAt (0)) ? ' ' : versionCondition.charAt (0);
                TimeStamp poidTS = processInstancePOIDCandidate.getVTS ();
                switch (filterCond) {
                    case '<':
                        if (poidTS.after (filterTS)) continue;
                        break;
                    case '>':
                        if (poidTS.before (filterTS)) continue;
                        break;
                    case ' ':
                    case '=':
                        if (!poidTS.equals (filterTS)) continue;
                        break;
                    default:
                        throw new IllegalArgumentException ("unknown version condition '" + versionCondition + "'");
                }
            }
            processInstancePOIDs.add (processInstancePOIDCandidate);
        }
        return processInstancePOIDs;
    }

    /**
     * The returned date is the moment the job is queued, not when it begins executing. The job ID
     * is the instance's full ID, which pause, stop and getState later use to find the job.
     */
    public Date start (POID<ProcessInstance> instance) {
        ProcessInstance processInstance = projOM.getObjectById (instance);
        Job<ProcessInstance> job = new Job<> (instance.getFullID (), processInstance, processInstance.getCreator ());
        processingQueue.enqueue (job);
        Date startDate = new Date ();
        log.info ("submitted job " + job.getId () + " to processing queue " + processingQueue.getName () + " at " + startDate);
        return startDate;
    }

    public void pause (POID<ProcessInstance> instance) {
        // A queued job is simply removed from the queue. Only when nothing was queued is each
        // matching running job asked to pause, and every match gets the request.
        Job<ProcessInstance> job = processingQueue.cancel (instance.getFullID ());
        if (job == null) {
            List<Job<ProcessInstance>> processingJobs = processingQueue.getProcessingJobs ();
            for (Job<ProcessInstance> processingJob : processingJobs) {
                if (processingJob.getData ().getPOID ().equals (instance)) {
                    processEngineProcessor.pause (processingJob);
                    log.info ("submitted pause request for job " + processingJob.getId () + " to processing queue " + processingQueue.getName () + " at " + Instant.now ());
                }
            }
        }
    }

    /**
     * Same lookup as pause, but it returns after the first running match. The date comes back only
     * for a stop request sent to a running job; removing a queued job, or finding no job, returns
     * null.
     */
    public Date stop (POID<ProcessInstance> instance) {
        Job<ProcessInstance> job = processingQueue.cancel (instance.getFullID ());
        if (job == null) {
            List<Job<ProcessInstance>> processingJobs = processingQueue.getProcessingJobs ();
            for (Job<ProcessInstance> processingJob : processingJobs) {
                if (processingJob.getData ().getPOID ().equals (instance)) {
                    processEngineProcessor.stop (processingJob);
                    Date stopDate = new Date ();
                    log.info ("submitted stop request for job " + processingJob.getId () + " to processing queue " + processingQueue.getName () + " at " + stopDate);
                    return stopDate;
                }
            }
        }
        return null;
    }

    /**
     * Prefers live job data: the queue is scanned and the last match kept, then the processor's
     * current job is checked. Without a job, the state is inferred from the stored instance dates:
     * no start date means created, a start date without an end date means suspended, and both
     * dates give aborted when the product list is null and finished otherwise. A stored date that
     * fails to parse throws IllegalStateException.
     */
    public ProcessInstanceState getState (POID<ProcessInstance> instance) {
        Job<ProcessInstance> job = null;
        for (Job<ProcessInstance> jobInQueue : processingQueue) {
            if (jobInQueue.getData ().getPOID ().equals (instance)) job = jobInQueue;
        }
        if (job == null) {
            Job<ProcessInstance> currentJob = processEngineProcessor.getCurrentJob ();
            if (currentJob != null && currentJob.getData ().getPOID ().equals (instance)) {
                job = currentJob;
            }
        }
        // Loaded in both branches because the inputs always come from the persisted instance.
        ProcessInstance processInstance = projOM.getObjectById (instance);
        ProcessInstanceState state;
        if (job == null) {
            // only view (inherited from ProcessInstance)
            state = new ProcessInstanceState (processInstance.getPOID ().getName ());
            String startDateStr = processInstance.getStartDate ();
            String endDateStr = processInstance.getEndDate ();
            Job.State jobState;
            if (StringHelper.isNullOrEmpty (startDateStr)) {
                jobState = Job.State.created;
            } else if (StringHelper.isNullOrEmpty (endDateStr)) {
                // TODO no way to tell suspended (formerly paused) from queued or
                // finished
                jobState = Job.State.suspended;
            } else {
                // TODO no way to tell aborted from finished
                // TODO ProcessInstance.getProducts () doesn't seem to work
                jobState = processInstance.getProducts () == null ? Job.State.aborted : Job.State.finished;
            }
            state.setJobState (jobState);
            if (StringHelper.isNotEmpty (startDateStr)) {
                try {
                    state.setStartDate (ProcessStateHelper.parseIsoDate (startDateStr));
                } catch (ParseException ex) {
                    throw new IllegalStateException ("invalid start date " + startDateStr + " found in ProcessInstance " + instance);
                }
            }
            if (StringHelper.isNotEmpty (endDateStr)) {
                try {
                    state.setEndDate (ProcessStateHelper.parseIsoDate (endDateStr));
                } catch (ParseException ex) {
                    throw new IllegalStateException ("invalid end date " + endDateStr + " found in ProcessInstance " + instance);
                }
            }
            state.setAborted (jobState == Job.State.aborted);
            ParameterSet inputs = processInstance.getInputs ();
            if (inputs != null) {
                ParameterSetToolBox pSetTB = ToolBox.getInstance (ParameterSetToolBox.class);
                ParameterContext pc = new ParameterContext (pSetTB.getParameterMap (inputs, null));
                state.setInputs (pc);
            } else {
                state.setInputs (new ParameterContext ());
            }
            state.setMessage ("(no execution state)");
        } else {
            state = new ProcessInstanceState (job.getId ());
            Job.State jobState = job.getState ();
            state.setJobState (jobState);
            state.setStartDate (job.getStartDate ());
            state.setEndDate (job.getEndDate ());
            state.setAborted (jobState == Job.State.aborted);
            ParameterSet inputs = processInstance.getInputs ();
            if (inputs != null) {
                ParameterSetToolBox pSetTB = ToolBox.getInstance (ParameterSetToolBox.class);
                ParameterContext pc = new ParameterContext (pSetTB.getParameterMap (inputs, null));
                state.setInputs (pc);
            } else {
                state.setInputs (new ParameterContext ());
            }
            // A detailed message is shown only while the job is executing, taken from the
            // processor's current process state.
            if (jobState == Job.State.executing) {
                State executionState = processEngineProcessor.getProcessState ();
                state.setMessage (executionState == null ? "(no detailed execution state available)" : executionState.getName ());
            } else {
                state.setMessage ("(no execution state)");
            }
        }
        log.info ("responding to state request for " + instance + ": " + state);
        return state;
    }

    /**
     * Looks only at completed jobs and keeps the last match. A finished job yields a map from each
     * product's name to its POID, and an aborted job throws ExecutionException with the job's
     * failure report as cause. A job not yet completed, or in any other state, yields null. The
     * instance is loaded before these checks, even when no job matches.
     */
    public ParameterContext getResult (POID<ProcessInstance> instance) throws ExecutionException {
        Job<ProcessInstance> job = null;
        for (Job<ProcessInstance> jobInCompletedQueue : processingQueue.getCompletedJobs ()) {
            if (jobInCompletedQueue.getData ().getPOID ().equals (instance)) job = jobInCompletedQueue;
        }
        ProcessInstance processInstance = projOM.getObjectById (instance);
        if (job != null) {
            Job.State jobState = job.getState ();
            if (jobState == Job.State.finished) {
                ParameterContext pc = new ParameterContext ();
                List<InformationObject> products = processInstance.getProducts ();
                if (products != null) {
                    for (InformationObject product : products) {
                        // Products with the same name overwrite each other, so the last one in the
                        // list wins.
                        pc.put (product.getPOID ().getName (), product.getPOID ());
                    }
                }
                return pc;
            } else if (jobState == Job.State.aborted) {
                throw new ExecutionException ("job was aborted", job.getFailureReport ());
            }
        }
        return null;
    }

    public void addFrameworkEventListener (FrameworkEventListener l) {
        if (frameworkListeners == null) frameworkListeners = new ArrayList<> ();
        frameworkListeners.add (l);
    }

    public void removeFrameworkEventListener (FrameworkEventListener l) {
        if (frameworkListeners != null) frameworkListeners.remove (l);
    }

    /**
     * Each event is dispatched by its concrete type, and an event of no listed type is dropped
     * silently.
     */
    protected void fireFrameworkEvent (FrameworkEvent ev) {
        // The instanceof chain is tested in order for each listener, so an event matching several
        // types reaches only the first matching handler.
        if (frameworkListeners != null) {
            for (FrameworkEventListener listener : frameworkListeners) {
                if (ev instanceof StartEvent) listener.taskStarted ((StartEvent) ev);
                else if (ev instanceof PauseEvent) listener.taskPaused ((PauseEvent) ev);
                else if (ev instanceof StopEvent) listener.taskStopped ((StopEvent) ev);
                else if (ev instanceof FinishedEvent) listener.taskFinished ((FinishedEvent) ev);
                else if (ev instanceof ErrorEvent) listener.errorPending ((ErrorEvent) ev);
                else if (ev instanceof RequestEvent) listener.interactionRequested ((RequestEvent) ev);
                else if (ev instanceof ProgressEvent) listener.progressChanged ((ProgressEvent) ev);
            }
        }
    }

    /**
     * Called by the job scheduler registered in the constructor; this method and the other relay
     * methods below pass the event unchanged to this provider's own listeners.
     */
    @Override
    public void errorPending (ErrorEvent ev) {
        fireFrameworkEvent (ev);
    }

    @Override
    public void taskFinished (FinishedEvent ev) {
        fireFrameworkEvent (ev);
    }

    @Override
    public void progressChanged (ProgressEvent ev) {
        fireFrameworkEvent (ev);
    }

    @Override
    public void taskStarted (StartEvent ev) {
        fireFrameworkEvent (ev);
    }

    @Override
    public void taskPaused (PauseEvent ev) {
        fireFrameworkEvent (ev);
    }

    @Override
    public void taskStopped (StopEvent ev) {
        fireFrameworkEvent (ev);
    }

    @Override
    public RequestEvent interactionRequested (RequestEvent ev) {
        throw new UnsupportedOperationException ("Interaction not supported.");
    }

}
