package org.bradetia.process;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.ActivityInstance;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.ProcessApplication;
import org.bradetia.binding.erm.ToolActivity;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.util.system.RuntimeContext;
import org.bradetia.util.thread.Mutex;
import org.bradetia.util.thread.ThreadPool;
import org.bradetia.wrapper.erm.toolbox.ParameterSetToolBox;
import org.jgrapht.graph.DefaultEdge;

/**
 * Thread pool that instantiates Java workflow tasks for activity nodes, feeds them their input,
 * and reports their completion to the owning engine.
 */
public class TaskRunner extends ThreadPool
{
	private static final Logger log = Logger.getLogger(TaskRunner.class);

	private Map<String, ?> env;
	private final Map<WorkflowTask, ActivityTaskNode> taskTable;
	private TaskExitMonitor exitMonitor;
	private ProcessEngine owner;

	private RuntimeContext runtimeCtx;
	
	public TaskRunner(String name, int nTasks, ProcessEngine owner, Map<String, ?> env, RuntimeContext runtimeCtx)
	{
		super((name == null) ? "Task" : name, nTasks, false);
		if(owner == null)
			throw new ParameterNullException("owner");
		this.owner = owner;
		this.env = env;
		this.runtimeCtx = runtimeCtx;
		// Created here but started only by the first runTask call.
		this.exitMonitor = new TaskExitMonitor(getName());
		this.taskTable = new HashMap<WorkflowTask, ActivityTaskNode>();
	}

	/**
	 * Class TaskExitMonitor is a Thread that establishes a link between a task 
	 * that has exited and its containing ActivityInstance. Whenever a task has finished
	 * its Java code execution, the Task Exit Monitor will get a signal from 
	 * ThreadPool.getDone() about the task to be kicked off. It will then remove the
	 * task from its task table and transfer the ActivityInstance which contains the
	 * task into the engine's Finished Queue where the Engine thread will find the 
	 * activity node and mark it as finished.
	 * @see ActivityTaskNode
	 */
	protected class TaskExitMonitor extends Thread
	{
		private final Logger log = Logger.getLogger(TaskExitMonitor.class);

		TaskExitMonitor(String name)
		{
			super();
			setName(name + " TE");
			setDaemon(true);
		}

		@Override
		@SuppressWarnings("SleepWhileHoldingLock")
		public void run()
		{
			Iterator<Runnable> iter;
			try
			{
				// Runs until interrupted, which is the only way out of the loop.
				while (true) {
                    iter = null;
                    try {
                        evFlag.acquire();
                        // Waits while the done list is empty; getDone(true) then takes the
                        // finished entries while the flag is still held.
                        while (getDone(false).size() < 1) {
                            evRequestFinished.waitForSignal();
                        }
                        iter = getDone(true).iterator();
                    } finally {
                        evFlag.release();
                    }

                    while (iter != null && iter.hasNext()) {
                        Runnable doneTaskRunnable = iter.next();
                        if (!(doneTaskRunnable instanceof WorkflowTask)) {
                            throw new IllegalStateException("task runnable is not a WorkflowTask");
                        }
                        WorkflowTask task = (WorkflowTask) doneTaskRunnable;
                        ActivityTaskNode aNode;
                        synchronized (taskTable) {
                            aNode = taskTable.remove(task);
                        }
                        // Finished runnables that runTask never registered are ignored.
                        if (aNode == null) {
                            // task was not registered through runTask()
                            continue;
                        }
                        if (aNode.getTask() != task) {
                            throw new IllegalStateException("task table entry does not match assigned task in activity node '" + aNode + "'");
                        }
                        synchronized (owner.getFinishedQueue()) {
                            owner.getFinishedQueue().add(aNode);
                            // The progress count is one more than the tasks already executed, out
                            // of the total number of activities in the model.
                            owner.setProcessingState("Start next activity", owner.getNumberOfExecutedTasks() + 1, owner.getProcessModel().getAllActivities().size());
                            owner.getFinishedQueue().notifyAll();
                        }
                        iter.remove();
                    }
                }
			}
			catch (InterruptedException irex)
			{
				// interrupted by shutdown()
				log.info("task exit monitor interrupted, finishing engine run");
			}
		}
	}

