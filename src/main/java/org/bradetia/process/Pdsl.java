/*
 * Builds process templates, with their activities, transitions, applications and parameter sets,
 * into an ObjectSet through static calls meant for a BeanShell language loaded from pdsl.bsh. Each
 * thread keeps its own PdslState, created by reset, holding a stack of open processes, the object
 * set, and the replica id and version used to name new objects. defineProcess pushes a process
 * that later define calls attach to, endProcess pops it, and the first process defined after a
 * reset becomes the root. Every public method other than reset needs reset to have run on the
 * calling thread, and the define methods other than defineProcess also need an open process and an
 * attached object set.
 */
package org.bradetia.process;

import bsh.EvalError;
import bsh.Interpreter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.JoinRestriction;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.LoopActivityTemplate;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.ProcessApplication;
import org.bradetia.binding.erm.ProcessLoopType;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.RestrictionType;
import org.bradetia.binding.erm.SplitRestriction;
import org.bradetia.binding.erm.ToolActivityTemplate;
import org.bradetia.binding.erm.Transition;
import org.bradetia.binding.erm.TransitionRestriction;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.process.tasks.WaitForEvent;
import org.bradetia.process.tasks.WaitForFile;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.thread.Task;

public class Pdsl {
    private static final Logger log = Logger.getLogger(Pdsl.class);
    /**
     * Registry whose default object set receives the process definitions when reset is given no
     * ObjectSet.
     */
    private static final ObjectSetRegistry osr = ObjectSetRegistry.getInstance("PDSL");

    /**
     * Loop kinds accepted from scripts; defineLoopActivity maps each one to the ProcessLoopType
     * constant of the same name.
     */
    public enum LoopType {
        WHILE, REPEAT_UNTIL
    }

    // prevent object instantiation
    private Pdsl() {
    }

    /**
     * Per-thread build context. lastDefinedProcesses holds the open, nested processes with the
     * innermost on top, while allDefinedProcesses keeps every process defined since the reset,
     * even after endProcess, so loop bodies can still refer back to them.
     */
    private static class PdslState {
        public final Stack<ProcessTemplate> lastDefinedProcesses = new Stack<>();
        public final List<ProcessTemplate> allDefinedProcesses = new ArrayList<>();
        /**
         * First process defined after reset; endProcess never clears it, so getRootProcess keeps
         * returning it.
         */
        private ProcessTemplate rootProcess = null;
        public ObjectSet os = null;
        /**
         * Replica id. When it is non-null, every factory call uses the overload taking rcid and
         * version, otherwise the plain overload.
         */
        public String rcid = null;
        /**
         * Set only when reset receives an explicit ObjectSet. It is only passed on together with a
         * non-null rcid, and rcid is only non-null on that same path, so its null value on the
         * default path is never used.
         */
        public String version = null;
        /**
         * Each state gets a fresh interpreter, so definitions evaluated after an earlier reset do
         * not carry over.
         */
        private final Interpreter bsh = new Interpreter();

        /**
         * Loading the language in the constructor means no state exists without its script
         * evaluated; a load failure aborts reset before the new state is installed, leaving the
         * thread with its old, already cleared state.
         */
        PdslState() {
            init();
        }

        public final void init() {
            // The resource is resolved relative to this class's package on the class path; a
            // missing resource becomes an IllegalStateException instead of a null reader.
            final InputStream pdslStream = Pdsl.class.getResourceAsStream("pdsl.bsh");
            if (pdslStream == null) {
                throw new IllegalStateException("could not find PDSL language definition");
            }
            // Decodes the script with the platform default charset.
            InputStreamReader pdsl = new InputStreamReader(pdslStream);
            try {
                // Script error output goes to the process's standard error stream.
                bsh.setErr(System.err);
                bsh.eval(pdsl);
            } catch (EvalError ex) {
                log.error("script error loading PDSL package" + ex);
                throw new IllegalStateException("script error loading PDSL package", ex);
            } finally {
                // Closing in finally releases the stream on success and on failure; if close fails
                // after an EvalError, its IllegalStateException replaces the one thrown from the
                // catch block.
                try {
                    pdsl.close();
                } catch (IOException ex) {
                    throw new IllegalStateException("script error loading PDSL package", ex);
                }
            }
        }

        /**
         * Calls remove on the attached object set and forgets it. An object set taken earlier by
         * detachObjectSet is already null here and is left alone.
         */
        public final void clear() {
            if (os != null) {
                os.remove();
                os = null;
            }
        }
    }

