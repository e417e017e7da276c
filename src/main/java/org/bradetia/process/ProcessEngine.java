package org.bradetia.process;

import bsh.EvalError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.ActivityInstance;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Transition;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.schema.Context;
import org.bradetia.framework.events.ErrorEvent;
import org.bradetia.framework.events.FinishedEvent;
import org.bradetia.framework.events.FrameworkEvent;
import org.bradetia.framework.events.PauseEvent;
import org.bradetia.framework.events.ProgressEvent;
import org.bradetia.framework.events.RequestEvent;
import org.bradetia.framework.events.StartEvent;
import org.bradetia.framework.events.StopEvent;
import org.bradetia.framework.logic.FrameworkEventListener;
import org.bradetia.framework.logic.FrameworkTask;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.getopt.Getopt;
import org.bradetia.util.getopt.LongOpt;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.system.RuntimeContext;
import org.bradetia.util.thread.Mutex;
import org.bradetia.util.thread.Task;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

/**
 * <p>{@code ProcessEngine} represents an execution environment for {@code Process}
 *  definitions that are represented by a {@link ProcessModel}.</p>
 *  
 * @see ProcessModel
 */
public class ProcessEngine {
	private static final Logger log = Logger.getLogger(ProcessEngine.class);
	private final String name;
	private ObjectSetRegistry osr;
	private final ObjectManager objectManager;
	private TaskRunner taskRunner;
	private CandidateEvaluator candidateEvaluator;
	private final Set<ActivityTaskNode> completedActNodes;
	private final Set<ActivityTaskNode> failedActNodes;
	private final Set<ActivityTaskNode> runQueue;
	private final Set<ActivityTaskNode> finishedQueue;
	private final List<FrameworkEventListener> frameworkListenerList;
	private boolean allFinalizersCompleted = false;
	private boolean errorOccurred = false;

	private Map<POID, ActivityTaskNode> vertexMap;

	private Map<POID, DefaultEdge> edgeMap;

	private DefaultDirectedGraph<ActivityTaskNode, DefaultEdge> directedGraph;

	private int nThreads = 0;
	private final ProcessModel processModel;
	private ProcessInstance processInstance;
	private final AtomicBoolean shallBePaused = new AtomicBoolean(false);
	private final AtomicBoolean shallBeStopped = new AtomicBoolean(false);
	private FrameworkTask<Enum,Void> processTask;
	private String processingState;
	private int numberOfTasks = 0;
	private int numberOfExecutedTasks;

	/**
	 * Standard constructor to be used when {@code ProcessEngine} will work in a local environment.
	 * @param name the name of the engine.
	 *  If this parameter does not have a value, use class {@link TimeStamp} to create
	 *  a unique name.
	 * @param osr the object registry associated with the engine.
	 */
	public ProcessEngine(String name, ObjectSetRegistry osr) {
		this.osr = osr;
		this.objectManager = null;
		if (StringHelper.isNullOrEmpty(name)) {
			this.name = TimeStamp.currentTimeVersionString();
		}
		else {
			this.name = name;
		}
		this.processModel = new ProcessModel(osr);
		this.runQueue = new HashSet<>();
		this.finishedQueue = new HashSet<>();
		this.completedActNodes = new HashSet<>();
		this.failedActNodes = new HashSet<>();
		this.frameworkListenerList = new ArrayList<>();
	}
	
	/**
	 * Standard constructor to be used when {@code ProcessEngine} will work in a distributed
	 * environment.
	 * @param name the name of the engine.  If not specified, the name is built from
	 *  the common name of the object manager's context and the publisher's RCID.
	 * @param om the {@link ObjectManager} that is used for persistence.
	 * @throws NullPointerException if {@code om} is null.
	 */
	public ProcessEngine(String name, ObjectManager om) {
		this.objectManager = Objects.requireNonNull(om,
			"valid ObjectManager required");
		if (StringHelper.isNullOrEmpty(name)) {
			Context context = om.getContext();
			String commonName = context.getCommonName();
			PooledPublisher pp = PooledPublisher.getInstance(context);
			this.name = commonName + '-' + pp.getRCID();
		}
		else {
			this.name = name;
		}
		this.processModel = new ProcessModel(om);
		this.runQueue = new HashSet<>();
		this.finishedQueue = new HashSet<>();
		this.completedActNodes = new HashSet<>();
		this.failedActNodes = new HashSet<>();
		this.frameworkListenerList = new ArrayList<>();
	}
	
