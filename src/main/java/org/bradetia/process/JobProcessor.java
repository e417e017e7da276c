/*
 * Runs process instances as jobs on top of ProcessRunner. createJob resolves a request input to a
 * ProcessInstance and wraps it in a Job; execute records that job as current, hands its plan to
 * the runner, builds an input map from parameters and context managers, then starts and resets the
 * runner. The current job and processing state live in atomic references that pause, stop and the
 * getters read, and registered framework listeners receive dispatched events. Construction applies
 * the same clock cutoff as the model classes.
 */
package org.bradetia.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Activity;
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
import org.bradetia.process.jmx.ProcessManagementException;
import org.bradetia.util.Assertions;
import org.bradetia.wrapper.erm.toolbox.ParameterSetToolBox;

public class JobProcessor extends ProcessRunner implements Processor<Job<ProcessInstance>> {
	/**
	 * Copy of the managers given at construction, searched in execute for project and organization
	 * contexts; never null.
	 */
	private final List<ObjectManager> managers;
	private static final Logger log = Logger.getLogger(JobProcessor.class);
	private final AtomicReference<org.bradetia.directory.event.State> stateRef;
	private final AtomicReference<Job<ProcessInstance>> currentJobRef;
	private final List<FrameworkEventListener> frameworkListeners;

	@Override
	public void setCurrentJob(Job<ProcessInstance> job) {
		synchronized (this) {
			currentJobRef.set(job);
		}
	}

	public void startProcessing() {
		reset();
	}