    /**
     * One PdslState per thread. Until reset runs on a thread, every lookup through requireNonNull
     * fails with a NullPointerException whose message says Pdsl is not initialized.
     */
    private static final ThreadLocal<PdslState> stateByThread = new ThreadLocal<>();

    /**
     * Returns the calling thread's interpreter with the language script already evaluated; each
     * reset replaces it with a new one.
     */
    public static Interpreter getInterpreter() {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        return state.bsh;
    }

    /**
     * Starts over on the registry's default object set, with no rcid.
     */
    public static void reset() {
        reset(null, null);
    }

    /**
     * Uses newOS without an rcid, so a REPLICA object set is rejected here.
     */
    public static void reset(ObjectSet newOS) {
        reset(newOS, null);
    }

    /**
     * Replaces the thread's state: the old state's object set is removed first, then a new state
     * loads the script and receives its object set. Three cases are allowed: an explicit object
     * set with an optional rcid (required for REPLICA), or no object set and no rcid for the
     * default set; no object set with an rcid is rejected. The checks run after the new state is
     * installed, so a rejected call still leaves a state with no object set.
     */
    public static void reset(ObjectSet newOS, String rcid) {
        PdslState oldState = stateByThread.get();
        if (oldState != null) {
            log.debug("clearing old PDSL state");
            oldState.clear();
        }
        log.debug("creating new PDSL state");
        PdslState state = new PdslState();
        stateByThread.set(state);
        if (newOS != null) {
            if (newOS.getOpMode() == ObjectSet.REPLICA && rcid == null) {
                throw new IllegalArgumentException("need to specify rcid for REPLICA ObjectSet");
            }
            log.debug("using ObjectSet " + newOS + " for process storage, RCID " + rcid);
            state.os = newOS;
            state.rcid = rcid;
            // A fresh time-based version string tags every object this state creates through the
            // rcid overloads.
            state.version = TimeStamp.currentTimeVersionString();
        } else if (rcid == null) {
            log.debug("using default ObjectSet for process storage");
            state.os = osr.getDefaultObjectSet();
        } else {
            throw new IllegalArgumentException("cannot use rcid if no ObjectSet is specified");
        }
    }

    /**
     * Takes the object set out of the state and returns it, so a later reset's clear does not
     * remove it. Afterwards every define call fails with "no object set defined" until the next
     * reset.
     */
    static ObjectSet detachObjectSet() {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        ObjectSet currentOS = state.os;
        state.os = null;
        log.debug("detaching ObjectSet " + currentOS + " from PDSL interpreter");
        return currentOS;
    }

    /**
     * New objects are named under the innermost open process. With no open process it falls back
     * to the root's name, so a process defined after the root has been ended is named under the
     * root; before any process exists it returns null.
     */
    private static String getParentName() {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        if (CollectionsHelper.isNotEmpty(state.lastDefinedProcesses)) {
            return state.lastDefinedProcesses.peek().getPOID().getName();
        } else {
            return state.rootProcess == null ? null : state.rootProcess.getPOID().getName();
        }
    }

    /**
     * Creates a tool activity named under the innermost open process, commits it, and appends it
     * to that process's activity list.
     */
    public static ToolActivityTemplate defineToolActivity(String name, ProcessApplication pApp) {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        if (state.rootProcess == null || CollectionsHelper.isNullOrEmpty(state.lastDefinedProcesses)) {
            throw new IllegalStateException("no process defined");
        }
        ObjectSet os = state.os;
        if (state.os == null) {
            throw new IllegalStateException("no object set defined");
        }
        String rcid = state.rcid;
        String version = state.version;
        log.debug("defineToolActivity(" + name + ", " + pApp + ")");
        // Objects are created through the rcid-and-version overload when the state has an rcid,
        // and through the plain overload otherwise; the same choice recurs in every factory call
        // in this class.
        final ToolActivityTemplate toolAct = rcid == null ? ErmFactory.newToolActivityTemplate(os, POID.buildStructuredName(getParentName(), name)) : ErmFactory.newToolActivityTemplate(os, rcid, POID.buildStructuredName(getParentName(), name), version);
        toolAct.setCommonName(name);
        toolAct.setApplication(pApp);
        // The activity list is copied, extended and set back instead of being changed in place.
        // Only the new activity is committed; the process receives the updated list through
        // setActivities.
        List<ActivityTemplate> acts = new ArrayList<>(state.lastDefinedProcesses.peek().getActivities());
        acts.add(toolAct);
        toolAct.commit();
        state.lastDefinedProcesses.peek().setActivities(acts);
        return toolAct;
    }

