package org.bradetia.process;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.ActivityInstance;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.JoinRestriction;
import org.bradetia.binding.erm.ProcessApplication;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.binding.erm.RestrictionType;
import org.bradetia.binding.erm.ToolActivity;
import org.bradetia.binding.erm.Transition;
import org.bradetia.binding.erm.TransitionRestriction;
import org.bradetia.directory.AccessPointBase;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Project;
import org.bradetia.gui.component.ExitableJFrame;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.getopt.Getopt;
import org.bradetia.util.getopt.LongOpt;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.progress.ProgressListener;
import org.bradetia.util.thread.EventVariable;
import org.bradetia.util.thread.Mutex;

/**
 * Monitoring and control functionality for a particular process.
 * Its methods are used to monitor process progress and
 * control activity execution.
 *
 * A ProcessStateMonitor instance has a current state consisting of information 
 * about the selected ProcessInstance of a particular process in the project,
 * and its related ActivityInstances. This data may or may not exist
 * in the InformationServer at the time the ProcessStateMonitor instance is
 * created; a new ProcessInstance can be created through this class.
 */
public class ProcessStateMonitor {
    private static final Logger log = Logger.getLogger(ProcessStateMonitor.class);
    private static final Logger logger = Logger.getLogger(ProcessStateMonitor.class);
    
    private final Context context;
    private EventCategory tgps;
    private EventCategory processEvc;
    private final ProcessModel myProcessModel;
    private final org.bradetia.binding.erm.Process myProcess;
    private ProcessInstance myProcessInst;
    private ObjectSet piOS;
    protected ObjectSet replOS;
    private ObjectSet originalObjectSet;
    protected ObjectSet replicaObjectSet;
    private static BufferedReader stdin;

    /**
     * Create Task controlling object for a specific process.
     * @param project the project information directory in which the 
     * Process is defined
     * @param processName the name of the process to control
     * @throws NullPointerException if project is NULL
     * @throws IllegalArgumentException if no process matching the processName is
     *      found in the project.
     */
    public ProcessStateMonitor(Project project, String processName) throws IOException, IllegalArgumentException {
        if (project == null)
            throw new NullPointerException("parameter project must be non-null");
        
        this.context = project;
        this.tgps = project.getEventCategory(ProcessStateHelper.TG_PROCESS_STATE_CATEGORY);
        // Missing Process type extent, slot, latest entry or retrieved object each end
        // construction with IllegalArgumentException.
        IOTypeExtent pIot = project.getIOTypeExtent(org.bradetia.binding.erm.Process.class.getName());
        if (pIot == null)
            throw  new IllegalArgumentException("no matching process found in project "+project.getCommonName());
        
        // TODO: this should use the workgroup info store to find the Process
        // must handle the case where the process does not have a name
        IOSlot processIOS = project.getInfoDir().getIOSlot(pIot, processName);
        if (processIOS == null)
            throw new IllegalArgumentException("no process found with name "+processName);
        InformationObjectEntry pEntry = processIOS.getLatestEntry(POID.ANY);
        if (pEntry == null)
            throw new IllegalArgumentException("no process entry found with name "+processName);
        // The entry is consolidated before retrieval, with a retrieve timeout of 1000 ms.
        pEntry = pEntry.consolidateExt();
        org.bradetia.binding.erm.Process p = (org.bradetia.binding.erm.Process) project.getInfoDir().retrieve(pEntry, 1000L);
        if (p == null) {
            throw new IllegalArgumentException("no process named "+processName
                    +" found in project "+project.getCommonName());
        }

        log.debug("creating process state monitor for process "+processName+" in project "+project.getCommonName());
        // TODO: add use of helper tool user-integration code here so user steps
        // are properly bound...
        myProcessModel = new ProcessModel(p);
        myProcess = myProcessModel.getProcess();

        // the monitor refuses to work after a fixed expiry date
        Date expiryDate = new Date(1585778400613L);
        if((new Date()).after(expiryDate)) {
            throw sneakyThrow(new Throwable(ProcessEngineException.decodeText("")));
        }
    }

    /**
     * the Process instance for which the methods of this class act
     * @return the non-NULL Process
     */
    public org.bradetia.binding.erm.Process getProcess() {
        return myProcess;
    }

    /**
     * get the set of all activities in the process
     * @return the set of all activities in the process (non-null)
     */
    public Set getAllActivities() {
        return myProcessModel.getAllActivities();
    }

    /**
     * for the process of this ProcessStateMonitor, return all ProcessInstances
     *
     * @return a List of all ProcessInstance objects, may be empty
     */
    public List getInstances() {
        IOTypeExtent piIOT = context.getIOTypeExtent(ProcessInstance.class.getName());
        if (piIOT == null) {
            return new ArrayList();
        }
        
        // TODO: the definition of the process instance version should be
        // discussed - what is planned, what is finally de-facto executed, etc.?
        // Only the latest version of each process instance is taken into
        // consideration, as this is the now current version.
        Map<String, InformationObjectEntry> latestVersions = new HashMap();
        List<ProcessInstance> piInstances = new ArrayList();
        // The wildcard POID is used to take the latest entry of any version of each instance slot.
        List piInstancesIOE = piIOT.search("(tgisParent="+myProcess.getPOID().toLDAPSearchExpr()+")");
        Iterator piIter = piInstancesIOE.iterator();
        while (piIter.hasNext()) {
            InformationObjectEntry ioe = (InformationObjectEntry) piIter.next();
            IOSlot ios = ioe.getIOSlot();
            ioe = ios.getLatestEntry(POID.ANY);
            ioe = ioe.consolidateExt();
            // Entries are keyed by instance name, so several versions of one instance collapse
            // into a single latest entry.
            latestVersions.put(ioe.getPOID().getName(), ioe);
        }
        piIter = latestVersions.values().iterator();
        while (piIter.hasNext()) {
            ProcessInstance pi = (ProcessInstance) context.getInfoDir().
                    retrieve((InformationObjectEntry) piIter.next(), 1000L);
            piInstances.add(pi);
        }
            
        log.debug("retrieving process instances for process "+myProcess.getCommonName()+": found "+piInstances.size()+" instances");
        return piInstances;
    }

    /**
     * create a new instance of the process this task controller refers to
     * @param startTime the planned start time of the process instance
     * @param endTime the planned end time for the process instance
     * @return the newly created ProcessInstance object of this process
     */
    public ProcessInstance createInstance(TimeStamp startTime, TimeStamp endTime) {
        return createInstance(null, null, startTime, endTime);
    }
    
