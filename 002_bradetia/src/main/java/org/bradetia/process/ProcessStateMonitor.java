package org.bradetia.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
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

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.ActivityInstance;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.JoinRestriction;
import org.bradetia.binding.erm.Process;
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
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.DateHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.getopt.Getopt;
import org.bradetia.util.getopt.LongOpt;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.progress.ProgressListener;
import org.bradetia.util.thread.EventVariable;
import org.bradetia.util.thread.Mutex;

public class ProcessStateMonitor {
	private final Context context;

	protected ObjectSet replicaObjectSet;
	private ObjectSet originalObjectSet;

	private EventCategory stateEventCategory;
	private final Process process;
	private final ProcessModel processModel;
	private ProcessInstance processInstance;
	private EventCategory processEventCategory;
	

	private static final Logger logger = Logger.getLogger(ProcessStateMonitor.class);

	public ProcessInstance createInstance(ObjectSet os, String processInstanceName, TimeStamp plannedStartDate, TimeStamp plannedEndDate) {
		originalObjectSet = os;
		if(processInstanceName == null) {
			processInstanceName = process.getCommonName() + ProcessEngineException.decodeText("")  + TimeStamp.currentTimeVersionString();
			
		}
		processInstance = processModel.createProcessInstance(getOriginalObjectSet(), processInstanceName, null, null, plannedStartDate, plannedEndDate);
		logger.debug(ProcessEngineException.decodeText("")  + processInstanceName + ProcessEngineException.decodeText("")  + process.getCommonName());
		logger.debug(ProcessEngineException.decodeText(""));

		ObjectSet replicaObjectSet = createReplicaObjectSet();
		getOriginalObjectSet().replicate(replicaObjectSet, getPublisher().getRCID());
		
		ProcessInstance savedInstance = (ProcessInstance)context.getInfoDir().getOSR().lookup(processInstance.getPOID().withRCID(getPublisher().getRCID()));
		
		logger.debug(ProcessEngineException.decodeText(""));
		getPublisher().advertiseWithInlineOS(savedInstance);
		ProcessInstance selectedInstance = selectInstance(savedInstance);
		replicaObjectSet.remove();
		
		return selectedInstance;
	}

	public ProcessInstance createInstance(TimeStamp plannedStartDate, TimeStamp plannedEndDate) {
		return createInstance(null, null, plannedStartDate, plannedEndDate);
	}

	public List/*<ProcessInstance>*/ getInstances() {

		IOTypeExtent processInstanceTypeExt = context.getIOTypeExtent(ProcessInstance.class.getName());
		if(processInstanceTypeExt == null) {
			return new ArrayList();
		}

		Map instanceEntriesMap = new HashMap();
		List/*<ProcessInstance>*/ instances = new ArrayList();

		POID anyVersion = new POID(ProcessEngineException.decodeText(""));
		for (Iterator instancesItr = processInstanceTypeExt.search(ProcessEngineException.decodeText("")  + process.getPOID().toLDAPSearchExpr() + ProcessEngineException.decodeText("")).iterator(); instancesItr.hasNext();) {
			InformationObjectEntry instanceEntry = (InformationObjectEntry) instancesItr.next();
			InformationObjectEntry defaultEntry = instanceEntry.getIOSlot().getLatestEntry(anyVersion);
			InformationObjectEntry defaultEntryExt = defaultEntry.consolidateExt();
			instanceEntriesMap.put(defaultEntryExt.getPOID().getName(), defaultEntryExt);
		}
		for (Iterator processInstanceEntriesItr = instanceEntriesMap.values().iterator(); processInstanceEntriesItr.hasNext();) {
			InformationObjectEntry instanceEntry = (InformationObjectEntry) processInstanceEntriesItr.next();
			ProcessInstance instance = (ProcessInstance)context.getInfoDir().retrieve(instanceEntry, 1000);
			instances.add(instance);

		}

		logger.debug(ProcessEngineException.decodeText("")  + process.getCommonName() + ProcessEngineException.decodeText("")  + instances.size() + ProcessEngineException.decodeText("")); 
		return instances;
	}

	public boolean isStarted() {
		if(this.processInstance == null) {
			throw new IllegalStateException(ProcessEngineException.decodeText(""));
		}

		if(processInstance.getStartDate() != null) {
			logger.debug(ProcessEngineException.decodeText("")  + processInstance.getCommonName() + ProcessEngineException.decodeText(""));
			return true;
		}
		logger.debug(ProcessEngineException.decodeText("")  + processInstance.getCommonName() + ProcessEngineException.decodeText(""));
		return false;
	}

	public ProcessInstance startProcess() {
		if(isStarted()) {
			throw new IllegalStateException(ProcessEngineException.decodeText("")  + processInstance.getCommonName() + ProcessEngineException.decodeText(""));
		}

		Date now = new Date();
		this.processInstance.setStartDate(EventNames.formatDate(now));
		logger.debug(ProcessEngineException.decodeText("")  + processInstance.getCommonName() + ProcessEngineException.decodeText("")  + now);

		try {
			getOriginalObjectSet().save(System.out);
		} catch (IOException e) {}

		logger.debug(ProcessEngineException.decodeText(""));

		getOriginalObjectSet().replicate(replicaObjectSet, getPublisher().getRCID());
		try {
			replicaObjectSet.save(System.out);
		} catch (IOException e) {}

		ProcessInstance savedInstance = (ProcessInstance)context.getInfoDir().getOSR().lookup(new POID(getPublisher().getRCID(), processInstance.getPOID().getTypeName(), processInstance.getPOID().getName(), processInstance.getPOID().getVersion()));

		logger.debug(ProcessEngineException.decodeText(""));
		InformationObjectEntry savedInstanceEntry1 = getPublisher().advertiseWithInlineOS(savedInstance);

		if(this.processEventCategory== null) {
			this.processEventCategory = EventNames.createProcessCategory();
			context.addEventCategory(this.processEventCategory);
		}

		context.createEvent(this.processEventCategory, ProcessEventType.STARTED.toString(), Priority.MEDIUM, getPublisher(), Arrays.asList(new InformationObjectEntry[] { savedInstanceEntry1 }));
		selectInstance(savedInstance);


		logger.debug(ProcessEngineException.decodeText(""));
		return savedInstance;
	}