    /**
     * Same as the two-argument form, and also attaches a join and/or a split restriction of the
     * given types. When both are null no restriction list is set, leaving the template's
     * restrictions untouched.
     */
    public static ToolActivityTemplate defineToolActivity(String name, ProcessApplication pApp, RestrictionType join, RestrictionType split) {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        if (state.rootProcess == null || CollectionsHelper.isNullOrEmpty(state.lastDefinedProcesses)) {
            throw new IllegalStateException("no process defined");
        }
        ObjectSet os = state.os;
        if (state.os == null) {
            throw new IllegalStateException("no object set defined");
        }
        String rcid = state.rcid;
        String version = state.version;
        log.debug("defineToolActivity(" + name + ", " + pApp + ", " + join + ", " + split + ")");
        final ToolActivityTemplate toolAct = rcid == null ? ErmFactory.newToolActivityTemplate(os, POID.buildStructuredName(getParentName(), name)) : ErmFactory.newToolActivityTemplate(os, rcid, POID.buildStructuredName(getParentName(), name), version);
        toolAct.setCommonName(name);
        toolAct.setApplication(pApp);
        if (join != null || split != null) {
            List<TransitionRestriction> transitionRestrictions = new ArrayList<>();
            if (join != null) {
                // Both restrictions get the same structured name as the activity itself, built
                // from the parent name and the activity name.
                final JoinRestriction joinRestr = rcid == null ? ErmFactory.newJoinRestriction(os, POID.buildStructuredName(getParentName(), name)) : ErmFactory.newJoinRestriction(os, rcid, POID.buildStructuredName(getParentName(), name), version);
                joinRestr.setTypeX(join);
                transitionRestrictions.add(joinRestr);
            }
            if (split != null) {
                final SplitRestriction splitRestr = rcid == null ? ErmFactory.newSplitRestriction(os, POID.buildStructuredName(getParentName(), name)) : ErmFactory.newSplitRestriction(os, rcid, POID.buildStructuredName(getParentName(), name), version);
                splitRestr.setTypeX(split);
                transitionRestrictions.add(splitRestr);
            }
            toolAct.setTransitionRestrictions(transitionRestrictions);
        }
        List<ActivityTemplate> acts = new ArrayList<>(state.lastDefinedProcesses.peek().getActivities());
        acts.add(toolAct);
        toolAct.commit();
        state.lastDefinedProcesses.peek().setActivities(acts);
        return toolAct;
    }

    /**
     * The activity runs the WaitForEvent task through an application defined under the open
     * process. The task reads its settings from the environment, so the event type and timeout
     * become the entries "eventCategory" and "timeout" of the open process's "env" set.
     */
    public static ToolActivityTemplate defineWaitForEvent(String name, String evtypeName, long timeout, long interval) {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        if (state.rootProcess == null || CollectionsHelper.isNullOrEmpty(state.lastDefinedProcesses)) {
            throw new IllegalStateException("no process defined");
        }
        ObjectSet os = state.os;
        if (state.os == null) {
            throw new IllegalStateException("no object set defined");
        }
        String rcid = state.rcid;
        String version = state.version;
        log.debug("defineWaitForEvent(" + name + ", " + evtypeName + ", " + timeout + ", " + interval + ")");
        final ToolActivityTemplate toolAct = rcid == null ? ErmFactory.newToolActivityTemplate(os, POID.buildStructuredName(getParentName(), name)) : ErmFactory.newToolActivityTemplate(os, rcid, POID.buildStructuredName(getParentName(), name), version);
        toolAct.setCommonName(name);
        // Each call creates another WaitForEvent application under the open process.
        toolAct.setApplication(defineJavaApplication(WaitForEvent.class));
        // WaitForEvent waits for a signal and has no poll interval.
        setEnvironmentValue("eventCategory", evtypeName);
        setEnvironmentValue("timeout", Long.toString(timeout));
        // As in defineToolActivity, only the new activity is committed before the copied list is
        // set on the open process.
        List<ActivityTemplate> acts = new ArrayList<>(state.lastDefinedProcesses.peek().getActivities());
        acts.add(toolAct);
        toolAct.commit();
        state.lastDefinedProcesses.peek().setActivities(acts);
        return toolAct;

    }