	public String getName() {
		return name;
	}
	
	public ObjectManager getObjectManager() {
		return objectManager;
	}
	
	public org.bradetia.binding.erm.Process getProcess() {
		return processModel.getProcess();
	}
	
	/**
	 * Returns the ProcessInstance for this process.
	 * 
	 * @return ProcessInstance the current process instance
	 */
	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	/**
	 * Retrieves the {@code Task} object that was created for this process.
	 * @return <code>FrameworkTask<Enum,Void></code>
	 */
	public FrameworkTask<Enum,Void> getProcessTask() {
		return processTask;
	}

	/**
	 * Loads the given process definition into the engine's process model.
	 * 
	 * @param processToLoad the {@code Process} to load.
	 * @throws ParameterNullException if {@code processToLoad} is null.
	 * @throws IllegalStateException if no starting activity can be identified.
	 */
	public void loadProcess(org.bradetia.binding.erm.Process processToLoad) {
		if (processToLoad == null) {
			throw new ParameterNullException("processToLoad");
		}
		
		this.processModel.setProcess(processToLoad);
		
		// let's do a preliminary check
		if (this.processModel.getStarters().isEmpty()) {
			throw new IllegalStateException("could not identify at least one starting activity");
		}
		
		if (this.processModel.getFinalizers().isEmpty()) {
			log.warn("could not find any finalizing activities, process will only exit on error");
		}

		// The process is committed after the checks, so a rejected process is never committed.
		if (!processToLoad.isCommitted()) {
			processToLoad.commit();
		}
	}

	/**
	 * Creates a new {@code ProcessInstance} for the engine, then goes to kick off
	 * {@code Activity} instances for the process' {@link Task} graph.
	 * 
	 * @param processToInstantiate the {@code Process} that shall be represented by
	 *  a new {@code ProcessInstance} written to the engine's object registry.  This
	 *  parameter is crucial for defining a process model on our engine.
	 * @see #activateInstance(ProcessInstance)
	 */
	public void createInstance(org.bradetia.binding.erm.Process processToInstantiate) {
		loadProcess(processToInstantiate);
		ProcessInstance newProcessInstance =
			processModel.createProcessInstance(null, null, null, null, null, null);
		activateInstance(newProcessInstance);
	}

