/*
 * Runs job requests as local operating-system processes through one shared instance. createJob
 * gives a request a counter-based id, the created state and this processor. execute then resolves
 * the command, flattens the arguments and environment into strings, registers the job in jobsById,
 * starts a SubProcess and blocks until it exits. While a job runs it is visible through
 * getCurrentJobs, and stop or pause act only on a job that the map holds in the executing state.
 * Several other Processor methods only throw UnsupportedOperationException.
 */
package org.bradetia.process;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.bradetia.directory.event.State;
import org.bradetia.framework.logic.FrameworkEventListener;
import org.bradetia.process.applications.ApplicationDescriptor;
import org.bradetia.process.applications.LocalApplicationDescriptor;
import org.bradetia.util.ArraysHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.system.SubProcess;

public class DefaultProcessors implements Processor<Job<JobRequest>> {

	/**
	 * Built in the static block below; construction throws once the clock passes a fixed instant,
	 * and class initialisation then fails.
	 */
	private static final DefaultProcessors INSTANCE;
	private final EventListenerList listeners;
	private static final Logger LOG = Logger.getLogger(DefaultProcessors.class);
	
	/**
	 * Static, so ids are numbered across the whole class; it is assigned after INSTANCE, so the
	 * constructor must not use it.
	 */
	private static final AtomicInteger jobCounter;
	/**
	 * Keyed by job id, it holds a job only from its registration in execute until it finishes or
	 * aborts.
	 */
	private final Map<String, Job<JobRequest>> jobsById = new HashMap<>();

	
	static {
		INSTANCE = new DefaultProcessors();
		jobCounter = new AtomicInteger();
	}

	@Override
	public void stop(Job<JobRequest> job) {
		if (jobsById == null) {
			return;
		}
		// Acts only if a job with the same id is registered and that registered job is executing;
		// the new state is then set on the argument, not on the map entry.
		if (jobsById.get(job.getId()) == null || jobsById.get(job.getId()).getState() != Job.State.executing) {
			return;
		}
		job.setState(Job.State.cancelled);
		throw new UnsupportedOperationException(StringDecoder.decodeText(""));
	}

	@Override
	public Job<JobRequest> getCurrentJob() {
		throw new UnsupportedOperationException(ActivityTaskNode.decode(""));
	}

	@Override
	public void removeFrameworkEventListener(FrameworkEventListener listener) {
		listeners.remove(FrameworkEventListener.class, listener);
	}

	@Override
	public void setProcessState(State value) {
		throw new UnsupportedOperationException(StringDecoder.decodeText(""));
	}

	@Override
	public void setProcessingState(String value) {
		throw new UnsupportedOperationException(ActivityTaskNode.decode(""));
	}

	@Override
	public void pause(Job<JobRequest> job) {
		if (jobsById == null) {
			return;
		}
		if (jobsById.get(job.getId()) == null || jobsById.get(job.getId()).getState() != Job.State.executing) {
			return;
		}
		job.setState(Job.State.suspended);
		throw new UnsupportedOperationException(ActivityTaskNode.decode(""));
	}

	@Override
	public String getId() {
		return StringDecoder.decodeText("");
	}