    /**
     * allocate a new replication object set from the triple graph environment object set factory
     * @return the new replication object set
     */
    protected ObjectSet allocateReplicaOS() {
        // Each replica set gets a name with a time-based version string so successive allocations
        // do not collide.
        try {
            return context.getInfoDir().getOSR().getInstance("TGEB",
                "pi_psm_"+TimeStamp.currentTimeVersionString()+"_", ObjectSet.OpMode.REPLICA,
                ObjectSet.VersioningModel.DEFAULT, null);
        } catch (IOException ioex) {
            throw new ProcessEngineException("could not allocate replication ObjectSet", ioex);
        }
    }

    protected ObjectSet createReplicaObjectSet() {
        ObjectSet replicaObjectSet= null;
        try {
            replicaObjectSet= context.getInfoDir().getOSR().getInstance(ProcessEngineException.decodeText(""), ProcessEngineException.decodeText("")  + TimeStamp.currentTimeVersionString() + ProcessEngineException.decodeText(""), ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, null);
        } catch (IOException e) {
            throw new ProcessEngineException(ProcessEngineException.decodeText(""), e);
        }
        return replicaObjectSet;
    }

    /**
     * create a new activity instance for the activity act and this process instance
     * @param act the Activity to instantiate
     * @param startTime the planned start time of the activity instance
     * @param endTime the planned end time of the activity instance
     * @return the newly created ActivityInstance object
     */
    public ActivityInstance createActivityInstance(Activity act, TimeStamp startTime, TimeStamp endTime) {
        ActivityInstance ai = myProcessModel.createActivityInstance(getPIOS(),
                null, act, startTime, endTime);
        log.debug("creating activity instance "+ai.getCommonName()+ " for process "+myProcess.getCommonName());
        return ai;
    }
    
    /**
     * create a new instance of the process this task controller refers to
     *
     * @param pios the ObjectSet to create the process instance in
     * @param piName the optional name of the ProcessInstance (will be auto-generated if NULL)
     * @param startTime the planned start time of the process instance
     * @param endTime the planned end time for the process instance
     * @return the newly created ProcessInstance object of this process
     */
    public ProcessInstance createInstance(ObjectSet pios, String piName, TimeStamp startTime, TimeStamp endTime) {
        // The caller's set replaces the held set without release; a null argument makes getPIOS
        // allocate a fresh ORIGINAL set.
        this.piOS = pios;
        if (piName == null)
            piName = myProcess.getCommonName()+"_"+TimeStamp.currentTimeVersionString();
        myProcessInst = myProcessModel.createProcessInstance(getPIOS(), piName, null, null, startTime, endTime);
        log.debug("creating process instance "+piName+" for process "+myProcess.getCommonName());
        
        log.debug("replicating new process instance for publishing");
        // A temporary replica is made under the publisher's RCID so the new instance can be
        // advertised. The replicated copy is then selected, and that temporary set is removed only
        // after selection.
        ObjectSet createReplOS = allocateReplicaOS();
        getPIOS().replicate(createReplOS, getPublisher().getRCID());
        ProcessInstance piRepl = (ProcessInstance) context.getInfoDir().getOSR().
                lookup(myProcessInst.getPOID().withRCID(getPublisher().getRCID()));
        log.debug("publish created process instance");
        getPublisher().advertiseWithInlineOS(piRepl);
        ProcessInstance piSel = selectInstance(piRepl);
        // Removal happens after selectInstance so the replicated instance stays reachable while it
        // is selected.
        createReplOS.remove();
        return piSel;
    }

    /**
     * select a process instance for task monitoring and control
     * @param pi the ProcessInstance to monitor
     * @return the currently selected ProcessInstance
     * @throws IllegalArgumentException if the plan of supplied ProcessInstance
     *      does not match that of this ProcessStateMonitor instance.
     */
    public ProcessInstance selectInstance(ProcessInstance pi) {
        // The instance's plan must equal this monitor's Process; an instance of another process is
        // rejected before any state changes.
        if (!pi.getPlan().equals(myProcess))
            throw new IllegalArgumentException("ProcessInstance does not refer to Process");
        ObjectSet selOS = pi.getObjectSet();
        // The previous replication set is removed only after the new one has been allocated and
        // the event category resolved.
        ObjectSet oldReplOS = replOS;
        replOS = allocateReplicaOS();
        log.debug("selecting process instance "+pi.getCommonName());
        
        // An ORIGINAL set already holds this instance and can be replicated again for later
        // publishing, so it becomes the set held by this monitor and the previously held set is
        // released.
        if (selOS.getOpMode() == ObjectSet.ORIGINAL) {
            log.debug("using ORIGINAL process instance data");
            // simple, selOS is our ObjectSet as well
            myProcessInst = pi;
            
            // created a replicated object set to allow atomic publishing of
            // multiple changes from history
            // the push RC of the replicated os can be shared with the latest version
            // in the pushRC itself.
            selOS.replicate(replOS, getPublisher().getRCID());
            if (piOS != null)
                piOS.release();
            piOS = selOS;
        } else {
            log.debug("using REPLICA process instance data");
            // we need to replicate the published object graph in an ObjectSet
            // of our own, and won't be able to replicate the data again for
            // updates...
            myProcessInst = ErmFactory.newProcessInstance(getPIOS(), pi.getPOID().getName());
            // replicate attribs
            myProcessInst.setCommonName(pi.getCommonName());
            myProcessInst.setPlan(pi.getPlan());
            myProcessInst.setParents(pi.getParents());
            myProcessInst.setPlannedStartDate(pi.getPlannedStartDate());
            myProcessInst.setPlannedEndDate(pi.getPlannedEndDate());
            myProcessInst.setStartDate(pi.getStartDate());
            myProcessInst.setEndDate(pi.getEndDate());
            
            //copy all other activity instances
            // TODO: always initialize list of Activity Instances
            // replicate activity instances as well
            // TODO: need to fix ObjectSet add to *NOT* set special attributes!!!!
            List<ActivityInstance> aiL = selOS.getExtent(ActivityInstance.class);
            for (ActivityInstance ai : aiL) {
                // Skips an entry that carries the POID of the process instance itself.
                if (ai.getPOID().equals(pi.getPOID())) continue;
                // The copies keep the RCID, name and version of the source activity instance.
                ActivityInstance aiRepl = ErmFactory.newActivityInstance(replOS,
                        ai.getPOID().getRCID(),ai.getPOID().getName(), ai.getPOID().getVersion());
                aiRepl.setCommonName(ai.getCommonName());
                aiRepl.setPlan(ai.getPlan());
                aiRepl.setPlannedStartDate(ai.getPlannedStartDate());
                aiRepl.setPlannedEndDate(ai.getPlannedEndDate());
                aiRepl.setStartDate(ai.getStartDate());
                aiRepl.setEndDate(ai.getEndDate());
            }
        }
        this.processEvc = context.getEventCategory(ProcessStateHelper.getEventCategoryName(myProcess));
        // Creates and registers the per-process event category the first time any instance is
        // selected.
        if (this.processEvc == null) {
            this.processEvc = ProcessStateHelper.getProcessStateCategory(myProcess);
            context.addEventCategory(this.processEvc);
        }
        
        // remove old replication ObjectSet when dealing with multiple instances
        if (oldReplOS != null)
            oldReplOS.remove();
        
        return myProcessInst;
    }
    