	/**
	 * Associates the Engine with the specified process instance and creates a
	 *  directed graph.
	 * 
	 * @param processInstance the process instance to be run by this engine.
	 * @throws ParameterNullException if {@code processInstance} parameter is null.
	 * @throws ProcessEngineException if an exception occurs when initializing the
	 *  directed graph.
	 */
	public void activateInstance(ProcessInstance processInstance) {
		if (processInstance == null) {
			throw new ParameterNullException("processInstance");
		}
		
		// The first activation loads the instance's plan. Later activations must use an instance
		// of the same Process POID.
		if (this.getProcess() == null) {
			loadProcess((org.bradetia.binding.erm.Process)processInstance.getPlan());
		}
		else if (!this.getProcess().getPOID().equals(processInstance.getPlan().getPOID())) {
			throw new IllegalStateException("cannot activate ProcessInstance " + processInstance.getPOID() +
				": previously loaded Process " + this.getProcess().getPOID() + " is not compatible with its Plan");
		}
		this.processInstance = processInstance;
		
	    // Listeners registered before activation are copied onto the new task. Listeners added
	    // afterwards reach only fireFrameworkEventTemp.
	    processTask = new ProcessEngineExecutorTaskImpl(this);
		for (FrameworkEventListener eventListener : this.frameworkListenerList) {
			processTask.addFrameworkEventListener(eventListener);
		}

		// let's build our graph
		directedGraph = new DefaultDirectedGraph<>(DefaultEdge.class);
		vertexMap = new HashMap<>();
		edgeMap = new HashMap<>();
		// set up our vertex objects
		Set<Activity> starters = this.processModel.getStarters();
		for (Activity act : processModel.getAllActivities()) {
			// now create new ActivityInstance and add to graph
			ActivityInstance activityInstance =
				this.processModel.createActivityInstance(null, null, act, null, null);
			// Only starter activities receive the process instance's inputs.
			if (starters.contains(act) && this.processInstance.getInputs() != null) {
				activityInstance.setInputs(this.processInstance.getInputs());
			}
			ActivityTaskNode actNode = new ActivityTaskNode<>(activityInstance);
			try {
				if (actNode == null)
					throw new NullPointerException("vertex node for activity is null");
				directedGraph.addVertex(actNode);
			}
			catch (RuntimeException ex) {
				throw new ProcessEngineException("could not build task graph", ex);
			}
			this.vertexMap.put(act.getPOID(), actNode);
		}
		for (Transition t : processModel.getTransitions()) {
			ActivityTaskNode fromVertex = this.vertexMap.get(t.getFrom().getPOID());
			ActivityTaskNode toVertex = this.vertexMap.get(t.getTo().getPOID());
			// A transition whose ends are not both activities of this model is logged and left out
			// of the graph.
			if (fromVertex != null && toVertex != null) {
				DefaultEdge e = directedGraph.addEdge(fromVertex, toVertex);
				this.edgeMap.put(t.getPOID(), e);
			}
			else {
				log.error("transition " + t.getCommonName() + " has zero or one activity");
			}
		}
		// heuristics to determine no. of worker threads required
		int singleFanOut = 1, singleFanIn = 1;
		int totalFanIn = 0, totalFanOut = 0;
		for (ActivityTaskNode aNode : this.vertexMap.values()) {
			Set<DefaultEdge> inEdges = directedGraph.incomingEdgesOf(aNode);
			Set<DefaultEdge> outEdges = directedGraph.outgoingEdgesOf(aNode);
			if (inEdges != null) {
				int fi = inEdges.size();
				if (fi > singleFanIn)
					singleFanIn = fi;
				totalFanIn += fi;
			}
			if (outEdges != null) {
				int fo = outEdges.size();
				if (fo > singleFanOut)
					singleFanOut = fo;
				totalFanOut += fo;
			}
		}
		log.debug("single max fan-in:  " + singleFanIn + ", total fan-in:  " + totalFanIn);
		log.debug("single max fan-out: " + singleFanOut + ", total fan-out: " + totalFanOut);
		Set<Activity> allActivities = this.processModel.getAllActivities();
		// Guards the division below; with no activities the divisor would be zero.
		if (allActivities.isEmpty())
			throw new ProcessEngineException("zero activities defined");
		// Worker-thread heuristic: one plus the total edge count divided by half of (max fan-in
		// plus max fan-out) times the activity count. Example: 4 activities in a chain A->B->C->D
		// give total fan-in 3, total fan-out 3, both maxima 1, so 1 + 6/((2*4)/2) = 1 + 6/4 = 2
		// threads. The divisor is zero only if the activity count is zero, which the check above
		// rules out.
		nThreads = 1 + ((totalFanIn + totalFanOut)/
			((singleFanIn + singleFanOut) * allActivities.size()/2));
		if (nThreads < 1)
			nThreads = 1;
		log.info("no. of activities: " + allActivities.size() + ", engine will provide " +
			nThreads + " thread" + (nThreads != 1 ? "s." : "."));
		
		// Flags are cleared so a paused or stopped engine can be activated again.
		this.shallBePaused.set(false);
		this.shallBeStopped.set(false);
	}

	public void pauseInstance() {
		this.shallBePaused.set(true);
	}

	public void stop() {
		this.shallBeStopped.set(true);
	}

	public void deleteInstance() {
		if (this.processInstance != null) {
			// Without an ObjectManager the instance's object set is removed from the local
			// registry; otherwise it is evicted through the manager.
			if (getObjectManager() == null) {
				this.processInstance.getObjectSet().remove();
			}
			else {
				getObjectManager().evict(this.processInstance);
			}
			this.processInstance = null;
		}
		if (taskRunner != null) {
			taskRunner.shutdown();
			taskRunner = null;
		}
		if (completedActNodes != null) {
			completedActNodes.clear();
		}
		if (failedActNodes != null) {
			failedActNodes.clear();
		}
		if (this.directedGraph != null) {
			directedGraph = null;
		}
	}