    /**
     * The activity runs the WaitForFile task through an application defined under the open
     * process. The task reads its settings from the environment, so the file name, timeout and
     * interval become the entries "filename", "timeout" and "interval" of the open process's
     * "env" set.
     */
    public static ToolActivityTemplate defineWaitForFile(String name, String filename, long timeout, long interval) {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        if (state.rootProcess == null || CollectionsHelper.isNullOrEmpty(state.lastDefinedProcesses)) {
            throw new IllegalStateException("no process defined");
        }
        ObjectSet os = state.os;
        if (state.os == null) {
            throw new IllegalStateException("no object set defined");
        }
        String rcid = state.rcid;
        String version = state.version;
        log.debug("defineWaitForFile(" + name + ", " + filename + ", " + timeout + ", " + interval + ")");
        final ToolActivityTemplate toolAct = rcid == null ? ErmFactory.newToolActivityTemplate(os, POID.buildStructuredName(getParentName(), name)) : ErmFactory.newToolActivityTemplate(os, rcid, POID.buildStructuredName(getParentName(), name), version);
        toolAct.setCommonName(name);
        // Unlike defineWaitForEvent, the poll interval is stored too, under "interval".
        toolAct.setApplication(defineJavaApplication(WaitForFile.class));
        setEnvironmentValue("filename", filename);
        setEnvironmentValue("timeout", Long.toString(timeout));
        setEnvironmentValue("interval", Long.toString(interval));
        List<ActivityTemplate> acts = new ArrayList<>(state.lastDefinedProcesses.peek().getActivities());
        acts.add(toolAct);
        toolAct.commit();
        state.lastDefinedProcesses.peek().setActivities(acts);
        return toolAct;
    }

    /**
     * Opens a new process: it is pushed as the innermost open process and recorded in
     * allDefinedProcesses, and the first one since reset becomes the root. Only an object set is
     * required, so this is the call that starts a definition; each call is meant to be matched by
     * endProcess so that later definitions return to the enclosing process.
     */
    public static ProcessTemplate defineProcess(String name) {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        ObjectSet os = state.os;
        if (state.os == null) {
            throw new IllegalStateException("no object set defined");
        }
        String rcid = state.rcid;
        String version = state.version;
        log.debug("defineProcess(" + name + ")");
        String processTemplateName = name;
        // A nested process's common name is prefixed with the enclosing process's path name, so
        // loop bodies must refer to it by that combined name.
        if (CollectionsHelper.isNotEmpty(state.lastDefinedProcesses)) {
            String path = state.lastDefinedProcesses.peek().getPathName();
            processTemplateName = POID.buildStructuredName(path, name);
        }
        // The object name additionally puts getParentName() in front of that common name; for the
        // very first process the parent name is null.
        final ProcessTemplate p = rcid == null ? ErmFactory.newProcessTemplate(os, POID.buildStructuredName(getParentName(), processTemplateName)) : ErmFactory.newProcessTemplate(os, rcid, POID.buildStructuredName(getParentName(), processTemplateName), version);
        p.setCommonName(processTemplateName);
        // Empty activity and transition lists let the define methods copy and extend them without
        // null checks.
        p.setActivities(new ArrayList<>());
        p.setTransitions(new ArrayList<>());
        state.lastDefinedProcesses.push(p);
        state.allDefinedProcesses.add(p);
        if (state.rootProcess == null) {
            state.rootProcess = p;
        }
        return p;
    }

    /**
     * Adds a boolean entry to the open process's env set, with the default stored as the text
     * "true" or "false", and returns the name unchanged.
     */
    public static String defineOption(String name, boolean defaultValue) {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        if (state.rootProcess == null || CollectionsHelper.isNullOrEmpty(state.lastDefinedProcesses)) {
            throw new IllegalStateException("no process defined");
        }
        ObjectSet os = state.os;
        if (state.os == null) {
            throw new IllegalStateException("no object set defined");
        }
        String rcid = state.rcid;
        String version = state.version;
        log.debug("defineOption(" + name + ", " + defaultValue + ")");
        ParameterSet envSet = getParameters();
        // The key value is named after the env set's object name, a dot, and the option name.
        final KeyValue newOption = rcid == null ? ErmFactory.newKeyValue(os, envSet.getPOID().getName() + "." + name) : ErmFactory.newKeyValue(os, rcid, envSet.getPOID().getName() + "." + name, version);
        newOption.setKey(name);
        newOption.setValue("" + defaultValue);
        newOption.setTypeX(ValueType.T_BOOLEAN);
        List<KeyValue> parameters = new ArrayList<>(envSet.getParameters());
        // Duplicates are found by key before the list is set, so a rejected name leaves the env
        // set's list unchanged, although the new KeyValue has already been created through the
        // factory at that point.
        for (KeyValue kv : envSet.getParameters()) {
            if (kv.getKey().equals(name)) {
                throw new IllegalArgumentException("duplicate definition of environment option " + name);
            }
        }
        parameters.add(newOption);
        envSet.setParameters(parameters);

        return name;
    }