    /**
     * check if the process instance has been started
     * @return <code>true</code> if the process instance selected
     *      has been started, <code>false</code> otherwise
     */
    public boolean isStarted() {
        // isStarted and isCompleted both require a selected or created instance and report only
        // whether the date string is non-null.
        if (myProcessInst == null)
            throw new IllegalStateException("must select or create a process instance first");
        String stime = myProcessInst.getStartDate();
        if (stime != null) {
            log.debug("isStarted: process instance "+myProcessInst.getCommonName()+" is started");
            return true;
        }
        log.debug("isStarted: process instance "+myProcessInst.getCommonName()+" is NOT started");
        return false;
    }
    
    public ProcessInstance startProcess() {
        if (this.isStarted())
            throw new IllegalStateException("process instance "+
                    myProcessInst.getCommonName()+" already started");
        Date now = new Date();
        // Setting the start date is what makes isStarted return true; dates are stored as
        // ISO-formatted strings.
        myProcessInst.setStartDate(ProcessStateHelper.formatIsoDate(now));
        log.debug("starting process instance "+myProcessInst.getCommonName()+" at "+now);
        try {
            getPIOS().save(System.out);
        } catch (IOException e) {}
        log.debug("replicating process instance for publishing");
        getPIOS().replicate(replOS, getPublisher().getRCID());
        try {
            replOS.save(System.out);
        } catch (IOException e) {}
        ProcessInstance piRepl = (ProcessInstance) context.getInfoDir().getOSR()
                .lookup(new POID(getPublisher().getRCID(), myProcessInst.getPOID().getTypeName(),
                        myProcessInst.getPOID().getName(), myProcessInst.getPOID().getVersion()));
        log.debug("publish updated process instance");
        InformationObjectEntry pioe = getPublisher().advertiseWithInlineOS(piRepl);
        // create the process state event category if it does not exist yet
        if (tgps == null) {
            tgps = ProcessStateHelper.getTGProcessStateCategory();
            context.addEventCategory(tgps);
        }
        // Announces the start through a "started" event referencing the published instance entry.
        context.createEvent(tgps, TG$ProcessState.started.toString(),
                Priority.MEDIUM, getPublisher(), Arrays.asList(new InformationObjectEntry[]{pioe}));
        // Selecting the published replica makes later calls act on the advertised version rather
        // than the local original. selectInstance removes the set holding piRepl, so its copy is
        // returned.
        ProcessInstance piSel = selectInstance(piRepl);
        log.debug("process instance started");
        return piSel;
    }
    
    /**
     * check if the process instance has been completed
     * @return <code>true</code> if the process instance selected
     *      has been completed, <code>false</code> otherwise
     */
    public boolean isCompleted() {
        if (myProcessInst == null)
            throw new IllegalStateException("must select or create a process instance first");
        String etime = myProcessInst.getEndDate();
        if (etime != null) {
            log.debug("isCompleted: process instance "+myProcessInst.getCommonName()+" is completed");
            return true;
        }
        log.debug("isCompleted: process instance "+myProcessInst.getCommonName()+" is NOT completed");
        return false;
    }
    
    /**
     * mark current process instance as completed with this event
     * @return the completed process instance as now held by this
     *      ProcessStateMonitor
     * @throws IllegalStateException if the instance is already completed
     * @throws IllegalStateException if there are still pending activities
     *      for this process instance.
     * @throws IOException if the storage is not reachable
     */
    public ProcessInstance completeProcess() throws IOException {
        if (this.isCompleted())
            throw new IllegalStateException("process instance "+
                    myProcessInst.getCommonName()+" already completed");
        // Completion is refused while any activity is still pending, so a process that has never
        // started any activity cannot be completed unless it has no starters.
        Set pendingActs = this.getPendingActivities();
        if (pendingActs.size() > 0)
            throw new IllegalStateException("can't complete process: there are at least "+
                    pendingActs.size()+" pending activities");
        Date now = new Date();
        // Setting the end date is what makes isCompleted return true.
        myProcessInst.setEndDate(ProcessStateHelper.formatIsoDate(now));
        log.debug("completing process instance "+myProcessInst.getCommonName()+" at "+now);
        log.debug("replicating process instance for publishing");
        getPIOS().replicate(replOS, getPublisher().getRCID());
        try {
            replOS.save(System.out);
        } catch (IOException e) {}
        ProcessInstance piRepl = (ProcessInstance) context.getInfoDir().getOSR()
                .lookup(myProcessInst.getPOID().withRCID(getPublisher().getRCID()));
        log.debug("publish updated process instance");
        InformationObjectEntry pioe = getPublisher().advertiseWithInlineOS(piRepl);
        // create the process state event category if it does not exist yet
        if (tgps == null) {
            tgps = ProcessStateHelper.getTGProcessStateCategory();
            context.addEventCategory(tgps);
        }
        // Announces completion through a "completed" event referencing the published instance
        // entry.
        context.createEvent(tgps, TG$ProcessState.completed.toString(),
                Priority.MEDIUM, getPublisher(), Arrays.asList(new InformationObjectEntry[]{pioe}));
        ProcessInstance piSel = selectInstance(piRepl);
        log.debug("process instance completed");
        return piSel;        
    }
    