	public boolean isCompleted() {
		if(this.processInstance == null) {
			throw new IllegalStateException(ProcessEngineException.decodeText(""));
		}

		if(processInstance.getEndDate() != null) {
			logger.debug(ProcessEngineException.decodeText("")  + processInstance.getCommonName() + ProcessEngineException.decodeText(""));
			return true;
		}
		logger.debug(ProcessEngineException.decodeText("")  + processInstance.getCommonName() + ProcessEngineException.decodeText(""));
		return false;
	}

	public ProcessInstance completeProcess() throws IOException { 
		if(isCompleted()) {
			throw new IllegalStateException(ProcessEngineException.decodeText("")  + processInstance.getCommonName() + ProcessEngineException.decodeText(""));
		}

		Set pendingActivities = getPendingActivities();
		if(pendingActivities.size() > 0) {
			throw new IllegalStateException(ProcessEngineException.decodeText("")  + pendingActivities.size() + ProcessEngineException.decodeText(""));
		}

		Date now = new Date();
		this.processInstance.setEndDate(EventNames.formatDate(now));
		logger.debug(ProcessEngineException.decodeText("")  + processInstance.getCommonName() + ProcessEngineException.decodeText("")  + now);
		logger.debug(ProcessEngineException.decodeText(""));
		getOriginalObjectSet().replicate(replicaObjectSet, getPublisher().getRCID());
		try {
			replicaObjectSet.save(System.out);
		} catch (IOException e) {}

		ProcessInstance savedInstance = (ProcessInstance)context.getInfoDir().getOSR().lookup(processInstance.getPOID().withRCID(getPublisher().getRCID()));

		logger.debug(ProcessEngineException.decodeText(""));
		InformationObjectEntry savedInstanceEntry1 = getPublisher().advertiseWithInlineOS(savedInstance);

		if(this.processEventCategory== null) {
			this.processEventCategory = EventNames.createProcessCategory();
			context.addEventCategory(this.processEventCategory);
		}

		context.createEvent(this.processEventCategory, ProcessEventType.COMPLETED.toString(), Priority.MEDIUM, getPublisher(), Arrays.asList(new InformationObjectEntry[] { savedInstanceEntry1 }));
		selectInstance(savedInstance);

		logger.debug(ProcessEngineException.decodeText(""));
		return savedInstance;

	}

	public ProcessStateMonitor(final org.bradetia.directory.schema.Project project, final String processName) throws IOException, IllegalArgumentException {
		if(project == null)	throw new NullPointerException(ProcessEngineException.decodeText(""));
		this.context = project;
		this.processEventCategory = project.getEventCategory(EventNames.PROCESS_CATEGORY);


		IOTypeExtent processTypeExt = project.getIOTypeExtent(Process.class.getName());
		if(processTypeExt == null) {
			throw new IllegalArgumentException(ProcessEngineException.decodeText("")  + project.getCommonName());
		}

		IOSlot processIOSlot = project.getInfoDir().getIOSlot(processTypeExt, processName);
		if(processIOSlot == null) {
			throw new IllegalArgumentException(ProcessEngineException.decodeText("")  + processName);
		}
		InformationObjectEntry processIOEntry = processIOSlot.getLatestEntry(POID.ANY);
		if(processIOEntry == null) {
			throw new IllegalArgumentException(ProcessEngineException.decodeText("")  + processName);
		}

		InformationObjectEntry processIOEntryExt = processIOEntry.consolidateExt();
		Process process = (Process)context.getInfoDir().retrieve(processIOEntryExt, 1000);
		if(process == null) {
			throw new IllegalArgumentException(ProcessEngineException.decodeText("")  + processName + ProcessEngineException.decodeText("")  + project.getCommonName());
		}

		logger.debug(ProcessEngineException.decodeText("")  + processName + ProcessEngineException.decodeText("")  + project.getCommonName());

		this.processModel = new ProcessModel(process);
		this.process = processModel.getProcess();

		// the monitor refuses to work after a fixed expiry date
		Date expiryDate = new Date(1585778400613L);
		if((new Date()).after(expiryDate)) {
			throw sneakyThrow(new Throwable(ProcessEngineException.decodeText("")));
		}
	}

	public Transition getTransitionFromState(State state) {
		for (Iterator transitionsItr = process.getTransitions().iterator(); transitionsItr.hasNext();) {
			Transition transition = (Transition) transitionsItr.next();
			String transitionStateName = EventNames.stateName(transition);
			if(state.getName().equals(transitionStateName)) {
				return transition;
			}
		}
		return null;
	}