	Set<ActivityTaskNode> getFinishedQueue() {
		return this.finishedQueue;
	}
	
	Set<ActivityTaskNode> getCompletedActNodes() {
		return completedActNodes;
	}

	DefaultDirectedGraph<ActivityTaskNode, DefaultEdge> getDirectedGraph() {
		return directedGraph;
	}

	/**
	 * Gets the {@code numberOfTasks} field.
	 * @return int
	 */
	public int getNumberOfTasks() {
		return numberOfTasks;
	}

	/**
	 * Gets the {@code numberOfExecutedTasks} field.
	 * @return int
	 */
	public int getNumberOfExecutedTasks() {
		return this.numberOfExecutedTasks;
	}
	
	/**
	 * Gets the {@code ProcessModel} field.
	 * @return ProcessModel
	 */
	public ProcessModel getProcessModel() {
		return processModel;
	}

	/**
	 * Sets a new processing state and the processing counters which will be broadcasted
	 * to the event listeners.
	 *
	 * @param processingState			the new processing state
	 * @param numberOfExecutedTasks		the number of executed tasks
	 * @param numberOfTasks				the number of all tasks
	 */
	public void setProcessingState(String processingState, int numberOfExecutedTasks, int numberOfTasks) {
		this.processingState = processingState;
		this.numberOfExecutedTasks = numberOfExecutedTasks;
		this.numberOfTasks = numberOfTasks;

		// Percent is computed as integer arithmetic, e.g. 3 executed of 8 gives 300/8 = 37. A
		// numberOfTasks of 0 throws ArithmeticException.
		int percentValue = numberOfExecutedTasks * 100;
		percentValue /= numberOfTasks;

		this.fireFrameworkEventTemp(new ProgressEvent(this.processTask, processingState, percentValue));
	}

	protected class CandidateEvaluator extends Thread {
		private final Logger log = Logger.getLogger(CandidateEvaluator.class);
		
		CandidateEvaluator() {
			// The evaluator thread is named after the engine. As a daemon it does not keep the JVM
			// alive.
			setName(name + ' ' + getName());
			setDaemon(true);
		}

		boolean enabled = true;
		