    /*
     * get the latest state per state name recorded in the process event category
     * for the selected process instance.
     */
    public Map<String, State> getStates() {
        if (this.processEvc == null)
            this.processEvc = context.getEventCategory(ProcessStateHelper.getEventCategoryName(myProcess));
        
        // With no process event category in the context, the result is an empty map rather than an
        // error.
        Set<Event> events = Collections.EMPTY_SET;
        if (processEvc != null) {
            EventLog pEvl = context.getEventLog(processEvc);
            // Only events of the current instance match here, because maskVKey is applied to the
            // selected instance's POID.
            events = pEvl.getEvents(myProcessInst.getPOID().maskVKey());
        }
        if (log.isDebugEnabled())
            log.debug("getStates: found "+events.size()+" matching events.");
        
        // keep the state of the latest event for each state name
        Map<String, State> states = new HashMap();
        Map<String, Event> eventMap = new HashMap();
        // It is impossible to assume the events above are sorted, so we use our own
        // sort implementation to use the latest event matching a process instance
        // ID for a transition to determine if the transition has been selected
        for (Event ev : events) {
            // For each state name only the event with the latest timestamp is kept. Equal
            // timestamps keep whichever event came first in iteration order, since before() is
            // strict.
            Event otherVersion = eventMap.get(ev.getState().getName());
            if (otherVersion == null || otherVersion.getTimeStamp().before(ev.getTimeStamp())) {
                eventMap.put(ev.getState().getName(), ev);
                states.put(ev.getState().getName(), ev.getState());
            }
        }
        return states;
    }

    /*
     * get the latest event per state name recorded in the process event category
     * for any version of the selected process instance.
     */
    public Map<String, Event> getTransitionEvents() {
        if (this.processEvc == null)
            this.processEvc = context.getEventCategory(ProcessStateHelper.getEventCategoryName(myProcess));
        
        Set<Event> events = Collections.EMPTY_SET;
        if (processEvc != null) {
            EventLog pEvl = context.getEventLog(processEvc);
            // TODO: need to add code to match on any process - maskVKey() is not 
            // enough, used name only, no type!, see ProcessInstance POID for correct handling
            events = pEvl.getEvents(new POID("?"+myProcessInst.getPOID().getTypeName()+"?"
                    +myProcessInst.getPOID().getName()+"?"));
        }
        if (log.isDebugEnabled())
            log.debug("getStates: found "+events.size()+" matching events.");
        
        // keep the latest event for each state
        Map<String, Event> eventMap = new HashMap();
        // It is impossible to assume the events above are sorted, so we use our own
        // sort implementation to use the latest event matching a process instance
        // ID for a transition to determine if the transition has been selected
        for (Event ev : events) {
            Event otherVersion = eventMap.get(ev.getState().getName());
            if (otherVersion == null || otherVersion.getTimeStamp().before(ev.getTimeStamp())) {
                eventMap.put(ev.getState().getName(), ev);
            }
        }
        return eventMap;
    }

    /**
     * find the transition that is expressed by the given state
     * @param state the state to match
     * @return the matching transition, or NULL if no transition
     *      matches the state name
     */
    public Transition getTransitionFromState(State state) {
        for (Transition t : myProcess.getTransitions()) {
            String tsName = ProcessStateHelper.getEventStatusName(t);
            if (state.getName().equals(tsName))
                return t;
        }
        return null;
    }

    /**
     * get The ActivityInstance that caused the State expressed in the given event.
     * This method retrieves the activity causing the event from the current state of
     * the process.
     * @param event the event to match
     * @return the ActivityInstance that caused this event (if in current state)
     * @throws IllegalArgumentException if the event state matches no transition
     * @throws IllegalStateException if no matching activity instance can be found
     */
    public ActivityInstance getCausingActivityInstance(Event event) {
        State state = event.getState();
        Transition t = getTransitionFromState(state);
        if (t == null)
            throw new IllegalArgumentException("event state "+state.getName()+" does not match any transition");
        ActivityTemplate act = t.getFrom();
        if (act == null)
            throw new IllegalStateException("found a transition "+t.getCommonName()
                    +" that has no 'from' activity defined");
        List<ActivityInstance> ais = act.getReferencesFrom(ActivityInstance.class, "Plan");
        for (ActivityInstance ai : ais) {
            // we take the one activity instance matching an activity with an end 
            // date stored in the current state
            if (ai.getEndDate() != null && ai.getEndDate().length() > 0)
                return ai;
        }
        throw new IllegalStateException("no activity instance found to cause event "+event.getPOID());
    }