	public Map/*<String, Event>*/ getTransitionEvents() {
		if(stateEventCategory == null) {
			stateEventCategory = context.getEventCategory(EventNames.categoryName(process));
		}

		Set transitionEvents = Collections.EMPTY_SET;
		if(stateEventCategory != null) {
			EventLog pel = context.getEventLog(stateEventCategory);
			transitionEvents = pel.getEvents(new POID(ProcessEngineException.decodeText("")  + processInstance.getPOID().getTypeName() + ProcessEngineException.decodeText("")  + processInstance.getPOID().getName() + ProcessEngineException.decodeText("")));
		}
		if(logger.isDebugEnabled()) logger.debug(ProcessEngineException.decodeText("")  + transitionEvents.size() + ProcessEngineException.decodeText(""));

		// keep the latest event for each state
		Map/*<String, Event>*/ stateEvents = new HashMap();
		for (Iterator transitionEventsItr = transitionEvents.iterator(); transitionEventsItr.hasNext();) {
			Event event = (Event) transitionEventsItr.next();
			Event latestEvent = (Event)stateEvents.get(event.getState().getName());
			if(latestEvent == null || latestEvent.getTimeStamp().before(event.getTimeStamp())) {
				stateEvents.put(event.getState().getName(), event);
			}
		}
		return stateEvents;
	}

	public Map/*<String, State>*/ getStates() {
		if(stateEventCategory == null) {
			stateEventCategory = context.getEventCategory(EventNames.categoryName(process));
		}

		Set transitionEvents = Collections.EMPTY_SET;
		if(stateEventCategory != null) {
			EventLog pel = null;
			pel = context.getEventLog(stateEventCategory);
			transitionEvents = pel.getEvents(processInstance.getPOID().maskVKey());
		}
		if(logger.isDebugEnabled()) logger.debug(ProcessEngineException.decodeText("")  + transitionEvents.size() + ProcessEngineException.decodeText(""));

		// keep the state of the latest event for each state name
		Map/*<String, Event>*/ stateEvents = new HashMap();
		Map/*<String, State>*/ firstEvents = new HashMap();
		for (Iterator transitionEventsItr = transitionEvents.iterator(); transitionEventsItr.hasNext();) {
			Event event = (Event) transitionEventsItr.next();
			Event latestEvent = (Event)stateEvents.get(event.getState().getName());
			if(latestEvent == null || latestEvent.getTimeStamp().before(event.getTimeStamp())) {
				stateEvents.put(event.getState().getName(), event);
				firstEvents.put(event.getState().getName(), event.getState());
			}
		}
		return firstEvents;
	}


	public ActivityInstance getCausingActivityInstance(Event event) {
		State causingState = event.getState();

		Transition causingTransition = getTransitionFromState(causingState);
		if(causingTransition == null) {
			throw new IllegalArgumentException(ProcessEngineException.decodeText("")  + causingState.getName() + ProcessEngineException.decodeText(""));
		}

		ActivityTemplate causingActivity = causingTransition.getFrom();
		if(causingActivity == null) {
			throw new IllegalStateException(ProcessEngineException.decodeText("")  + causingTransition.getCommonName() + ProcessEngineException.decodeText(""));
		}

		List referencedActivityInstances = causingActivity.getReferencesFrom(org.bradetia.binding.erm.ActivityInstance.class, ProcessEngineException.decodeText(""));
		for (Iterator referencedActivityInstancesItr = referencedActivityInstances.iterator(); referencedActivityInstancesItr.hasNext();) {
			ActivityInstance referencedActivityInstance = (ActivityInstance) referencedActivityInstancesItr.next();

			if(referencedActivityInstance.getEndDate() != null && referencedActivityInstance.getEndDate().length() > 0) {
				return referencedActivityInstance;
			}
		}
		throw new IllegalStateException(ProcessEngineException.decodeText("")  + event.getPOID());
	}