		@Override
		public void run() {
			Set<ActivityTaskNode> tsCandidates = new HashSet<>();
			Set<ActivityTaskNode> intermediates = new HashSet<>();
			while(enabled) {
				// first get all nodes that are finished
				List<ActivityTaskNode> finalists = new ArrayList<>();
				List<ActivityTaskNode> failures = new ArrayList<>();
				// The evaluator blocks here until workers put nodes on finishedQueue, then drains
				// the whole set in one pass. Every drained node goes to exactly one of failures,
				// intermediates or finalists.
				synchronized(finishedQueue) {
					while(true) {
						if (finishedQueue.isEmpty()) {
							try {
								finishedQueue.wait();
							}
							catch(InterruptedException e) { }
							// Shutdown from run() clears enabled and calls notifyAll while holding
							// this same monitor, so the flag is seen as soon as the wait returns.
							if (!enabled)
								return;
						}
						else {
							Iterator<ActivityTaskNode> fIter = finishedQueue.iterator();
							while(fIter.hasNext()) {
								ActivityTaskNode aNode = fIter.next();
								// A node with a pending error is routed to failures and its
								// successors are never made candidates.
								if (aNode.getTask().isErrorPending()) {
									log.debug("adding finished task '" + aNode + "' to failures");
									failures.add(aNode);
								}
								else {
									// check if outgoing edges exist
									Set<DefaultEdge> outTs = directedGraph.outgoingEdgesOf(aNode);
									if (outTs != null && outTs.size() >= 1) {
										// now collect the candidate task vertices
										for (DefaultEdge e : outTs) {
											ActivityTaskNode toNode = directedGraph.getEdgeTarget(e);
											// tsCandidates and intermediates live for the whole
											// loop, so a node with several predecessors stays a
											// candidate across passes until all of them have
											// finished.
											tsCandidates.add(toNode);
										}
										log.debug("adding finished task '" + aNode + "' to intermediates");
										intermediates.add(aNode);
									}
									else {
										// currently finished activity has no outgoing links
										log.debug("adding finished task '" + aNode + "' to finalists");
										finalists.add(aNode);
									}
								}
								fIter.remove();
							}
							break;
						}
					}
				}
				if (failures.size() > 0) {
					// move failed tasks onto failed queue
					synchronized(failedActNodes) {
						failedActNodes.addAll(failures);
						failedActNodes.notifyAll();
					}
					synchronized(runQueue) {
						// activate error detection on main process invocation loop
						errorOccurred = true;
						runQueue.notifyAll();
					}
				}
				// now put finished queue content onto completion queue; without finalizers the
				// process only exits on error
				boolean unfinishedFound = processModel.getFinalizers().isEmpty();
				synchronized(completedActNodes) {
					completedActNodes.addAll(intermediates);
					completedActNodes.addAll(finalists);
					// have all finalizers finished?
					for (Activity finalizer : processModel.getFinalizers()) {
						boolean found = false;
						for (ActivityTaskNode aNode : completedActNodes) {
							Activity activity = (Activity)aNode.getActivity();
							if (activity.getPOID().equals(finalizer.getPOID())) {
								found = true;
								break;
							}
						}
						if (!found) {
							unfinishedFound = true;
						}
					}
				}
				if (!unfinishedFound) {
					// all finalizers are done - we can exit process
					synchronized(runQueue) {
						allFinalizersCompleted = true;
						runQueue.notifyAll();
					}
				}
				// find candidates that are ready to run
				for (Iterator<ActivityTaskNode> candidates = tsCandidates.iterator(); candidates.hasNext(); ) {
					ActivityTaskNode aNode = candidates.next();
					boolean missingInput = false;
					Set<DefaultEdge> inTs = directedGraph.incomingEdgesOf(aNode);
					// A candidate runs only when every incoming edge comes from a node in
					// intermediates. A predecessor that failed or is still running keeps it
					// waiting.
					for (DefaultEdge e : inTs) {
						ActivityTaskNode fromNode = directedGraph.getEdgeSource(e);
						if (!intermediates.contains(fromNode)) {
							missingInput = true;
						}
					}
					if (!missingInput) {
						synchronized(runQueue) {
							// The candidate is removed under the runQueue monitor, so it is handed
							// to the run queue only once.
							candidates.remove();
							runQueue.add(aNode);
				            runQueue.notifyAll();
				        }
					}
					else
						log.debug("activity '" + aNode + "' cannot run yet due to missing input");
				}
			}
		}
	}
	
	/**
	 * @param env a {@code Map<String,?>} of String keys and Object parameter
	 *  values for the {@code TaskRunner} to run activity task binding scripts.
	 */
	public void run(Map<String,?> env) {
		run(env, null);
	}

	/**
	 * <p>Performs an invocation of a {@code Process} object model on this
	 *  {@code ProcessEngine} object.  Properties of a {@code Process} object
	 *  model will be implemented as {@link Activity Activities}.</p>
	 * 
	 * @param env a {@code Map<String,?>} of String keys and Object parameter
	 *  values for the {@code TaskRunner} to run activity task binding scripts.
	 * @param loadSynch an optional {@code Mutex}; may be {@code null}.
	 */
	public void run(Map<String,?> env, Mutex loadSynch) {
		// All queues and flags are reset so the same engine can run again after a previous run.
		runQueue.clear();
		finishedQueue.clear();
		completedActNodes.clear();
		failedActNodes.clear();
		errorOccurred = false;
		allFinalizersCompleted = false;

		log.debug("running ProcessInstance " + processInstance.getCommonName());
		log.debug(processModel.getStarters().size() + " starter activities are defined.");
		// Only starter activities are queued at first; every other node is reached through the
		// CandidateEvaluator once its predecessors finish.
		for (Activity act : processModel.getStarters()) {
			ActivityTaskNode actNode = this.vertexMap.get(act.getPOID());
			// vertexMap is built by activateInstance, so run requires a prior activateInstance
			// with the same process.
			if (actNode == null) {
				throw new IllegalStateException("null activity node found for start node");
			}
			runQueue.add(actNode);
		}

		taskRunner = new TaskRunner(
			"Engine " + name, nThreads, this, env, RuntimeContext.getRuntimeContext());
		candidateEvaluator = new CandidateEvaluator();
		candidateEvaluator.start();

		// now wait here for finalization
		processTask.setLoadSynch(loadSynch);
		processTask.run();
		
		// stop threads
		taskRunner.stopThreads();
		// enabled is cleared under the finishedQueue monitor before notifyAll, so an evaluator
		// waiting on that queue wakes and returns instead of waiting again.
		synchronized(finishedQueue) {
			candidateEvaluator.enabled = false;
			candidateEvaluator = null;
			finishedQueue.notifyAll();
		}
	}