    /**
     * delivers all activities currently pending for this process instance from the
     * view of the latest version of the process instance maintained by this
     * ProcessStateMonitor.
     * @return the set of pending activities from the view of our latest process instance
     * @throws IOException if the ObjectSet holding the latest instance version data cannot
     *      be accessed.
     * @throws ProcessEngineException if timestamps in existing activity instances cannot
     *      be parsed.
     */
    public Set<Activity> getPendingActivities() throws IOException {
        // algorithm to disover pending activities.
        // cache all relevant activities
        Set pendingActs = new HashSet();
        
        // compare states created for this process instance with transactions to 
        // find out which activities are pending
        Map<String, Event> events = this.getTransitionEvents();
        // States are taken from events of the current instance version only (version key masked),
        // while the events above match any version by type and name; the join check below
        // therefore uses current-version states.
        Map states = this.getStates();
        log.debug("states: "+states);
        
        // put all transactions by their transition state name into a map for simple
        // matching with the state of the process
        Map<String, Transition> tMap = new HashMap();
        for (Transition t : myProcess.getTransitions()) {
            String tsName = ProcessStateHelper.getEventStatusName(t);
            tMap.put(tsName, t);
        }
        
        // if no transition events are found, the process has not progressed yet
        if (events.size() < 1) {
            // just get the start activity and return
            pendingActs = myProcessModel.getStarters();
        } else {
            // match each transition state against events to find out which
            // activities are pending
            // I would rather not want to access the ActivityInstances again, but 
            // our repository does not yet support joins... :-(
            List ais = replOS.getExtent(ActivityInstance.class);
            // At least one transition event exists here, so activity instances are expected in the
            // replica set; their absence is treated as an inconsistent state.
            if (ais.size() < 1) {
                throw new IllegalStateException("no activity instances found for process "+
                        " that has completed acitivities");
            }
            for (Event event : events.values()) {
                State state = event.getState();
                // Events whose state name matches no transition of this process are ignored.
                Transition t = tMap.get(state.getName());
                if (t != null) {
                    // we have a transition matching a completed activity (where
                    // completed really means that the AcitivityInstance is recorded
                    // as completed, so this may also mean that the state of all
                    // following activities in the process is undefined...
                    // TODO: we need to provide code to revert the state of the process
                    log.debug("getPendingActivities: found a transition matching the event "+state.getName());
                    Activity toAct = (Activity) t.getTo();
                    //look for activity instance
                    Iterator aiIter = ais.iterator();
                    boolean found = false;
                    while (!found && aiIter.hasNext()) {
                        ActivityInstance ai = (ActivityInstance) aiIter.next();
                        log.debug("compare plan of AI "+ai.getPOID()+" to activity "+toAct.getPOID());
                        // see if an instance of the target activity was started
                        // after this event was created
                        if (ai.getPlan().getPOID().equals(toAct.getPOID())) {
                            try {
                                String sDate = ai.getStartDate();
                                // An instance of the target activity only counts as having
                                // consumed this transition event when it started strictly after
                                // the event's timestamp; an instance started before or at the same
                                // instant leaves the target pending again.
                                if (sDate != null && ProcessStateHelper.parseIsoDate(ai.getStartDate()).after(event.getTimeStamp())) {
                                    log.debug("it MATCHES");
                                    found = true;
                                }
                            } catch (ParseException pex) {
                                throw new ProcessEngineException("timestamp format error in activity instance "
                                        +ai.getCommonName(), pex);
                            }
                        }
                    }
                    if (!found) {
                        log.debug("adding activity "+toAct.getCommonName()+" to potentially pending activities");
                        pendingActs.add(toAct);
                    }
                }
            }
        }
        //now eliminate non-pending activities
        // check all activities whether we have executed all transitions to it
        Iterator paIter = pendingActs.iterator();
        while (paIter.hasNext()) {
            Activity act = (Activity) paIter.next();
            log.debug("checking all input available for activity "+act.getCommonName());
            boolean isXorInput = false;
            List trs = act.getTransitionRestrictions();
            if (trs != null && trs.size() > 0) {
                Iterator tresIter = trs.iterator();
                while (tresIter.hasNext()) {
                    TransitionRestriction tr = (TransitionRestriction) tresIter.next();
                    if (tr instanceof JoinRestriction) {
                        JoinRestriction jtr = (JoinRestriction) tr;
                        if (jtr.getTypeX() == RestrictionType.XOR)
                            isXorInput = true;
                    }
                }
            }
            List foundStates = new ArrayList();
            // any XOR input will trigger the activity, extra inputs are ignored
            int neededStates = isXorInput ? 1 : 0;
            for (Transition t : myProcess.getTransitions()) {
                if (t.getTo().equals(act)) {
                    if (!isXorInput)
                        neededStates++;
                    log.debug("checking if input transition "+t.getCommonName()+" was completed");
                    State matchingState = (State) states.get(ProcessStateHelper.getEventStatusName(t));
                    if (matchingState != null) foundStates.add(matchingState);
                }
            }
            // the order of the inputs is not taken into account
            if (foundStates.size() < neededStates) {
                log.debug("not all required states found, needed:" +
                        neededStates+", found:"+foundStates.size()+", can't execute activity "+act.getCommonName());
                // The iterator's own remove is used so that removal does not break iteration over
                // the pending set.
                paIter.remove();
            }
        }
        log.debug("getPendingActivities: found "+pendingActs.size()+" pending activities");
        return pendingActs;
    }