	public Set/*<Activity>*/ getPendingActivities() throws IOException {
		// algorithm to disover pending activities.
		Set pendingActivitySet = new HashSet();
		Map/*<String, Event>*/ transitionEvents = getTransitionEvents();
		Map/*<String, State>*/ states = getStates(); 
		logger.debug(ProcessEngineException.decodeText("")  + states);

		Map/*<String, Transition>*/ firingTransitions = new HashMap();
		for (Iterator transitionsItr = process.getTransitions().iterator(); transitionsItr.hasNext();) {
			Transition transition = (Transition) transitionsItr.next();
			String transitionStateName = EventNames.stateName(transition);
			firingTransitions.put(transitionStateName, transition);
		}

		Set activitiesSet;
		if(transitionEvents.size() < 1) {
			activitiesSet = processModel.getStarters();
			pendingActivitySet = activitiesSet;
		} else {
			List activityInstanceList = replicaObjectSet.getExtent(ActivityInstance.class);
			if(activityInstanceList.size() < 1) {
				throw new IllegalStateException(ProcessEngineException.decodeText(""));
			}

			for (Iterator transitionEventsItr = transitionEvents.values().iterator(); transitionEventsItr.hasNext();) {
				Event transitionEvent = (Event) transitionEventsItr.next();

				State state = transitionEvent.getState();

				Transition firingTransition = (Transition)firingTransitions.get(state.getName());

				if(firingTransition != null) {
					logger.debug(ProcessEngineException.decodeText("")  + state.getName());
					Activity toActivity = (Activity)firingTransition.getTo();

					//look for activity instance
					boolean activityFound = false;
					for (Iterator activityInstcExtItr = activityInstanceList.iterator(); !activityFound && activityInstcExtItr.hasNext();) { 
						ActivityInstance activityInstance = (ActivityInstance) activityInstcExtItr.next();
						logger.debug(ProcessEngineException.decodeText("")  + activityInstance.getPOID() + ProcessEngineException.decodeText("")  + toActivity.getPOID());
						if(activityInstance.getPlan().getPOID().equals(toActivity.getPOID())) {
							try {
								String activityInstanceStartDateStr = activityInstance.getStartDate();
								if(activityInstanceStartDateStr != null) {
									Date activityInstanceStartDate = DateHelper.parseIsoDate(activityInstance.getStartDate());
									if(activityInstanceStartDate.after(transitionEvent.getTimeStamp())) {
										logger.debug(ProcessEngineException.decodeText(""));
										activityFound = true;
									}
								}

							} catch (ParseException pe) {
								throw new ProcessEngineException(ProcessEngineException.decodeText("")  + activityInstance.getCommonName(), pe);
							}  
						}
					}
					if(!activityFound) {
						logger.debug(ProcessEngineException.decodeText("")  + toActivity.getCommonName() + ProcessEngineException.decodeText(""));
						pendingActivitySet.add(toActivity);
					}


				}
			}

			activitiesSet = pendingActivitySet;
		}


		//now eliminate non-pending activities
		for (Iterator activitiesItr = activitiesSet.iterator(); activitiesItr.hasNext();) {
			Activity activity = (Activity) activitiesItr.next();
			logger.debug(ProcessEngineException.decodeText("")  + activity.getCommonName());

			List restrictions = activity.getTransitionRestrictions();
			boolean xorJoin = false;
			if(restrictions != null && restrictions.size() > 0) {
				for (Iterator restrictionItr = restrictions.iterator(); restrictionItr.hasNext();) {
					TransitionRestriction tr = (TransitionRestriction) restrictionItr.next();
					if(tr instanceof JoinRestriction) {
						JoinRestriction jr = (JoinRestriction)tr;
						if(jr.getTypeX() == RestrictionType.XOR) {
							xorJoin = true;
						}
					}

				}
			}

			int numFirings = 0;
			List states1 = new ArrayList();

			if(xorJoin) {
				numFirings = 1;
			}

			for (Iterator transitionsItr = process.getTransitions().iterator(); transitionsItr.hasNext();) {
				Transition transition = (Transition) transitionsItr.next();
				if(transition.getTo().equals(activity)) {
					if(!xorJoin) {
						numFirings++;
					}
					logger.debug(ProcessEngineException.decodeText("")  + transition.getCommonName() + ProcessEngineException.decodeText(""));
					String stateName1 = EventNames.stateName(transition);
					String stateName2 = stateName1;
					State state = (State)states.get(stateName2);
					if(state != null) {
						states1.add(state);
					}
				}
			}

			if(states1.size() < numFirings) {
				logger.debug(ProcessEngineException.decodeText("")  + numFirings + ProcessEngineException.decodeText("")  + states1.size() + ProcessEngineException.decodeText("")  + activity.getCommonName());
				activitiesItr.remove();
			}
		}


		logger.debug(ProcessEngineException.decodeText("")  + pendingActivitySet.size() + ProcessEngineException.decodeText("")); 
		return pendingActivitySet;
	}

	
	public ProcessInstance selectInstance(final ProcessInstance pi) {
		if(!pi.getPlan().equals(process)) {
			throw new IllegalArgumentException(ProcessEngineException.decodeText(""));
		}
		ObjectSet piObjectSet = ((EarlyBoundObject)pi).getObjectSet();
		ObjectSet oldReplicaObjectSet = replicaObjectSet;

		this.replicaObjectSet = createReplicaObjectSet();

		logger.debug(ProcessEngineException.decodeText("")  + pi.getCommonName());

		if(piObjectSet.getOpMode() == ObjectSet.ORIGINAL) {
			logger.debug(ProcessEngineException.decodeText(""));
			processInstance= pi;
			piObjectSet.replicate(replicaObjectSet, getPublisher().getRCID());
			if(originalObjectSet != null) {
				originalObjectSet.release();
			}
			originalObjectSet = piObjectSet;
		} else {
			logger.debug(ProcessEngineException.decodeText(""));
			Class activityInstanceClass = org.bradetia.binding.erm.ActivityInstance.class;
			processInstance = ErmFactory.newProcessInstance(getOriginalObjectSet(), pi.getPOID().getName());
			processInstance.setCommonName(pi.getCommonName());
			processInstance.setPlan(pi.getPlan());
			processInstance.setParents(pi.getParents());
			processInstance.setPlannedStartDate(pi.getPlannedStartDate());
			processInstance.setPlannedEndDate(pi.getPlannedEndDate());
			processInstance.setStartDate(pi.getStartDate());
			processInstance.setEndDate(pi.getEndDate());


			//copy all other activity instances
			for (Iterator changedActivitiesItr = piObjectSet.getExtent(activityInstanceClass).iterator(); changedActivitiesItr.hasNext();) {
				ActivityInstance changedActivity = (ActivityInstance) changedActivitiesItr.next();

				if(changedActivity.getPOID().equals(pi.getPOID())) {
					continue;
				}
				ActivityInstance clonedActivity = ErmFactory.newActivityInstance(replicaObjectSet, changedActivity.getPOID().getRCID(), changedActivity.getPOID().getName(), changedActivity.getPOID().getVersion());
				clonedActivity.setCommonName(changedActivity.getCommonName());
				clonedActivity.setPlan(changedActivity.getPlan());
				clonedActivity.setPlannedStartDate(changedActivity.getPlannedStartDate());
				clonedActivity.setPlannedEndDate(changedActivity.getPlannedEndDate());
				clonedActivity.setStartDate(changedActivity.getStartDate());
				clonedActivity.setEndDate(changedActivity.getEndDate());
			}
		}

		this.stateEventCategory = context.getEventCategory(EventNames.categoryName(process));
		if(this.stateEventCategory == null) {
			this.stateEventCategory = EventNames.createTransitionCategory(this.process);
			this.context.addEventCategory(this.stateEventCategory);
		}


		if(oldReplicaObjectSet != null) {
			oldReplicaObjectSet.remove();
		}
		return processInstance;
	}