    /**
     * Returns the open process's env set, creating it on first use as "env" under the process's
     * object name and giving it an empty list, so callers can copy getParameters() without a null
     * check. The set is attached to the process but not committed here.
     */
    private static ParameterSet getParameters() {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        if (state.rootProcess == null || CollectionsHelper.isNullOrEmpty(state.lastDefinedProcesses)) {
            throw new IllegalStateException("no process defined");
        }
        ObjectSet os = state.os;
        if (state.os == null) {
            throw new IllegalStateException("no object set defined");
        }
        String rcid = state.rcid;
        String version = state.version;
        ProcessTemplate processTemplate = state.lastDefinedProcesses.peek();
        ParameterSet envSet = processTemplate.getParameters();
        if (envSet == null) {
            envSet = rcid == null ? ErmFactory.newParameterSet(os, POID.buildStructuredName(processTemplate.getPOID().getName(), "env")) : ErmFactory.newParameterSet(os, rcid, POID.buildStructuredName(processTemplate.getPOID().getName(), "env"), version);
            processTemplate.setParameters(envSet);
        }
        List<KeyValue> parameters = envSet.getParameters();
        if (parameters == null) {
            parameters = new ArrayList<>();
            envSet.setParameters(parameters);
        }
        return envSet;
    }

    /**
     * Sets a string entry of the open process's "env" set. The waiting tasks read fixed keys, so
     * a later value for the same key replaces the earlier one.
     */
    private static void setEnvironmentValue(String key, String value) {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        ParameterSet envSet = getParameters();
        // An existing entry is updated in place, keeping its value type.
        for (KeyValue kv : envSet.getParameters()) {
            if (kv.getKey().equals(key)) {
                kv.setValue(value);
                return;
            }
        }
        // New entries are string-typed and named like options: the env set's name, a dot, then the
        // key.
        final KeyValue newValue = state.rcid == null ? ErmFactory.newKeyValue(state.os, envSet.getPOID().getName() + "." + key) : ErmFactory.newKeyValue(state.os, state.rcid, envSet.getPOID().getName() + "." + key, state.version);
        newValue.setKey(key);
        newValue.setValue(value);
        newValue.setTypeX(ValueType.T_STRING);
        List<KeyValue> parameters = new ArrayList<>(envSet.getParameters());
        parameters.add(newValue);
        envSet.setParameters(parameters);
    }

    /**
     * Adds a string input parameter to the open process. The default is stored through toString,
     * or as null when it is absent, and a repeated name is rejected with the input list unchanged.
     */
    public static String defineParameter(String name, Object defaultValue) {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        if (state.rootProcess == null || CollectionsHelper.isNullOrEmpty(state.lastDefinedProcesses)) {
            throw new IllegalStateException("no process defined");
        }
        ObjectSet os = state.os;
        if (state.os == null) {
            throw new IllegalStateException("no object set defined");
        }
        String rcid = state.rcid;
        String version = state.version;
        log.debug("defineParameter(" + name + ", " + defaultValue + ")");
        ParameterSet inputSet = getInputs();
        final KeyValue newInputParameter = rcid == null ? ErmFactory.newKeyValue(os, inputSet.getPOID().getName() + "." + name) : ErmFactory.newKeyValue(os, rcid, inputSet.getPOID().getName() + "." + name, version);
        newInputParameter.setKey(name);
        newInputParameter.setValue(defaultValue == null ? null : defaultValue.toString());
        newInputParameter.setTypeX(ValueType.T_STRING);
        List<KeyValue> inputParameters = new ArrayList<>(inputSet.getParameters());
        for (KeyValue kv : inputSet.getParameters()) {
            if (kv.getKey().equals(name)) {
                throw new IllegalArgumentException("duplicate definition of input parameter " + name);
            }
        }
        inputParameters.add(newInputParameter);
        inputSet.setParameters(inputParameters);

        return name;
    }