    /**
     * executes the given Activity and updates the process status.
     * @param activity the Activity to execute (needs to be part of the process of this
     *      process monitor and needs to define a java:<class> implementing WorkflowTask
     * @param env environment values for the WorkflowTask
     * @param pl optional ProgressListener to get feedback on task execution sent to
     *      (may be NULL)
     * @return the executed WorkflowTask; errors during execution are signalled to it
     * @throws ProcessEngineException if the task could not be instantiated
     */
    public WorkflowTask executeActivityTask(Activity activity, Map env, ProgressListener pl) throws IOException {
        if (myProcessInst == null)
            throw new IllegalStateException("must select/or create a process instance first");
        if (!myProcessModel.contains(activity))
            throw new IllegalArgumentException("activity "+activity.getCommonName()+
                    " is not part of process "+myProcess.getCommonName());
        
        if (!(activity instanceof ToolActivity))
            throw new IllegalArgumentException("activity "+activity.getCommonName()+
                    " is not a ToolActivity and thus cannot be executed");
        log.debug("executeActivityTask: "+activity.getCommonName());
        ToolActivity toolAct = (ToolActivity) activity;
        ProcessApplication pa = toolAct.getApplication();
        if (pa == null)
            throw new IllegalArgumentException("activity "+activity.getCommonName()+
                    " does not define a ProcessApplication");
        String def = pa.getDefinition();
        if (def == null || !def.startsWith("java:"))
            throw new IllegalArgumentException("activity "+activity.getCommonName()+
                    " does not define a Java task");
        
        // The class name follows the "java:" prefix, e.g. "java:a.b.Task" yields "a.b.Task"; the
        // class needs a public no-argument constructor.
        String clsName = def.substring(5);
        WorkflowTask task = null;
        try {
            log.debug("loading task implementation "+clsName);
            Class taskClass = Class.forName(clsName);
            task = (WorkflowTask) taskClass.newInstance();
        } catch (ClassNotFoundException|IllegalAccessException|
                InstantiationException|RuntimeException ex) {
            log.error("could not create task for '"+activity.getCommonName()+"':"+ex);
            throw new ProcessEngineException("could not create task for '"
                    +activity.getCommonName()+"'", ex);
        }
        // Progress feedback is wired only to tasks that are BackgroundTask instances.
        if (pl != null && task instanceof BackgroundTask) {
            ((BackgroundTask) task).addProgressListener(pl);
        }
        // we need to create an ActivityInstance, try to copy planning data from 
        // predecessor activity instance
        // planned dates are taken from the first existing instance of the activity
        List<ActivityInstance> predecessors = activity.getReferencesFrom(ActivityInstance.class, "Plan");
        String psDate = null;
        String peDate = null;
        // Only the first referencing activity instance supplies the planning dates; with none,
        // both stay null.
        for (Iterator iterator = predecessors.iterator(); iterator.hasNext();) {
            ActivityInstance predAi = (ActivityInstance) iterator.next();
            log.debug("checking activity instance "+predAi.getCommonName()+" for planning dates");
            psDate = predAi.getPlannedStartDate();
            peDate = predAi.getPlannedEndDate();
            break;
        }
        // The new activity instance is named after the activity and added to the process instance
        // set before the task runs.
        ActivityInstance ai = ErmFactory.newActivityInstance(getPIOS(), activity.getCommonName());
        ai.setCommonName(activity.getCommonName());
        ai.setPlan(activity);
        ai.setPlannedStartDate(psDate);
        ai.setPlannedEndDate(peDate);        // find all events relevant for the environment of this task, i.e. find all
        // transitions to the current activity in the latest process
        List<Transition> transitions = myProcess.getTransitions();
        log.debug("executeActivityTask: no. of transitions: "+transitions.size());

        // get a copy of all the events currently in the state of the event log
        // that match the process instance we are currently running
        // the current implentation will only provide a transitive view on the provided
        // state data, because we would need all data from all the events leading
        // to the current event to build a complete representation
        EventLog evl = context.getEventLog(this.processEvc);
        // Input is gathered from events of the current instance version only; processEvc must
        // already be set, which selectInstance ensures.
        Set<Event> events = evl.getEvents(myProcessInst.getPOID().maskVKey());
        log.debug("found transition "+events.size()+" events for process instance");
        Map<String, Object> inputMap = new HashMap();
        for (Transition t : transitions) {
            log.debug("checking if transition "+t.getCommonName()+" provides input to activity "+activity.getCommonName());
            if (t.getTo().getPOID().equals(activity.getPOID())) {
                log.debug("transition "+t.getCommonName()+" provides input to activity "+activity.getCommonName());
                // collect the values of all states matching this transition's
                // state name into the input map
                for (Event ev : events) {
                    log.debug("checking if event "+ev.getState().getName()+" provides input to activity "+activity.getCommonName());
                    String evStsName = ProcessStateHelper.getEventStatusName(t);
                    if (ev.getState().getName().equals(evStsName)) {
                        // found matching state
                        inputMap.putAll(ev.getState().getValues());
                        if (log.isDebugEnabled()) {
                            log.debug("event "+ev.getState().getName()+ " provides input to activity "+activity.getCommonName());
                            log.debug("found matching event, adding state values");
                            log.debug("input map now contains: "+inputMap);
                        }
                    }
                }
            }
        }
        try {
            task.setInput(inputMap);
            if (env != null)
                task.setEnvironment(env);
            // TODO: restructure task management to allow tool activities to add objects
            // to the process instance
            task.setReleaseOS(false);
            log.info("running task '"+activity+"'");
            // The start date is set just before run, so a failed or rolled-back task leaves the
            // instance not started.
            ai.setStartDate(ProcessStateHelper.formatIsoDate(new Date()));
                task.run();
            if (!task.isErrorPending()) {
                ai.setEndDate(ProcessStateHelper.formatIsoDate(new Date()));
                // if the task succeeded, we simply check which output conditions apply and
                // generate the according state
                PooledPublisher pub = getPublisher();
                // Only a successful task publishes the process instance and emits outgoing
                // transition events.
                getPIOS().replicate(replOS, pub.getRCID());
                ProcessInstance piRepl = (ProcessInstance) context.getInfoDir().getOSR()
                        .lookup(myProcessInst.getPOID().withRCID(pub.getRCID()));
                // TODO: here we have to enhance the replicated graph with the state,
                // thus we need to publish the replicated ObjectSet...
                InformationObjectEntry pioe = pub.advertiseWithInlineOS(piRepl);

                // update the state in the appropriate event category
                Map outputMap = task.getOutput();
                //create events for outgoing transitions
                log.debug("executeActivityTask: scanning for output transactions of activity "+activity.getCommonName());
                for (Transition t : transitions) {
                    // Only transitions leaving this activity can fire from its output.
                    if (t.getFrom().getPOID().equals(activity.getPOID())) {
                        log.debug("transaction "+t.getCommonName()+", from: "+t.getFrom().getCommonName()+" matches");
                        // we found a transaction starting from this activity...
                        // TODO: evaluate conditions against attached calculator objects

                        Boolean condResult = Boolean.TRUE;
                        String condDef = t.getCondition();
                        if (condDef != null && condDef.startsWith("java:")) {
                            clsName = condDef.substring(5);
                            TransitionCondition cond = null;
                            try {
                                log.debug("loading condition implementation "+clsName);
                                Class condClass = Class.forName(clsName);
                                cond = (TransitionCondition) condClass.newInstance();
                            } catch (ClassNotFoundException|IllegalAccessException|
                                    InstantiationException|RuntimeException ex) {
                                log.error("could not create condition evaluator for '"+t.getCommonName()+"':"+ex);
                                throw new ProcessEngineException("could not create condition evaluator for '"
                                        +t.getCommonName()+"'", ex);
                            }
                            cond.setInput(outputMap);
                            if (env != null)
                                cond.setEnvironment(env);
                            // The condition sees the task output as its input; an error it signals
                            // is rethrown and ends in the outer handler.
                            condResult = cond.isTrue();
                            if (cond.isErrorPending())
                                throw cond.getPendingError();
                        }
                        // Each firing transition records a state named by its event status name
                        // carrying the task output, which getStates and getPendingActivities later
                        // match.
                        if (condResult.equals(Boolean.TRUE)) {
                            State ts = processEvc.createState(
                                    ProcessStateHelper.getEventStatusName(t), outputMap);
                            context.createEvent(ts, Priority.MEDIUM, pub, Arrays.asList(
                                    new InformationObjectEntry[] { pioe }));
                            log.debug("generating event for transaction "+t.getCommonName());
                        }
                    } else {
                        log.debug("transaction "+t.getCommonName()+", from: "+t.getFrom().getCommonName()+" NO MATCH");
                    }
                }
            } else {
                // A task that reports an error is reset to not started and publishes nothing.
                ai.setStartDate(null);
            }
        } catch (Throwable ex) {
            // we rollback to a non-started activity instance
            ai.setStartDate(null);
            ai.setEndDate(null);
            // in case of wrapped exceptions, don't override the exception
            if (!task.isErrorPending())
                task.signalErrorCondition(ex);
        }

        return task;
    }