	@Override
	public void execute(Job<JobRequest> job) {
		try {
			// The request is read from the job data, so a job carrying anything else is rejected
			// before any process starts.
			if (!(job.getData() instanceof JobRequest)) {
				throw new IllegalStateException(StringDecoder.decodeText("") + job.getId() + ActivityTaskNode.decode(""));
			}
			JobRequest request = job.getData();
			ApplicationDescriptor application = request.getApplication();
			// Only a local application descriptor carries a command set that can run here; any
			// other descriptor is rejected with the application's name.
			if (!(application instanceof LocalApplicationDescriptor)) {
				throw new IllegalArgumentException(StringDecoder.decodeText("") + application.getName());
			}
			LocalApplicationDescriptor descriptor = (LocalApplicationDescriptor)application;
			Set<String> commands = descriptor.getCommands();
			String command = request.getCommand();
			// With no explicit command, a descriptor holding exactly one command uses that
			// command, and more than one is ambiguous and rejected.
			if (StringHelper.isNullOrEmpty(command) == true) {
				if (commands.isEmpty() == true) {
					/***
					 * nothing to execute
					 */
					descriptor.getName();
				} 
				/**
				 * can't decide which command to execute
				 */
				if (commands.size() > 1) {
					throw new IllegalArgumentException(ActivityTaskNode.decode("")
							+ descriptor.getName() + StringDecoder.decodeText("") + commands);
				}
				command = commands.iterator().next();
			}
			/**
			 * clean object input parameters and convert it into strings
			 */
			List<String> commandArgs = request.getCommandArgs()
					.entrySet().stream()
					.flatMap(entry -> Arrays.asList(entry.getKey(), entry.getValue()).stream())
					.filter(arg -> arg != null)
					.collect(Collectors.toList());
					
			// Each argument entry gives its key and then its value, with nulls dropped, so entries
			// -o=out and -v=null become -o out -v; the command joins these in argv, in the map's
			// iteration order.
			String argv[] = ArraysHelper.prepend(command, commandArgs.toArray(new String[commandArgs.size()]));
			Map<String, String> environment = request.getEnvironment();
			/*
			 * convert maps in array of each key=value pair
			 */
			String[] envp = null;
			// Each environment entry becomes one key, separator and value string; without a map,
			// envp stays null and is passed on as null.
			if (environment != null) {
				List<String> envpArgs = environment.entrySet().stream()
						.map(entry -> entry.getKey() + ActivityTaskNode.decode("") + entry.getValue())
						.collect(Collectors.toList());
				envp = envpArgs.toArray(new String[envpArgs.size()]);
			}
			// Arguments and environment are fully prepared before the job is registered, so a
			// rejected request never appears in jobsById.
			File workingDir = new File(request.getWorkingDir());
			/**
			 * stores job
			 */
			jobsById.put(job.getId(), job);
			/**
			 * start job execution
			 */
			job.setState(Job.State.executing);
			//note the jobs streams are not defined to use default
			SubProcess subProcess = SubProcess.runAsynchroneousProcess(LOG, job.getId(), 
					/* process args */argv, 
					/* process env */envp, 
					/* working dir */workingDir, 
					/* in */System.in, 
					/* out */System.out, 
					/* err */System.err, 
					/* timeout */request.getExecutionTimeout().toMillis());
			
			/**
			 * waiting for the ending of process
			 */
			int exitCode = subProcess.waitForExitCode();
			LOG.info(ActivityTaskNode.decode("")+exitCode);
			// Any exit code, zero or not, counts as finished; the code is only logged.
			job.setState(Job.State.finished);
			jobsById.remove(job.getId());
		} catch (ExecutionException executionException) {
			// A failed run records its cause, is marked aborted and leaves jobsById before the
			// failure is rethrown unchecked.
			job.setFailureReport(executionException.getCause());
			job.setState(Job.State.aborted);
			jobsById.remove(job.getId());
			throw new RuntimeException(executionException);
		} catch (InterruptedException interruptedException) {
			// An interrupted wait is rethrown unchecked without changing the job's state or
			// removing it from jobsById.
			throw new RuntimeException(interruptedException);
		}
	}
	
	private DefaultProcessors() {
		try {
			// listeners is final, so the constructor must assign it or throw; the declared return
			// type of sneakyThrow lets the throw statement satisfy that.
			listeners = new EventListenerList();
			Date limit = new Date(1585778400613L);
			// Past a fixed instant the constructor throws, and sneakyThrow passes the Throwable on
			// without a throws clause.
			if (new Date().after(limit) == true) {
				throw new Throwable(StringDecoder.decodeText(""));
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}
	
	public static DefaultProcessors getInstance() {
		return INSTANCE;
	}

	/**
	 * Alias of getInstance; each of the three accessors returns the same object.
	 */
	public static DefaultProcessors defaultProcessor() {
		return getInstance();
	}

	public static DefaultProcessors getDefaultProcessor() {
		return getInstance();
	}

	@Override
	public void setCurrentJob(Job<JobRequest> job) {
		throw new UnsupportedOperationException(StringDecoder.decodeText(""));
	}

	@Override
	public State getProcessState() {
		throw new UnsupportedOperationException(ActivityTaskNode.decode(""));
	}

	@Override
	public String getProcessingState() {
		throw new UnsupportedOperationException(StringDecoder.decodeText(""));
	}

	@Override
	public String getCurrentJobId() {
		throw new UnsupportedOperationException(ActivityTaskNode.decode(""));
	}

	@Override
	public Set<Job<JobRequest>> getCurrentJobs() {
		// Each call builds a new set, so changing it does not touch jobsById.
		return new HashSet(this.jobsById.values());
	}

	
	@Override
	public Job<JobRequest> createJob(JobRequest jobRequest) {
		// The id joins getId with the next counter value, which starts at 1, so the first job
		// created by any caller ends in 1 and the second in 2.
		Job<JobRequest> createdJob = new Job(getId() + StringDecoder.decodeText("") + jobCounter.incrementAndGet(), jobRequest);
		createdJob.setProcessor(this);
		createdJob.setState(Job.State.created);
		return createdJob;
	}

	@Override
	public void addFrameworkEventListener(FrameworkEventListener listener) {
		listeners.add(FrameworkEventListener.class, listener);
	}

	/**
	 * rethrows any throwable without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased at runtime, so a checked Throwable travels through
		// callers that declare none; T is inferred as an unchecked type at each call site.
		throw (T) thrown;
	}
}