	/**
	 * Starts the execution of an ActivityTaskNode. In this
	 * call, the associated ActivityInstance is interrogated about
	 * its ProcessApplication definition - it must point to a Java task -
	 * and an instance of the WorkflowTask object is created through
	 * dynamic class loading. The task object is then given its input
	 * parameters and a reference to the environment map in which the
	 * task is to run. Finally, the task is submitted for execution in 
	 * the ThreadPool (extended superclass). The call establishes a
	 * closure with the TaskExitMonitor that ensures that
	 * the ProcessEngine is properly notified when the task has actually
	 * finished its run.
	 * @param actNode an ActivityTaskNode to be started
	 * @param loadSynch mutex handed to the created task
	 * @see ActivityTaskNode
	 * @see WorkflowTask
	 * @see ProcessEngine
	 * @see ThreadPool
	 * @see TaskExitMonitor
	 */
	public void runTask(ActivityTaskNode actNode, Mutex loadSynch)
	{
		ActivityInstance activityInstance = actNode.getActivityInstance();
		Activity act = (Activity)activityInstance.getPlan();
		if (!(act instanceof ToolActivity))
		{
			throw new IllegalArgumentException("activity " + act.getCommonName() + " is not a ToolActivity");
		}
		ToolActivity toolAct = (ToolActivity) act;
		ProcessApplication pa = toolAct.getApplication();
		if (pa == null)
		{
			throw new IllegalArgumentException("activity " + act.getCommonName() + " does not define a ProcessApplication");
		}
		String def = pa.getDefinition();
		// Only definitions of the form "java:<class name>" are accepted; for example "java:a.B"
		// loads the class a.B.
		if (def != null && def.startsWith("java:"))
		{
			String clsName = def.substring(5);
			WorkflowTask task = null;
			try
			{
				log.debug("loading task implementation " + clsName);
				Class<? extends WorkflowTask> taskClass = (Class<? extends WorkflowTask>)Class.forName(clsName);

				Constructor<? extends WorkflowTask>[] constructors = (Constructor[]) taskClass.getConstructors();
				for (Constructor<? extends WorkflowTask> constructor : constructors)
				{
					// The first public constructor that takes no arguments or only a boolean
					// varargs is used; the varargs form gets an empty array.
					if (constructor.getParameterCount() == 0)
					{
						task = constructor.newInstance();
					}
					else if (constructor.getParameterCount() == 1 && constructor.isVarArgs())
					{
						task = constructor.newInstance(new boolean[0]);
					}
					if (task != null)
					{
						task.setLoadSynch(loadSynch);
						break;
					}
				}
				if (task == null)
				{
					throw new NoSuchMethodException("no default constructor found for task of type " + clsName);
				}
			}
			catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | RuntimeException | InvocationTargetException ex)
			{
				log.error("could not create task for '" + actNode + "':" + ex);
				throw new ProcessEngineException("could not create task for '" + actNode + "'", ex);
			}
			
			// register ActivityTaskNode with TaskExitMonitor
			synchronized (this.taskTable)
			{
				actNode.setTask(task);
				this.taskTable.put(task, actNode);
			}
			//  start the exit monitor thread if necessary
			if (!exitMonitor.isAlive())
			{
				exitMonitor.start();
			}

			// The engine has decided that the activity of interest is
			// queued for execution, and its data flow is ready.
			//
			// Determine all input flows into this node, then access the
			// producer activity for each of these, and retrieve the
			// resultant value from there.
			Set<DefaultEdge> incomingEdges = owner.getDirectedGraph().incomingEdgesOf(actNode);
			List<ActivityTaskNode> predecessorActNodes = new ArrayList<>(); 
			for(DefaultEdge e : incomingEdges)
			{
				predecessorActNodes.add(owner.getDirectedGraph().getEdgeSource(e));
			}

			// Now I know what predecessor activity nodes I have, so I can access
			// the predataflow for each one and then also for the current Activity.
			// Each execute step should yield for now a map, since the task is not allowed
			// to modify its input, then these maps can be accumulated effectively
			// to deliver the input to the present task
			Map<String, Object> inputMap = new HashMap<>();
			for(ActivityTaskNode inActNode : predecessorActNodes)
			{
				WorkflowTask inTask = (WorkflowTask)inActNode.getTask();
				if(inTask == null)
					throw new ProcessEngineException("predecessor activity '" + inActNode + "' has no assigned task");
				Map<String, Object> dataflow = inTask.getOutput();
				inputMap.putAll(dataflow);
			}

			// add process input
			ParameterSet inputPSet = owner.getProcess().getInputs();
			if (inputPSet != null)
			{
				ParameterSetToolBox pSetTB = ToolBox.getInstance(ParameterSetToolBox.class);
				inputMap.putAll(pSetTB.getParameterMap(inputPSet, null));
			}
			
			// add activity instance input (PRE-DATAFLOW!)
			inputPSet = activityInstance.getInputs();
			if (inputPSet != null)
			{
				ParameterSetToolBox pSetTB = ToolBox.getInstance(ParameterSetToolBox.class);
				inputMap.putAll(pSetTB.getParameterMap(inputPSet, null));
			}

			// now the preDataFlow exists for the present activity
			try
			{
				// set the retrieved or created input map into the task object
				task.setInput(inputMap);
				// and also assign the environment map to it
				if (env != null){ task.setEnvironment(env); }
				
				// runtime context
				task.setRuntimeCtx(runtimeCtx);
			}
			catch(Throwable ex)
			{
				if(task.isErrorPending()) 
				{
					// error pending already, most likely set
					// in the setInput() implementation of the
					// receiving task,
					// so simply pass the task over to the engine
					// for handling
				} else
				{
					// if it is totally out of the blue, then
					// pass it over here
					task.signalErrorCondition(ex);
				}
				synchronized (this.taskTable)
				{
					actNode = taskTable.remove(task);
				}
				synchronized(owner.getFinishedQueue())
				{
					owner.getFinishedQueue().add(actNode);
					owner.getFinishedQueue().notifyAll();
				}
				return;
			}

			try
			{
				// finally, execute the task
				log.info("adding task '" + actNode + "' to the task queue.");
				addRequest(task);
			}
			catch (InterruptedException irex)
			{
				throw new ProcessEngineException("queuing of activity " + act.getCommonName() + " was interrupted");
			}
		}
		else
		{
			throw new IllegalArgumentException("activity " + act.getCommonName() + " does not define a Java task");
		}
	}

	/**
	 * Cancels the ThreadPool and calls TaskExitMonitor.interrupt() to
	 * make sure that the TaskExitMonitor does not continue to exist
	 * after the parent ProcessEngine is shut down.
	 */
	@Override
	public void shutdown()
	{
		// The exit monitor is interrupted after the pool shuts down.
		super.shutdown();
		if (this.exitMonitor != null && this.exitMonitor.isAlive())
		{
			exitMonitor.interrupt();
			exitMonitor = null;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			this.shutdown();
		}
		finally
		{
			super.finalize();
		}
	}	
}