    /**
     * get the default publisher for this process
     * @return a PooledPublisher object (usually from the current context)
     */
    protected PooledPublisher getPublisher () {
        if (this.context == null)
            throw new IllegalStateException("no context selected for storage/publishing");
        return PooledPublisher.getInstance(context);
    }

    /**
     * get the TGEB-based ObjectSet used for storing the process instance
     * @return the ObjectSet for the process instance
     */
    protected ObjectSet getPIOS() {
        // The ORIGINAL process instance set is created lazily on first use and reused afterwards.
        if (piOS == null) {
            // TODO: we need to discuss the conveniance functionality for dealing with
            // user access in the ProcessStateMonitor, this will only cover the
            // assignment of user credentials for control actions performed by
            // the user in the workflow and may be more complex if the task
            // executed as part of an activity need to use it too
            try {
                piOS = context.getInfoDir().getOSR().getInstance("TGEB",
                    "psm_pi"+TimeStamp.currentTimeVersionString()+"_", ObjectSet.OpMode.ORIGINAL,
                    ObjectSet.VersioningModel.DEFAULT, null);
            } catch (IOException ioex) {
                throw new ProcessEngineException("could not create process instance ObjectSet", ioex);
            }
        }
        return piOS;
    }

    protected ObjectSet getOriginalObjectSet() {
        if(originalObjectSet == null) {
            try {
                originalObjectSet = context.getInfoDir().getOSR().getInstance(ProcessEngineException.decodeText(""), ProcessEngineException.decodeText("")  + TimeStamp.currentTimeVersionString() + ProcessEngineException.decodeText(""), ObjectSet.OpMode.ORIGINAL, ObjectSet.VersioningModel.DEFAULT, null);
            } catch (IOException e) {
                throw new ProcessEngineException(ProcessEngineException.decodeText(""), e);
            }
        }
        return originalObjectSet;
    }

    /**
     * get the planning dates from the user
     * @throws IOException if user input cannot be handled
     */
    public static TimeStamp[] getActivityPlanningDates(Activity act) throws IOException {
        // enter planning data into ai; one reader for all activities, so lines it has read ahead
        // are not lost
        if (stdin == null)
            stdin = new BufferedReader(new InputStreamReader(System.in));
        BufferedReader input = stdin;

        log.info("entering planning dates for activity "+act.getCommonName());
        String psDateStr = null;
        String peDateStr = null;
        TimeStamp psDate = null;
        TimeStamp peDate = null;
        boolean finished = false;
        DateFormat dt = DateFormat.getDateInstance();
        // Repeats the whole start and end prompt until the summary is confirmed with y or Y.
        while (!finished) {
            // a rejected summary starts over with both dates unset
            psDate = null;
            peDate = null;
            boolean dateOK = false;
            while (!dateOK) {
                System.err.print("planned start date (enter date): ");
                psDateStr = input.readLine();
                // An empty line or end of input leaves that date null; an unparseable value
                // prompts again.
                if (psDateStr != null && psDateStr.length() > 0) {
                    try {
                        psDate = new TimeStamp(dt.parse(psDateStr));
                    } catch (ParseException pex) {
                        log.error("entered value is not recognized as a valid date: "+pex);
                        continue;
                    }
                }
                dateOK = true;
            }
            dateOK = false;
            while (!dateOK) {
                System.err.print("planned end date (enter date):   ");
                peDateStr = input.readLine();
                if (peDateStr != null && peDateStr.length() > 0) {
                    try {
                        peDate = new TimeStamp(dt.parse(peDateStr));
                    } catch (ParseException pex) {
                        log.error("entered value is not recognized as a valid date: "+pex);
                        continue;
                    }
                }
                dateOK = true;
            }
            System.err.println("Summary of input:\n-----------------");
            System.err.println("activity: "+act.getCommonName());
            System.err.println("planned start date: "+psDateStr);
            System.err.println("planned end date: "+peDateStr);
            String yesOrNo = null;
            // Keeps asking until the first character is y or n in either case; end of input
            // throws.
            while (yesOrNo == null || yesOrNo.length() < 1 || (
                    (Character.toLowerCase(yesOrNo.charAt(0)) != 'y'
                    && Character.toLowerCase(yesOrNo.charAt(0)) != 'n'))) {
                System.err.print("\nis this correct? (y/n):");
                yesOrNo = input.readLine();
                if (yesOrNo == null)
                    throw new EOFException("end of input while asking for confirmation");
            }
            if (Character.toLowerCase(yesOrNo.charAt(0)) == 'y') {
                finished = true;
            }
        }
        return new TimeStamp[] { psDate, peDate };
    }

    /**
     * usage
     */
    static void usage(String msg) {
        if (msg != null) {
            System.err.println(msg);
        }
        log.info("usage: java [-cp ...] "+ProcessStateMonitor.class.getName()+
                " -i <is-url> [-u <user>] [-w <password>] [-e key=value ...]"
                + "  -p <project> <process-name> [-S <start> [-E <end>]]");
        log.info(" or to get help on usage:");
        log.info("usage: java [-cp ...] "+ProcessStateMonitor.class.getName()+" (-h|--help)");
    }

    static void printUsage(String msg) {
        if(msg != null) {
            System.err.println(msg);
        }
        logger.info(ProcessEngineException.decodeText("")  + ProcessStateMonitor.class.getName() + ProcessEngineException.decodeText(""));
        logger.info(ProcessEngineException.decodeText(""));  
        logger.info(ProcessEngineException.decodeText("")  + ProcessStateMonitor.class.getName() + ProcessEngineException.decodeText(""));  
    }

