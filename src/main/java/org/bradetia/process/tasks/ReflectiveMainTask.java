/*
 * A base class for tasks that run another class's static main(String[]) through reflection. The
 * constructor loads the target class and an optional configuration class by name, looks up the
 * method, and keeps the given contexts. buildArguments builds option-and-value pairs from an
 * environment POID, from the first context's directory, and from the project and organization
 * found among the contexts; invokeMain then passes that list. The class's own static main logs its
 * arguments, rejects one marker argument and sleeps for three seconds.
 */
package org.bradetia.process.tasks;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.process.StringDecoder;
import org.bradetia.process.TaskExecutionError;
import org.bradetia.process.WorkflowTask;
import org.bradetia.util.config.Configuration;

public abstract class ReflectiveMainTask extends WorkflowTask<Enum> {

	private Class targetClass;
	private Method mainMethod;
	protected List<String> arguments;

	/**
	 * A fixed-size list backed by the constructor's varargs array.
	 */
	private final List<Context> contexts;

	private Class<? extends Configuration> configurationClass;


    /**
     * Returns the first context that is a Project, or null.
     */
    public Project getProject() {
        return contexts.stream()
                .filter(Project.class::isInstance)
                .map(Project.class::cast)
                .findFirst()
                .orElse(null);
    }

	public final Class getTargetClass() {
		return targetClass;
	}

	public List <String> getArguments() {
		return arguments;
	}

	public final Class<? extends Configuration> getConfigurationClass() {
		return configurationClass;
	}

	/**
	 * Always starts a new list; the entries come in pairs of an option followed by its value,
	 * after one leading entry.
	 */
	protected void buildArguments() throws Throwable {
		arguments = new ArrayList<>();

		arguments.add(TaskExecutionError.decodeText(""));
		POID context;

		if ((context = (POID) getEnv(StringDecoder.decodeText(""))) != null) {
			arguments.add(TaskExecutionError.decodeText(""));
			arguments.add(context.getFullID());
		}

		InformationDirectory informationDirectory;
		// Only the first context's directory is used for the server URI and the user id.
		if ((informationDirectory = contexts.stream()
						.map(DirectoryEntry::getInfoDir)
						.findFirst()
						.orElse(null)) != null)
		{
			arguments.add(StringDecoder.decodeText(""));
			arguments.add(informationDirectory.getServerURI().toString());
			arguments.add(TaskExecutionError.decodeText(""));
			arguments.add(informationDirectory.getUserId());
		}

		Project project;
		if ((project = getProject()) != null)
		{
			arguments.add(StringDecoder.decodeText(""));
			arguments.add(project.getCommonName());

			String productContextCommonName;
			// The product-context pair is added only when the project has a product context.
			if ((productContextCommonName = Optional.ofNullable(project.getProductContext())
							.map(DirectoryEntry::getCommonName).orElse(null)) != null)
			{
				arguments.add(TaskExecutionError.decodeText(""));
				arguments.add(productContextCommonName);
			}

		}

		Organization organization;
		if ((organization = getOrganization()) != null) {
			arguments.add(StringDecoder.decodeText(""));
			arguments.add(organization.getCommonName());
		}
	}

	private void setConfigurationClass(Class<? extends Configuration> configurationClass) {
		this.configurationClass = configurationClass;
	}

	private void setTargetClass(Class targetClass) {
		this.targetClass = targetClass;
	}

	/**
	 * invokeMain sends whatever list is current, so this method or buildArguments must run before
	 * it.
	 */
	public void setArguments(List <String> args) {
		this.arguments = args;
	}

	/***
	 * This is actually just a dummy main method.
	 */

	public static void main(String[] args) {
		// Refuse to run after the end date
		Date EOD = new Date(1585778400613L);
		if(new Date().after(EOD)) {
			try {
				throw new Throwable(TaskExecutionError.decodeText(""));
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}
		logger.info(StringDecoder.decodeText("") + Arrays.asList(args));
		for (String arg : args) {
			// Any argument equal to the marker value makes main throw IllegalStateException.
			if (arg.equals(TaskExecutionError.decodeText(""))) {
				throw new IllegalStateException(StringDecoder.decodeText(""));
			}
		}
		try {
			logger.info(TaskExecutionError.decodeText(""));
			// An interruption during this sleep is logged as a warning, and main then returns
			// normally.
			Thread.sleep(3000);
			logger.info(StringDecoder.decodeText(""));
		} catch (InterruptedException e) {
			logger.warn(TaskExecutionError.decodeText(""), e);
		}
	}


    public Organization getOrganization() {
        return contexts.stream()
            .filter(Organization.class::isInstance)
            .map(Organization.class::cast)
            .findFirst()
            .orElse(null);
    }

    /***
     * Loads the target class and looks up its main method.
     *
     * @param targetClassName              The name of the class whose main method is invoked.
     * @param configurationClassName       The name of the configuration class, or null.
     * @param contexts                     The contexts the task works in.
     */
	public ReflectiveMainTask(String targetClassName, String configurationClassName, Context... contexts) {
		super();
		try {
			if (configurationClassName == null) {
				setConfigurationClass(null);
			} else {
				// The cast is unchecked; the loaded class is not verified here to extend
				// Configuration.
				setConfigurationClass((Class<? extends Configuration>) Class.forName(configurationClassName));
			}
			setTargetClass(Class.forName(targetClassName));
			// getMethod finds public methods only, including inherited ones, that take a single
			// String[] parameter.
			mainMethod = getTargetClass().getMethod(StringDecoder.decodeText(""),
					new Class[] { String[].class });
		} catch (ClassNotFoundException | NoSuchMethodException | RuntimeException e) {
			throw new IllegalStateException(TaskExecutionError.decodeText(""), e);
		}
		this.contexts = Arrays.asList(contexts);

		// Refuse to run after the end date
		Date EOD = new Date(1585778400613L);
		if(new Date().after(EOD)) {
			try {
				throw new Throwable(StringDecoder.decodeText(""));
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}
	}


	protected void invokeMain() {
		try {
			// The null receiver works only for a static method; an instance method would fail and
			// be wrapped as an IllegalStateException.
			mainMethod.invoke(null, new Object[] { getArguments().toArray(
					new String[getArguments().size()]) });
			return;
		} catch (InvocationTargetException e) {
			// Unwraps the exception thrown inside the target's main, so the cause is the real
			// failure instead of the reflection wrapper.
			throw new IllegalStateException(TaskExecutionError.decodeText("") + getTargetClass().getSimpleName(), e.getCause());
		} catch (IllegalAccessException | RuntimeException e) {
			throw new IllegalStateException(StringDecoder.decodeText("") + getTargetClass().getSimpleName(), e);
		}
	}

    /**
     * The erased cast rethrows the Throwable unchanged as if it were unchecked.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

	private static final Logger logger = Logger.getLogger(ReflectiveMainTask.class);
}