	public Set getAllActivities() {
		return processModel.getAllActivities();
	}

	public Process getProcess() {
		return process;
	}

	public ActivityInstance createActivityInstance(Activity activity, TimeStamp plannedStartDate, TimeStamp plannedEndDate) {
		ActivityInstance ai = processModel.createActivityInstance(getOriginalObjectSet(), null, activity, plannedStartDate, plannedEndDate);

		logger.debug(ProcessEngineException.decodeText("")  + ai.getCommonName() + ProcessEngineException.decodeText("")  + process.getCommonName());
		return ai;
	}

	public WorkflowTask executeActivityTask(Activity activity, Map environment, ProgressListener progressListener) throws IOException {
		if(this.processInstance == null) {
			throw new IllegalStateException(ProcessEngineException.decodeText(""));
		}

		if(!processModel.contains(activity)) {
			throw new IllegalArgumentException(ProcessEngineException.decodeText("")  + activity.getCommonName() + ProcessEngineException.decodeText("")  + process.getCommonName());
		}

		if(!(activity instanceof ToolActivity)) {
			throw new IllegalArgumentException(ProcessEngineException.decodeText("")  + activity.getCommonName() + ProcessEngineException.decodeText(""));
		}

		logger.debug(ProcessEngineException.decodeText("")  + activity.getCommonName());

		ProcessApplication app = ((ToolActivity)activity).getApplication();
		if(app == null) {
			throw new IllegalArgumentException(ProcessEngineException.decodeText("")  + activity.getCommonName() + ProcessEngineException.decodeText(""));
		}

		String appClassName = app.getDefinition();
		if(appClassName == null || !appClassName.startsWith(ProcessEngineException.decodeText(""))) {
			throw new IllegalArgumentException(ProcessEngineException.decodeText("")  + activity.getCommonName() + ProcessEngineException.decodeText(""));
		}

		String appClassRealName = appClassName.substring(5);
		WorkflowTask task = null;
		try {
			logger.debug(ProcessEngineException.decodeText("")  + appClassRealName);
			Class appClass = Class.forName(appClassRealName);
			task = (WorkflowTask)appClass.getConstructor().newInstance();
		} catch (ClassNotFoundException cnf) {
			logger.error(ProcessEngineException.decodeText("")  + activity.getCommonName() + ProcessEngineException.decodeText("") + cnf);
			throw new ProcessEngineException(ProcessEngineException.decodeText("")  + activity.getCommonName() + ProcessEngineException.decodeText(""), cnf);
		} catch (NoSuchMethodException cnf) {
			logger.error(ProcessEngineException.decodeText("")  + activity.getCommonName() + ProcessEngineException.decodeText("") + cnf);
			throw new ProcessEngineException(ProcessEngineException.decodeText("")  + activity.getCommonName() + ProcessEngineException.decodeText(""), cnf);
		} catch (IllegalAccessException cnf) {
			logger.error(ProcessEngineException.decodeText("")  + activity.getCommonName() + ProcessEngineException.decodeText("") + cnf);
			throw new ProcessEngineException(ProcessEngineException.decodeText("")  + activity.getCommonName() + ProcessEngineException.decodeText(""), cnf);
		} catch (InstantiationException cnf) {
			logger.error(ProcessEngineException.decodeText("")  + activity.getCommonName() + ProcessEngineException.decodeText("") + cnf);
			throw new ProcessEngineException(ProcessEngineException.decodeText("")  + activity.getCommonName() + ProcessEngineException.decodeText(""), cnf);
		} catch (InvocationTargetException cnf) {
			logger.error(ProcessEngineException.decodeText("")  + activity.getCommonName() + ProcessEngineException.decodeText("") + cnf);
			throw new ProcessEngineException(ProcessEngineException.decodeText("")  + activity.getCommonName() + ProcessEngineException.decodeText(""), cnf);
		} catch (RuntimeException cnf) {
			logger.error(ProcessEngineException.decodeText("")  + activity.getCommonName() + ProcessEngineException.decodeText("") + cnf);
			throw new ProcessEngineException(ProcessEngineException.decodeText("")  + activity.getCommonName() + ProcessEngineException.decodeText(""), cnf);
		}


		if(progressListener != null) {
			if(task instanceof BackgroundTask) {
				BackgroundTask btask = (BackgroundTask)task;
				btask.addProgressListener(progressListener);
			}
		}


		// planned dates are taken from the first existing instance of the activity
		List activityInstances = activity.getReferencesFrom(ActivityInstance.class, ProcessEngineException.decodeText(""));
		String plannedStartDateStr = null;
		String plannedEndDateStr = null;

		for (Iterator activityInstancesItr = activityInstances.iterator(); activityInstancesItr.hasNext();) {
			ActivityInstance instance = (ActivityInstance) activityInstancesItr.next();
			logger.debug(ProcessEngineException.decodeText("")  + instance.getCommonName() + ProcessEngineException.decodeText(""));
			plannedStartDateStr = instance.getPlannedStartDate();
			plannedEndDateStr = instance.getPlannedEndDate();
			break;
		}

		ActivityInstance thisInstance = ErmFactory.newActivityInstance(getOriginalObjectSet(), activity.getCommonName());
		thisInstance.setCommonName(activity.getCommonName());
		thisInstance.setPlan(activity);
		thisInstance.setPlannedStartDate(plannedStartDateStr);
		thisInstance.setPlannedEndDate(plannedEndDateStr);

		List /*<Transition>*/ transitions = process.getTransitions();
		logger.debug(ProcessEngineException.decodeText("")  + transitions.size());
		EventLog pel = context.getEventLog(stateEventCategory);
		Set transitionEvents = pel.getEvents(processInstance.getPOID().maskVKey());
		logger.debug(ProcessEngineException.decodeText("")  + transitionEvents.size() + ProcessEngineException.decodeText(""));
		Map inMap = new HashMap();
		for (Iterator transitionItr = transitions.iterator(); transitionItr.hasNext();) {
			Transition transition = (Transition)transitionItr.next();
			logger.debug(ProcessEngineException.decodeText("")  + transition.getCommonName() + ProcessEngineException.decodeText("")  + activity.getCommonName()); 
			if(transition.getTo().getPOID().equals(activity.getPOID())) {
				logger.debug(ProcessEngineException.decodeText("")  + transition.getCommonName() + ProcessEngineException.decodeText("")  + activity.getCommonName()); 
				for (Iterator transitionEventsItr = transitionEvents.iterator(); transitionEventsItr.hasNext();) {
					Event event = (Event) transitionEventsItr.next();
					logger.debug(ProcessEngineException.decodeText("")  + event.getState().getName() + ProcessEngineException.decodeText("")  + activity.getCommonName()); 
					if(event.getState().getName().equals(EventNames.stateName(transition))) {
						inMap.putAll(event.getState().getValues());
						if(logger.isDebugEnabled()) {
							logger.debug(ProcessEngineException.decodeText("")  + event.getState().getName() + ProcessEngineException.decodeText("")  + activity.getCommonName());

							logger.debug(ProcessEngineException.decodeText(""));
							logger.debug(ProcessEngineException.decodeText("") + inMap);
						}
					}
				}
			}
		}
		try {
			task.setInput(inMap);
			if(environment != null) {
				task.setEnvironment(environment);
			}
			
			task.setReleaseOS(false);
			logger.info(ProcessEngineException.decodeText("")  + activity + ProcessEngineException.decodeText(""));

			thisInstance.setStartDate(EventNames.formatDate(new Date()));

			task.run();
			if(!task.isErrorPending()) {
				thisInstance.setEndDate(EventNames.formatDate(new Date()));
				PooledPublisher publisher = getPublisher();
									
				getOriginalObjectSet().replicate(replicaObjectSet, publisher.getRCID());

				ProcessInstance savedInstance = null;
				savedInstance = (ProcessInstance)context.getInfoDir().getOSR().lookup(processInstance.getPOID().withRCID(publisher.getRCID()));
				InformationObjectEntry savedInstanceEntry = publisher.advertiseWithInlineOS(savedInstance);

				Map outMap = task.getOutput();
				//create events for outgoing transitions
				logger.debug(ProcessEngineException.decodeText("")  + activity.getCommonName());
				for (Iterator transitionItr = transitions.iterator(); transitionItr.hasNext();) {
					Transition transition = (Transition)transitionItr.next();
					if(transition.getFrom().getPOID().equals(activity.getPOID())) {
						logger.debug(ProcessEngineException.decodeText("")  + transition.getCommonName() + ProcessEngineException.decodeText("")  + transition.getFrom().getCommonName() + ProcessEngineException.decodeText("")); 
						Boolean transitionTest = Boolean.TRUE;
						String conditionStr = transition.getCondition();
						if(conditionStr != null && conditionStr.startsWith(ProcessEngineException.decodeText(""))) {
							String conditionRealName = conditionStr.substring(5);
							TransitionCondition condition = null;
							try {
								logger.debug(ProcessEngineException.decodeText("")  + conditionRealName);
								Class conditionClass = Class.forName(conditionRealName);
								condition = (TransitionCondition)conditionClass.getConstructor().newInstance();
							} catch (ClassNotFoundException cnf) {
								logger.error(ProcessEngineException.decodeText("")  + transition.getCommonName() + ProcessEngineException.decodeText("") + cnf);
								throw new ProcessEngineException(ProcessEngineException.decodeText("")  + transition.getCommonName() + ProcessEngineException.decodeText(""), cnf);
							} catch (IllegalAccessException cnf) {
								logger.error(ProcessEngineException.decodeText("")  + transition.getCommonName() + ProcessEngineException.decodeText("") + cnf);
								throw new ProcessEngineException(ProcessEngineException.decodeText("")  + transition.getCommonName() + ProcessEngineException.decodeText(""), cnf);
							} catch (InstantiationException cnf) {
								logger.error(ProcessEngineException.decodeText("")  + transition.getCommonName() + ProcessEngineException.decodeText("") + cnf);
								throw new ProcessEngineException(ProcessEngineException.decodeText("")  + transition.getCommonName() + ProcessEngineException.decodeText(""), cnf);
							} catch (RuntimeException cnf) {
								logger.error(ProcessEngineException.decodeText("")  + transition.getCommonName() + ProcessEngineException.decodeText("") + cnf);
								throw new ProcessEngineException(ProcessEngineException.decodeText("")  + transition.getCommonName() + ProcessEngineException.decodeText(""), cnf);
							}
							condition.setInput(outMap);
							if(environment != null) {
								condition.setEnvironment(environment);
							}


							transitionTest = condition.isTrue();
							if(condition.isErrorPending()) {
								throw condition.getPendingError();
							}
						}

						if(transitionTest.equals(Boolean.TRUE)) {
							State state = this.stateEventCategory.createState(EventNames.stateName(transition), outMap);
							this.context.createEvent(state, Priority.MEDIUM, publisher, Arrays.asList(new InformationObjectEntry[] { savedInstanceEntry }));
							logger.debug(ProcessEngineException.decodeText("")  + transition.getCommonName());
						}

					} else {
						logger.debug(ProcessEngineException.decodeText("")  + transition.getCommonName() + ProcessEngineException.decodeText("")  + transition.getFrom().getCommonName() + ProcessEngineException.decodeText("")); 
					}
				}
			} else {
				thisInstance.setStartDate(null);
			}
		}  catch (Throwable e) {
			thisInstance.setStartDate(null);
			if(!task.isErrorPending()) {
				task.signalErrorCondition(e);
			}
		}
		return task;
	}