    /**
     * Same lazy creation as getParameters, for the set named "input" under the open process.
     */
    private static ParameterSet getInputs() {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        if (state.rootProcess == null || CollectionsHelper.isNullOrEmpty(state.lastDefinedProcesses)) {
            throw new IllegalStateException("no process defined");
        }
        ObjectSet os = state.os;
        if (state.os == null) {
            throw new IllegalStateException("no object set defined");
        }
        String rcid = state.rcid;
        String version = state.version;
        ProcessTemplate processTemplate = state.lastDefinedProcesses.peek();
        ParameterSet inputSet = processTemplate.getInputs();
        if (inputSet == null) {
            inputSet = rcid == null ? ErmFactory.newParameterSet(os, POID.buildStructuredName(processTemplate.getPOID().getName(), "input")) : ErmFactory.newParameterSet(os, rcid, POID.buildStructuredName(processTemplate.getPOID().getName(), "input"), version);
            processTemplate.setInputs(inputSet);
        }
        List<KeyValue> parameters = inputSet.getParameters();
        if (parameters == null) {
            parameters = new ArrayList<>();
            inputSet.setParameters(parameters);
        }
        return inputSet;
    }

    /**
     * Adds an output entry that has only a key and the string type, with no value; a repeated name
     * is rejected.
     */
    public static String defineResult(String name) {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        if (state.rootProcess == null || CollectionsHelper.isNullOrEmpty(state.lastDefinedProcesses)) {
            throw new IllegalStateException("no process defined");
        }
        ObjectSet os = state.os;
        if (state.os == null) {
            throw new IllegalStateException("no object set defined");
        }
        String rcid = state.rcid;
        String version = state.version;
        log.debug("defineResult(" + name + ")");
        ParameterSet outputSet = getOutputs();
        final KeyValue newOutputParameter = rcid == null ? ErmFactory.newKeyValue(os, outputSet.getPOID().getName() + "." + name) : ErmFactory.newKeyValue(os, rcid, outputSet.getPOID().getName() + "." + name, version);
        newOutputParameter.setKey(name);
        newOutputParameter.setTypeX(ValueType.T_STRING);
        List<KeyValue> outputParameters = new ArrayList<>(outputSet.getParameters());
        for (KeyValue kv : outputSet.getParameters()) {
            if (kv.getKey().equals(name)) {
                throw new IllegalArgumentException("duplicate definition of output parameter " + name);
            }
        }
        outputParameters.add(newOutputParameter);
        outputSet.setParameters(outputParameters);

        return name;
    }

    /**
     * Same lazy creation as getParameters, for the set named "output" under the open process.
     */
    private static ParameterSet getOutputs() {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        if (state.rootProcess == null || CollectionsHelper.isNullOrEmpty(state.lastDefinedProcesses)) {
            throw new IllegalStateException("no process defined");
        }
        ObjectSet os = state.os;
        if (state.os == null) {
            throw new IllegalStateException("no object set defined");
        }
        String rcid = state.rcid;
        String version = state.version;
        ProcessTemplate processTemplate = state.lastDefinedProcesses.peek();
        ParameterSet outputSet = processTemplate.getOutputs();
        if (outputSet == null) {
            outputSet = rcid == null ? ErmFactory.newParameterSet(os, POID.buildStructuredName(processTemplate.getPOID().getName(), "output")) : ErmFactory.newParameterSet(os, rcid, POID.buildStructuredName(processTemplate.getPOID().getName(), "output"), version);
            processTemplate.setOutputs(outputSet);
        }
        List<KeyValue> parameters = outputSet.getParameters();
        if (parameters == null) {
            parameters = new ArrayList<>();
            outputSet.setParameters(parameters);
        }
        return outputSet;
    }