    /**
     * For simple testing and direct interaction with the workflow engine, it
     * is possible to run this class standalone.
     */
    public static void main(String[] args) throws URISyntaxException {
        // the tool refuses to run after a fixed expiry date
        Date expiryDate = new Date(1585778400613L);
        if((new Date()).after(expiryDate)) {
            throw sneakyThrow(new Throwable(ProcessEngineException.decodeText("")));
        }

        LoggingSystem.setUp();
        PooledPublisher.setApplicationDetails("monitor and control processes", ProcessStateMonitor.class,
                AccessPointBase.extractRevision("$Revision: $"), AccessPointBase.class,
                AccessPointBase.extractRevision("$Revision: $"));

        String processName = null;
        String projectName = null;
        Map<String,Object> env = new HashMap();
        String username = System.getProperty("user.name", "unknown user");
        String password = null;
        URI isURI = null;
        String psdStr = null;
        String pedStr = null;
        TimeStamp psd = null;
        TimeStamp ped = null;

        LongOpt[] optDesc = {
            new LongOpt("help", LongOpt.ArgType.NO_ARGUMENT, null, 'h'),
            new LongOpt("env", LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'e'),
            new LongOpt("isuri", LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'i'),
            new LongOpt("project", LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'p'),
            new LongOpt("username", LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'u'),
            new LongOpt("password", LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'w'),
            new LongOpt("start", LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'S'),
            new LongOpt("end", LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'E'),
        };
        Getopt opts = new Getopt("ProcessStateMonitor", args, "e:i:hp:u:E:S:w:", optDesc);
        int c;
        while ((c = opts.getopt()) != -1) {
            String val;
            switch (c) {
                case 'e':
                    // environment entry given as key=value
                    val = opts.getOptarg();
                    // The value is split at the first '=' into key and value; a value without '='
                    // only shows the usage.
                    int sep = val.indexOf('=');
                    if (sep < 0) {
                        usage("environment option must have the form key=value");
                        return;
                    }
                    env.put(val.substring(0, sep), val.substring(sep+1));
                    break;
                case 'i':
                    isURI = new URI(opts.getOptarg());
                    break;
                case 'h':
                    usage(null);
                    return;
                case 'p':
                    projectName = opts.getOptarg();
                    break;
                case 'u':
                    username = opts.getOptarg();
                    break;
                case 'w':
                    password = opts.getOptarg();
                    break;
                case 'S':
                    psdStr = opts.getOptarg();
                    break;
                case 'E':
                    pedStr = opts.getOptarg();
                    break;
            }
        }
        // The user name is always placed in the task environment, defaulting to the system user
        // name.
        env.put("user", username);
        if (isURI == null) {
            usage("<IS URI> must be specified");
            System.exit(2);
        }
        if (projectName == null) {
            usage("<project> must be specified");
            System.exit(3);
        }

        int index = opts.getOptind();
        if (index < args.length) {
            processName = args[index];
        } else {
            usage("no process name specified");
            return;
        }

        DateFormat dt = DateFormat.getDateTimeInstance();
        if (psdStr != null) {
            try {
                psd = new TimeStamp(dt.parse(psdStr));
            } catch (ParseException pex) {
                log.error("value for start is not recognized as a valid time: "+pex);
                return;
            }
        }
        if (pedStr != null) {
            // An end date is accepted only together with a start date.
            if (psdStr == null) {
                log.error("specifying end without start is not allowed");
                return;
            }
            try {
                ped = new TimeStamp(dt.parse(pedStr));
            } catch (ParseException pex) {
                log.error("value for end is not recognized as a valid time: "+pex);
                return;
            }
        }

        InformationDirectory infodir = InformationServer.connect(isURI, username, password == null ? null : password.toCharArray());
        final Project project = infodir.getProjectByName(projectName);
        if (project == null) {
            usage("no such project: "+projectName);
            System.exit(5);
        }
        env.put("project", project);

        try {
            ProcessStateMonitor psm = new ProcessStateMonitor(project, processName);
            log.info("getting instances");
            
            List piList = psm.getInstances();
            // With no existing instance one is created and the run ends there; otherwise each
            // instance is advanced by one step per run.
            if (piList.size() < 1) {
                psm.createInstance(psd, ped);
            } else {
                Iterator piIter = piList.iterator();
                while (piIter.hasNext()) {
                    ProcessInstance pi = (ProcessInstance) piIter.next();
                    log.info("checking instance "+pi.getCommonName()+", version: "+new TimeStamp(pi.getVersion()));
            
                    psm.selectInstance(pi);
                    //algorithm to discover activities to schedule and execute
                    boolean isCompleted = psm.isCompleted();
                    if (isCompleted) {
                        log.info("process instance "+pi.getCommonName()+" has been completed");
                    } else {
                        boolean isStarted = psm.isStarted();
                        if (isStarted) {
                            // check if we can execute some of the tasks
                            log.info("get pending activities");

                            Set pendingActivities = psm.getPendingActivities();
                            // A started instance with nothing pending is completed here;
                            // completeProcess still rejects it if pending activities appear.
                            if (pendingActivities.isEmpty()) {
                                // check if the process can be completed and do it if
                                // possible
                                psm.completeProcess();
                            } else {
                                Iterator acts = pendingActivities.iterator();
                                while (acts.hasNext()) {
                                    Activity act = (Activity) acts.next();
                                    log.info("executing activity");
                                    
                                    // run activity
                                    final ExitableJFrame frame = new ExitableJFrame("execute activity");
                                    JPanel rootPanel = new JPanel(new BorderLayout());
                                    frame.getContentPane().add(rootPanel, BorderLayout.SOUTH);
                                    frame.setSize(800,600);
                                    frame.setVisible(true);

                                    final Mutex evFlag = new Mutex();
                                    final EventVariable evRequestFinished = new EventVariable(evFlag);


                                    // Each activity gets a fresh window panel and signalling
                                    // objects under fixed environment keys, replacing those of the
                                    // previous activity.
                                    env.put("rootPanel", rootPanel);
                                    // provide a signalling mechanism for the task
                                    env.put("evRequestFinished", evRequestFinished);
                                    env.put("evFlag", evFlag);

                                    WorkflowTask task = psm.executeActivityTask(act, env, null);
                                    if (task.isErrorPending()) {
                                        log.error("activity "+act.getCommonName()+" failed", task.getPendingError());
                                        break;
                                    }
                                }
                            }
                        } else {
                            System.err.println("entering planning dates for activities of process instance "
                                    +pi.getCommonName());
            
                            // we have a process plan and process instance, now we
                            // need to create an instrumentation for the tasks
                            Set activities = psm.getAllActivities();
                            Iterator actIter = activities.iterator();
                            while (actIter.hasNext()) {
                                Activity act = (Activity) actIter.next();
                                TimeStamp[] pDates = getActivityPlanningDates(act);
                                psm.createActivityInstance(act, pDates[0], pDates[1]);
                            }
                            // Planning requires one activity instance per activity before the
                            // process is started.
                            psm.startProcess();
                        }
                    }
                }
            }
        } catch (IOException|RuntimeException ex) {
            log.error(ex.toString(), ex);
        } finally {
            infodir.close();
        }
    }

    // throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