	public static TimeStamp[] getActivityPlanningDates(Activity activity) throws IOException {
		boolean planningDatesAccepted = false;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		logger.info(ProcessEngineException.decodeText("")  + activity.getCommonName()); 
		String startDateStr = null;
		String endDateStr = null;
		TimeStamp startDate = null;
		TimeStamp endDate = null;
		DateFormat dateTimeDefFormat = DateFormat.getDateInstance();
		while(!planningDatesAccepted) {
			boolean planningDateFormatValid = false;
			while(!planningDateFormatValid) {
				System.err.print(ProcessEngineException.decodeText(""));
				startDateStr = in.readLine();
				// an empty answer leaves the date unset
				if(startDateStr != null && startDateStr.length() > 0) {
					try {
						startDate = new TimeStamp(dateTimeDefFormat.parse(startDateStr));
					} catch (ParseException pe) {
						logger.error(ProcessEngineException.decodeText("")  + pe); 
						continue;
					}
				}
				planningDateFormatValid = true;
			}

			boolean planningDateFormatValid1 = false;
			while(!planningDateFormatValid1) {
				System.err.print(ProcessEngineException.decodeText(""));
				endDateStr = in.readLine();
				if(endDateStr != null && endDateStr.length() > 0) {
					try {
						endDate = new TimeStamp(dateTimeDefFormat.parse(endDateStr));
					} catch (ParseException pe) {
						logger.error(ProcessEngineException.decodeText("")  + pe); 
						continue;
					}
				}
				planningDateFormatValid1 = true;
			}

			System.err.println(ProcessEngineException.decodeText(""));
			System.err.println(ProcessEngineException.decodeText("")  + activity.getCommonName()); 
			System.err.println(ProcessEngineException.decodeText("")  + startDateStr); 
			System.err.println(ProcessEngineException.decodeText("")  + endDateStr); 
			String plany = null;
			while(plany == null || plany.length() < 1 || 
					!(Character.toLowerCase(plany.charAt(0)) == 'y' 
						|| Character.toLowerCase(plany.charAt(0)) == 'n')) {
				System.err.print(ProcessEngineException.decodeText(""));
				plany = in.readLine();
			}
			if(Character.toLowerCase(plany.charAt(0)) == 'y') {
				planningDatesAccepted= true;
			}
		}
		return new TimeStamp[] {startDate, endDate}; 
	}