    /**
     * Links two activities, found by common name, inside the open process, optionally guarded by a
     * TransitionCondition class.
     */
    public static Transition defineTransition(String name, String from, String to, final Class condition, final Object arg) {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        if (state.rootProcess == null || CollectionsHelper.isNullOrEmpty(state.lastDefinedProcesses)) {
            throw new IllegalStateException("no process defined");
        }
        ObjectSet os = state.os;
        if (state.os == null) {
            throw new IllegalStateException("no object set defined");
        }
        String rcid = state.rcid;
        String version = state.version;
        log.debug("defineTransition(" + name + ", " + from + ", " + to + ", " + condition + ", " + arg + ")");
        // A condition class must implement TransitionCondition; it is only stored as text, never
        // instantiated here.
        if (condition != null) {
            if (!TransitionCondition.class.isAssignableFrom(condition)) {
                throw new IllegalArgumentException("condition type is does not implement TransitionCondition");
            }
        }
        final Transition t = rcid == null ? ErmFactory.newTransition(os, POID.buildStructuredName(getParentName(), name)) : ErmFactory.newTransition(os, rcid, POID.buildStructuredName(getParentName(), name), version);
        t.setCommonName(name);
        if (condition != null) {
            // The condition text is "java:" plus the class name, then a comma and arg when arg is
            // given; for example class a.B with arg 5 gives "java:a.B,5".
            t.setCondition("java:" + condition.getName() + (arg == null ? "" : ("," + arg)));
        }
        // Activities are looked up across the whole object set, not only the open process, so
        // names from other processes also match, and a later match overwrites an earlier one.
        List<ActivityTemplate> acts = os.getExtent(ActivityTemplate.class);
        log.debug(acts.size() + " activities found in ObjectSet " + os.getRCID());
        ActivityTemplate fromAct = null;
        ActivityTemplate toAct = null;
        // Because of the else-if, a name equal to both from and to only sets fromAct, so a
        // transition from an activity to itself ends in "no such activity".
        for (ActivityTemplate act : acts) {
            if (act.getCommonName().equals(from)) {
                fromAct = act;
            } else if (act.getCommonName().equals(to)) {
                toAct = act;
            }
        }

        if (fromAct == null) {
            throw new IllegalArgumentException("no such activity: " + from);
        }

        if (toAct == null) {
            throw new IllegalArgumentException("no such activity: " + to);
        }

        t.setFrom(fromAct);
        t.setTo(toAct);

        // The transition is committed before it is added to the copied list that replaces the
        // process's transitions.
        List<Transition> transitions = new ArrayList<>(state.lastDefinedProcesses.peek().getTransitions());

        t.commit();

        transitions.add(t);

        state.lastDefinedProcesses.peek().setTransitions(transitions);

        return t;
    }

    /**
     * Unconditional transition between two activities.
     */
    public static Transition defineTransition(String name, String from, String to) {
        return defineTransition(name, from, to, null, null);
    }

    /**
     * Creates and commits an application with a free-form definition named under the open process.
     * It is only returned, for example to pass to defineToolActivity, and is not attached to
     * anything here.
     */
    public static ProcessApplication defineApplication(String commonName, String definition) {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        if (state.rootProcess == null || CollectionsHelper.isNullOrEmpty(state.lastDefinedProcesses)) {
            throw new IllegalStateException("no process defined");
        }
        ObjectSet os = state.os;
        if (state.os == null) {
            throw new IllegalStateException("no object set defined");
        }
        String rcid = state.rcid;
        String version = state.version;
        log.debug("defineApplication(" + commonName + ", " + definition + ")");
        final ProcessApplication app = rcid == null ? ErmFactory.newProcessApplication(os, POID.buildStructuredName(getParentName(), commonName)) : ErmFactory.newProcessApplication(os, rcid, POID.buildStructuredName(getParentName(), commonName), version);
        app.setCommonName(commonName);
        app.setDefinition(definition);
        app.commit();
        return app;
    }

    /**
     * Same as defineApplication with the definition "java:" plus the class name. The Task check
     * comes before the state lookup, so a wrong class fails even when Pdsl is not initialized.
     */
    public static ProcessApplication defineJavaApplication(String commonName, Class taskClass) {
        if (!Task.class.isAssignableFrom(taskClass)) {
            throw new IllegalArgumentException("task class is not an implementation of a workflow task");
        }
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        if (state.rootProcess == null || CollectionsHelper.isNullOrEmpty(state.lastDefinedProcesses)) {
            throw new IllegalStateException("no process defined");
        }
        ObjectSet os = state.os;
        if (state.os == null) {
            throw new IllegalStateException("no object set defined");
        }
        String rcid = state.rcid;
        String version = state.version;
        log.debug("defineJavaApplication(" + commonName + ", " + taskClass + ")");
        final ProcessApplication app = rcid == null ? ErmFactory.newProcessApplication(os, POID.buildStructuredName(getParentName(), commonName)) : ErmFactory.newProcessApplication(os, rcid, POID.buildStructuredName(getParentName(), commonName), version);
        app.setCommonName(commonName);
        app.setDefinition("java:" + taskClass.getName());
        app.commit();
        return app;
    }