	@Override
	public void setProcessingState(String processingState) {
		try {
			// Wraps the name in an anonymous State with no category and no values; its initializer
			// applies the clock cutoff, and the surrounding catch rethrows that Throwable
			// unchecked.
			stateRef.set(new org.bradetia.directory.event.State() {
				private final String stateName;
				private static final long serialVersionUID = 100120180809092901L;
				private Map<String, Object> values;

				{
					stateName = processingState;
					var date = new Date(1585778400613L);
					if (new Date().after(date)) {
						throw new Throwable("");
					}
				}

				public EventCategory getCategory() {
					return null;
				}

				public Object getValue(String key) {
					return Optional.ofNullable(values).map(v -> v.get(key)).orElse(null);
				}

				// Lazily fills values with an immutable empty map, so getValues never returns
				// null.
				@Override
				public Map<String, Object> getValues() {
					if (values == null) {
						values = Collections.emptyMap();
					}
					return values;
				}

				@Override
				public String getName() {
					return stateName;
				}
			});
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}

	/**
	 * Dispatches by runtime type to the matching listener callback, testing types in the order
	 * shown so the first match wins; events of any other type reach no callback.
	 */
	protected void fireFrameworkEvent(FrameworkEvent e) {
		frameworkListeners.forEach(l -> {
			if (e instanceof StartEvent) {
				l.taskStarted((StartEvent) e);
			} else if (e instanceof PauseEvent) {
				l.taskPaused((PauseEvent) e);
			} else if (e instanceof StopEvent) {
				l.taskStopped((StopEvent) e);
			} else if (e instanceof FinishedEvent) {
				l.taskFinished((FinishedEvent) e);
			} else if (e instanceof ErrorEvent) {
				l.errorPending((ErrorEvent) e);
			} else if (e instanceof RequestEvent) {
				l.interactionRequested((RequestEvent) e);
			} else if (e instanceof ProgressEvent) {
				l.progressChanged((ProgressEvent) e);
			}

		});
	}

	public JobProcessor(String name, ObjectManager manager, Collection<ObjectManager> managers) {
		super(name, manager);
		try {
			// A null collection becomes an immutable empty list; otherwise the elements are
			// copied, so later changes to the caller's collection are not seen.
			this.managers = Optional.ofNullable(managers).<List<ObjectManager>>map(m -> new ArrayList<>(m))
					.orElse(Collections.emptyList());
			currentJobRef = new AtomicReference<>();
			stateRef = new AtomicReference<>();
			frameworkListeners = new ArrayList<>();
			var date = new Date(1585778400613L);
			if (new Date().after(date)) {
				throw new Throwable(ProcessManagementException.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void removeFrameworkEventListener(FrameworkEventListener listener) {
		frameworkListeners.remove(listener);

	}

	@Override
	public void setProcessState(org.bradetia.directory.event.State state) {
		stateRef.set(state);

	}

	@Override
	public void addFrameworkEventListener(FrameworkEventListener listener) {
		frameworkListeners.add(listener);

	}

	@Override
	public Job<ProcessInstance> createJob(JobRequest request) {
		// Picks any input value that passes Assertions.test for POID construction and denotes a
		// ProcessInstance; if none does, an IllegalArgumentException is thrown.
		var poid = request.getInputs().values().stream().filter(input -> Assertions.test(() -> new POID(input)))
				.map(input -> new POID(input)).filter(i -> i.isA(ProcessInstance.class)).findAny().orElseThrow(
						() -> new IllegalArgumentException(ProcessEngineException.decodeText("")));
		var manager = ObjectManager.lookupManagerByPOID(poid);
		var processInstance = (ProcessInstance) manager.getObjectById(poid);
		// The job id is the instance's full POID id and its owner the instance creator; the job
		// starts in the created state, bound to this processor.
		var job = new Job<>(processInstance.getPOID().getFullID(), processInstance, processInstance.getCreator());
		job.setProcessor(this);
		job.setState(Job.State.created);
		return job;
	}

	@Override
	public void execute(Job<ProcessInstance> job) {
		if (job == null) {
			log.error(ProcessEngineException.decodeText(""));
			throw new ParameterNullException(ProcessManagementException.decode(""));
		} else {
			// The job becomes current before its data and plan are checked, so a job rejected
			// below still stays current.
			setCurrentJob(job);
			var processInstance = job.getData();
			if (processInstance == null) {
				log.error(ProcessEngineException.decodeText("") + job);
				throw new IllegalArgumentException(ProcessManagementException.decode("") + job);
			} else {
				var process = (Activity) processInstance.getPlan();
				if (process == null) {
					var message = ProcessEngineException.decodeText("") + processInstance.getPOID();
					log.error(ProcessManagementException.decode("") + message);
					throw new IllegalArgumentException(message);
				} else {
					try {
						setProcess((org.bradetia.binding.erm.Process) process);
					} catch (RuntimeException e) {
						log.error(ProcessEngineException.decodeText("") + process.getPOID());
						throw e;
					}
					try {
						// Runs on every execute call, so a listener present across several jobs is
						// passed to the runner each time.
						frameworkListeners.forEach(l -> {
							super.addListener(l);
						});
						prepare(processInstance);
					} catch (RuntimeException e) {
						log.error(ProcessManagementException.decode("") + processInstance.getPOID());
						throw e;
					}
					// Inputs are layered: the instance POID first, then process parameters, then
					// instance parameters, so an instance parameter overrides a process parameter
					// with the same key.
					Map<String, Object> inputs = new HashMap<>();
					inputs.put(ProcessEngineException.decodeText(""), processInstance.getPOID());
					ParameterSetToolBox wrapperBox = ToolBox.getInstance(ParameterSetToolBox.class);
					var parameterSet = process.getParameters();
					if (parameterSet != null) {
						inputs.putAll(wrapperBox.getParameterMap(parameterSet, null));
					}
					parameterSet = processInstance.getParameters();
					if (parameterSet != null) {
						inputs.putAll(wrapperBox.getParameterMap(parameterSet, null));
					}

					// Only the first manager whose context is a Project contributes, and likewise
					// the first Organization; without one, no entry is added for it.
					var projectManager = managers.stream().filter(m -> m.getContext() instanceof Project).findFirst()
							.orElse(null);
					if (projectManager != null) {
						inputs.put(ProcessManagementException.decode(""), projectManager.getContext());
					}
					var orgManager = managers.stream().filter(m -> m.getContext() instanceof Organization).findFirst()
							.orElse(null);
					if (orgManager != null) {
						inputs.put(ProcessEngineException.decodeText(""), orgManager.getContext());
					}
					// start runs with the assembled inputs and reset follows it, so the runner is
					// reset after each executed job.
					start(inputs);
					reset();
				}
			}
		}
	}

	@Override
	public String getCurrentJobId() {
		synchronized (this) {
			Job<ProcessInstance> currentJob = currentJobRef.get();
			return Optional.ofNullable(currentJob).map(Job::getId).orElse(null);
		}
	}

	@Override
	public void pause(Job job) {
		var currentJob = currentJobRef.get();
		// Acts only when job equals the current job; job must be non-null, and a different job is
		// ignored silently.
		if (job.equals(currentJob)) {
			pause();
		}

	}

	@Override
	public String getId() {
		return getProcessName();
	}

	@Override
	public Job<ProcessInstance> getCurrentJob() {
		return currentJobRef.get();
	}

	@Override
	public org.bradetia.directory.event.State getProcessState() {
		return stateRef.get();
	}

	@Override
	public void stop(Job job) {
		var currentJob = currentJobRef.get();
		// Same current-job check as pause before stopping the runner.
		if (job.equals(currentJob)) {
			stop();
		}
	}

	@Override
	public String getProcessingState() {
		// Null when no state has been set.
		return Optional.ofNullable(stateRef.get()).map(org.bradetia.directory.event.State::getName).orElse(null);
	}

	@Override
	public Set<Job<ProcessInstance>> getCurrentJobs() {
		throw new UnsupportedOperationException(ProcessManagementException.decode(""));
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