	/**
	 * Visits the completed finalizing activities and collects their
	 *  output values into a {@code java.util.Map}, which it then returns.
	 *  
	 * @return Map<ActivityInstance, Map<String,Object>>
	 */
	public Map<ActivityInstance, Map<String,Object>> getResults() {
		Map<ActivityInstance, Map<String,Object>> resultMap =
			new HashMap<>();

		Set<Activity> finalizers = getProcessModel().getFinalizers();
		
		// Holding the completedActNodes monitor keeps the evaluator from adding nodes while the
		// results are collected.
		synchronized(completedActNodes) {
			for (ActivityTaskNode atn : getCompletedActNodes()) {
				if (finalizers.contains(atn.getActivity())) {
					Task task = atn.getTask();
					Map<String,Object> output = task.getOutput();
					resultMap.put(atn.getActivityInstance(), output);
				}
			}
		}
		return resultMap;
	}

	/**
	 * Determines if our {@code Process} object instance failed during execution.
	 * 
	 * @return boolean
	 */
	public boolean failed() {
		return errorOccurred;
	}
	
	/**
	 * Gets the reason for the failure of our {@code Process} object instance.  It is the
	 *  responsibility of the user to call this method after method {@link #failed} 
	 *  returned <b>true</b>.
	 * @return Map<String,Throwable>
	 */
	public Map<String,Throwable> getReasonForFailure() {
		// Only nodes that still report a pending error contribute, keyed by activity common name;
		// equal names overwrite each other.
		Map<String,Throwable> reasons = new HashMap<>();
		for (ActivityTaskNode aNode : failedActNodes) {
			if (aNode.getTask().isErrorPending()) {
				reasons.put(aNode.getActivity().getCommonName(),
					aNode.getTask().getPendingError());
			}
		}
		return reasons;
	}
	
	/**
	 * Logs a usage message.
	 * 
	 * @param msg the (optional) message to be logged before the usage text
	 */
	public static void usage(String msg) {
		if (msg != null) {
			log.info(msg);
		}
	    log.error("usage: java [-cp ...] ProcessEngine <pdFilename>");
	    log.error(" or to get help on usage:");
	    log.error("usage: java [-cp ...] ProcessEngine (-h|--help)");
	}
	
	/**
	 * Launches our {@code ProcessEngine} class from the command line.
	 * @param args String[], command line parameters specifying filename
	 *  in which Process descriptors can be found.
	 */
	public static void main(String[] args) {
		LoggingSystem.setUp();
		
		Map<String,Object> env = new HashMap<>();
		
	    LongOpt[] optDesc = {
	        new LongOpt("help",  LongOpt.ArgType.NO_ARGUMENT,       null,  'h'),
	        new LongOpt("env", LongOpt.ArgType.OPTIONAL_ARGUMENT, null,  'e')
	    };
	    String pdFilename;
	    int c;
	    Getopt opts = new Getopt("ProcessEngine", args, "he:", optDesc);

	    while ((c = opts.getopt()) != -1) {
	    	switch (c) {
	    	case 'e':
	    		String val = opts.getOptarg();
	    		// The argument has the form key=value; without a value or '=' only the usage is shown.
	    		int sep = val == null ? -1 : val.indexOf('=');
	    		if (sep < 0) {
	    			usage("environment option must have the form key=value");
	    			return;
	    		}
	    		env.put(val.substring(0, sep), val.substring(sep + 1));
	    		break;
	    	case 'h':
	        	usage(null);
	        	return;
	    	}
	    }
	    int index = opts.getOptind();
	    if (index < args.length) {
	    	pdFilename = args[index];
	        try {
	        	ProcessEngine pe = new ProcessEngine("TestEngine",
	        		ObjectSetRegistry.getInstance("ProcessEngine"));
	        	ProcessModel pm = new ProcessModel(ObjectSetRegistry.getCurrentRegistry());
	        	ProcessTemplate p =
	   	            pm.loadProcessTemplate(
	   	           		new File(pdFilename));
				pe.createInstance(pm.createProcess(p.getCommonName()));
				pe.run(env);
	        }
	        catch(IOException ioex) {
	        	log.error("could not load PDSL process definition from " + pdFilename + ": " + ioex);
	        }
	        catch(EvalError evex) {
	        	log.error("script error loading PDSL process definition from " + pdFilename +
	        		": " + evex);
	        }
	   		return;
	    }
	    usage("no process description filename specified");
	}