    /**
     * Derives the common name from the class name and requires WorkflowTask. The wait definitions
     * call it, so each wait activity gets its own application.
     */
    public static ProcessApplication defineJavaApplication(Class taskClass) {
        if (!WorkflowTask.class.isAssignableFrom(taskClass)) {
            throw new IllegalArgumentException("task class is not an implementation of a workflow task");
        }
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        if (state.rootProcess == null || CollectionsHelper.isNullOrEmpty(state.lastDefinedProcesses)) {
            throw new IllegalStateException("no process defined");
        }
        ObjectSet os = state.os;
        if (state.os == null) {
            throw new IllegalStateException("no object set defined");
        }
        String rcid = state.rcid;
        String version = state.version;
        // Strips the package and its dot, so org.bradetia.process.tasks.WaitForFile becomes
        // "WaitForFile". A nested class keeps its "Outer$Inner" form.
        String commonName = taskClass.getName().substring(taskClass.getPackage().getName().length() + 1);
        log.debug("defineJavaApplication(" + commonName + ", " + taskClass + ")");
        final ProcessApplication app = rcid == null ? ErmFactory.newProcessApplication(os, POID.buildStructuredName(getParentName(), commonName)) : ErmFactory.newProcessApplication(os, rcid, POID.buildStructuredName(getParentName(), commonName), version);
        app.setCommonName(commonName);
        app.setDefinition("java:" + taskClass.getName());
        app.commit();
        return app;
    }

    /**
     * Returns null before any defineProcess since the last reset; the root stays set after
     * endProcess.
     */
    public static ProcessTemplate getRootProcess() {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        return state.rootProcess;
    }

    /**
     * Loop whose condition takes no argument.
     */
    public static LoopActivityTemplate defineLoopActivity(String name, String body, LoopType type, final Class condition) {
        return defineLoopActivity(name, body, type, condition, null);
    }

    /**
     * Adds a loop activity to the open process, whose body is an earlier process found by common
     * name and whose condition text is built like a transition's. type and condition must not be
     * null: a switch on a null enum throws NullPointerException, and the condition's class name is
     * read unconditionally.
     */
    public static LoopActivityTemplate defineLoopActivity(String name, String body, LoopType type, final Class condition, final Object arg) {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        if (state.rootProcess == null || CollectionsHelper.isNullOrEmpty(state.lastDefinedProcesses)) {
            throw new IllegalStateException("no process defined");
        }
        ObjectSet os = state.os;
        if (state.os == null) {
            throw new IllegalStateException("no object set defined");
        }
        String rcid = state.rcid;
        String version = state.version;
        String activityTemplateName = body;

        // "---" in the body name stands for an em dash
        if (body.contains("---")) {
            // For example "outer---inner" is searched as "outer—inner".
            activityTemplateName = body.replaceAll("---", Character.toString('\u2014'));
        }

        log.debug("defineLoopActivity(" + name + ", " + body + ", " + type + ", " + condition + ", " + arg + ")");
        final LoopActivityTemplate loopAct = rcid == null ? ErmFactory.newLoopActivityTemplate(os, POID.buildStructuredName(getParentName(), name)) : ErmFactory.newLoopActivityTemplate(os, rcid, POID.buildStructuredName(getParentName(), name), version);
        loopAct.setCommonName(name);
        switch (type) {
            case WHILE:
                loopAct.setKind(ProcessLoopType.WHILE);
                break;
            case REPEAT_UNTIL:
                loopAct.setKind(ProcessLoopType.REPEAT_UNTIL);
                break;
            // Unreachable for the two LoopType constants; the kind would stay unset.
            default:
                break;
        }
        loopAct.setCondition("java:" + condition.getName() + (arg == null ? "" : ("," + arg)));
        // Only processes are searched, in definition order, and the first match wins; without a
        // match the body is left unset and no error is raised.
        for (ActivityTemplate activityTemplate : state.allDefinedProcesses) {
            if (activityTemplate.getCommonName().equals(activityTemplateName)) {
                loopAct.setBody(activityTemplate);
                break;
            }
        }
        List<ActivityTemplate> acts = new ArrayList<>(state.lastDefinedProcesses.peek().getActivities());
        acts.add(loopAct);
        loopAct.commit();
        state.lastDefinedProcesses.peek().setActivities(acts);
        return loopAct;
    }

    /**
     * Closes the innermost open process so later definitions go to its parent; popping with no
     * open process throws EmptyStackException. The process stays in allDefinedProcesses, and stays
     * the root if it was the root.
     */
    public static void endProcess() {
        PdslState state = Objects.requireNonNull(stateByThread.get(), "Pdsl is not initialized");
        state.lastDefinedProcesses.pop();
    }

}