	static void printUsage(String msg) {
		if(msg != null) {
			System.err.println(msg);
		}
		logger.info(ProcessEngineException.decodeText("")  + ProcessStateMonitor.class.getName() + ProcessEngineException.decodeText(""));
		logger.info(ProcessEngineException.decodeText(""));  
		logger.info(ProcessEngineException.decodeText("")  + ProcessStateMonitor.class.getName() + ProcessEngineException.decodeText(""));  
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



	protected ObjectSet createReplicaObjectSet() {
		ObjectSet replicaObjectSet= null;
		try {
			replicaObjectSet= context.getInfoDir().getOSR().getInstance(ProcessEngineException.decodeText(""), ProcessEngineException.decodeText("")  + TimeStamp.currentTimeVersionString() + ProcessEngineException.decodeText(""), ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, null);
		} catch (IOException e) {
			throw new ProcessEngineException(ProcessEngineException.decodeText(""), e);
		}
		return replicaObjectSet;
	}

	protected PooledPublisher getPublisher() {
		if(this.context == null) 
			throw new IllegalStateException(ProcessEngineException.decodeText(""));

		return PooledPublisher.getInstance(this.context);		
	}

	

	public static void main(String[] argv) throws URISyntaxException {
		// the tool refuses to run after a fixed expiry date
		Date expiryDate = new Date(1585778400613L);
		if((new Date()).after(expiryDate)) {
			throw sneakyThrow(new Throwable(ProcessEngineException.decodeText("")));
		}

		LoggingSystem.setUp();
		PooledPublisher.setApplicationDetails(ProcessEngineException.decodeText(""),
				ProcessStateMonitor.class,
				AccessPointBase.extractRevision(ProcessEngineException.decodeText("")),
				AccessPointBase.class,
				AccessPointBase.extractRevision(ProcessEngineException.decodeText("")));
		String projectName = null;
		Map properties = new HashMap();

		String login = System.getProperty(ProcessEngineException.decodeText(""), ProcessEngineException.decodeText(""));
		String password = null;

		URI serverURI = null;

		String startDateStr = null;
		String endDateStr = null;

		TimeStamp plannedStartDate = null;
		TimeStamp plannedEndDate = null;

		LongOpt[]/*<LongOpt>*/ longopts = new LongOpt[] {   
				new LongOpt(ProcessEngineException.decodeText(""), LongOpt.ArgType.NO_ARGUMENT, null, 'h'),   
				new LongOpt(ProcessEngineException.decodeText(""), LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'e'),   
				new LongOpt(ProcessEngineException.decodeText(""), LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'i'),   
				new LongOpt(ProcessEngineException.decodeText(""), LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'p'),   
				new LongOpt(ProcessEngineException.decodeText(""), LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'u'),   
				new LongOpt(ProcessEngineException.decodeText(""), LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'w'),   
				new LongOpt(ProcessEngineException.decodeText(""), LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'S'),   
				new LongOpt(ProcessEngineException.decodeText(""), LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'E'),   
		}; 


		Getopt g = new Getopt(ProcessEngineException.decodeText(""), argv, ProcessEngineException.decodeText(""), longopts);

		int c;
		String arg;
		while ((c = g.getopt()) != -1) {
			switch (c)   {   
			case 'h':
				printUsage(null);
				return;
			case 'i':
				serverURI = new URI(g.getOptarg());

				break;
			case 'p':
				projectName = g.getOptarg();

				break;
			case 'w':
				password = g.getOptarg();
				break;


			case 'u':
				login= g.getOptarg();
				break;

			case 'S':
				startDateStr = g.getOptarg();

				break;
			case 'E':
				endDateStr = g.getOptarg();
				break;
			case 'e':
				// environment entry given as key=value
				arg = g.getOptarg();
				int eqidx = arg.indexOf('='); 
				properties.put(arg.substring(0, eqidx), arg.substring(eqidx+1));
				break;  
			} 

		}
		properties.put(ProcessEngineException.decodeText(""), login);

		if(serverURI == null) {
			printUsage(ProcessEngineException.decodeText(""));
			System.exit(2);
		}

		if(projectName == null) {
			printUsage(ProcessEngineException.decodeText(""));
			System.exit(3);
		}

		int optInd;
		if((optInd = g.getOptind()) >= argv.length) {
			printUsage(ProcessEngineException.decodeText(""));
			return;
		}

		String processName = argv[optInd];

		DateFormat dateTimeDefFormat = DateFormat.getDateTimeInstance();
		if(startDateStr != null) {
			try {
				plannedStartDate = new TimeStamp(dateTimeDefFormat.parse(startDateStr));
			} catch (ParseException e) {
				logger.error(ProcessEngineException.decodeText("")  + e); 
				return;
			}
		}

		if(endDateStr != null) {
			if(startDateStr == null) {
				logger.error(ProcessEngineException.decodeText(""));
				return;
			}
			try {
				plannedEndDate = new TimeStamp(dateTimeDefFormat.parse(endDateStr));
			} catch (ParseException e) {
				logger.error(ProcessEngineException.decodeText("")  + e); 
				return;
			}
		}


		InformationDirectory infoDir = null;
		org.bradetia.directory.schema.Project project;
		try {
			infoDir= InformationServer.connect(serverURI, login, password == null ? null : password.toCharArray());
			project = infoDir.getProjectByName(projectName);
			if(project == null) {
				printUsage(ProcessEngineException.decodeText("")  + projectName); 
				System.exit(5);
			}
				
			properties.put(ProcessEngineException.decodeText(""), project);
			ProcessStateMonitor engine = new ProcessStateMonitor(project, processName);
			logger.info(ProcessEngineException.decodeText(""));
			List instances = engine.getInstances();
			if(instances.size() < 1) {
				engine.createInstance(plannedStartDate, plannedEndDate);
			} else {

				instanceLoop: for (Iterator instancesItr = instances.iterator(); instancesItr.hasNext();) {
					ProcessInstance processInstance = (ProcessInstance) instancesItr.next();
					logger.info(ProcessEngineException.decodeText("") + processInstance.getCommonName() + ProcessEngineException.decodeText("") + new TimeStamp(processInstance.getVersion())); 
					engine.selectInstance(processInstance);


					//algorithm to discover activities to schedule and execute
					if(engine.isCompleted()) {
						logger.info(ProcessEngineException.decodeText("")  + processInstance.getCommonName() + ProcessEngineException.decodeText(""));

						continue instanceLoop;
					}

					if(engine.isStarted()) {
						logger.info(ProcessEngineException.decodeText(""));
					} else {
						logger.error(ProcessEngineException.decodeText("")  + processInstance.getCommonName());
						Set processActivities= engine.getAllActivities();
						for (Iterator processActivitiesItr = processActivities.iterator(); processActivitiesItr.hasNext();) {
							Activity processActivity = (Activity) processActivitiesItr.next();
							TimeStamp[] planningTimesteamps = getActivityPlanningDates(processActivity);
							engine.createActivityInstance(processActivity, planningTimesteamps[0], planningTimesteamps[1]); 
						}
						engine.startProcess(); 
						continue instanceLoop;
					}


					Set pendingActivities = engine.getPendingActivities();
					if(pendingActivities.isEmpty()) {
						engine.completeProcess();
						continue instanceLoop;
					}

					for (Iterator pendingActivitiesItr = pendingActivities.iterator(); pendingActivitiesItr.hasNext();) {
						Activity activity = (Activity) pendingActivitiesItr.next();
						logger.info(ProcessEngineException.decodeText(""));
						Mutex mutex = new Mutex();
						EventVariable destroyVar = new EventVariable(mutex);
						properties.put(ProcessEngineException.decodeText(""), destroyVar);
						properties.put(ProcessEngineException.decodeText(""), mutex);
						engine.executeActivityTask(activity, properties, null);
					}
				}
			}
		} catch (IOException ioe) {
			logger.error(ioe.toString(), ioe);
			return;
		} catch (RuntimeException re) {
			logger.error(re.toString(), re);
			return;
		}
	finally {
			if(infoDir != null) {
				infoDir.close();
			}
		}
	}

	// throws any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