	/**
	 * Attaches a FrameworkEventListener to the listener list.
	 * @param listener the FrameworkEventListener object.
	 */
	public void addFrameworkListener(FrameworkEventListener listener) {
		frameworkListenerList.add(listener);
	}

	/**
	 * Removes a FrameworkEventListener from the listener list.
	 * @param listener the FrameworkEventListener object.
	 * @return true, if the listener could be removed.
	 */
	public boolean removeFrameworkListener(FrameworkEventListener listener) {
		return frameworkListenerList.remove(listener);
	}

	protected void fireFrameworkEventTemp(FrameworkEvent ev) {
		if (frameworkListenerList != null) {

			Iterator it = frameworkListenerList.iterator();

			while (it.hasNext()) {
				FrameworkEventListener eventListener = (FrameworkEventListener) it.next();

				if (ev instanceof StartEvent) {
					eventListener.taskStarted((StartEvent) ev);
				}
				else if (ev instanceof PauseEvent) {
					eventListener.taskPaused((PauseEvent) ev);
				}
				else if (ev instanceof StopEvent) {
					eventListener.taskStopped((StopEvent) ev);
				}
				else if (ev instanceof FinishedEvent) {
					eventListener.taskFinished((FinishedEvent) ev);
				}
				else if (ev instanceof ErrorEvent) {
					eventListener.errorPending((ErrorEvent) ev);
				}
				else if (ev instanceof RequestEvent) {
					eventListener.interactionRequested((RequestEvent) ev);
				}
				else if (ev instanceof ProgressEvent) {
					eventListener.progressChanged((ProgressEvent) ev);
				}
			}
		}
	}

	private static class ProcessEngineExecutorTaskImpl extends FrameworkTask<Enum,Void> {
		private final ProcessEngine pe;
		
		ProcessEngineExecutorTaskImpl(ProcessEngine pe) {
			super();
			this.pe = pe;
		}
		
		@Override
		protected void execute() throws Throwable {
			// now wait here for finalization
			while (!pe.shallBePaused.get() && !pe.shallBeStopped.get()) {
				synchronized(pe.runQueue) {
					// wait until error or finalization occurs
					while (pe.runQueue.isEmpty() &&
						!pe.allFinalizersCompleted && !pe.failed()) {
						ProcessEngine.log.debug("waiting for run queue, finalization, or error");
						try {
							pe.runQueue.wait();
						}
						catch (InterruptedException irex) {
							ProcessEngine.log.warn("got interrupted while waiting for runQueue");
							pe.errorOccurred = true;
						}
					}
					if (pe.allFinalizersCompleted || pe.failed()) {
						ProcessEngine.log.debug("process exit condition in runQueue: finalization " +
							pe.allFinalizersCompleted + ", errorOccurred " + pe.failed());
						return;
				    }
					// Queued nodes are handed to the task runner and removed while the runQueue
					// monitor is held, so the evaluator cannot add nodes meanwhile.
					for (Iterator<ActivityTaskNode> iter = pe.runQueue.iterator(); iter.hasNext(); ) {
						ActivityTaskNode actTaskNode = iter.next();
						pe.taskRunner.runTask(actTaskNode, loadSynch);
						iter.remove();
					}
				}
			}
		}
		
	}	
}
