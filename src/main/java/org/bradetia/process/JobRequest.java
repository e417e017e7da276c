/*
 * Holds the parameters of one job: the application to run, an optional command with its arguments,
 * the environment, the inputs and a working directory. All of them are fixed at construction and
 * read back through getters.
 */
package org.bradetia.process;

import java.net.URI;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

import org.bradetia.process.applications.ApplicationDescriptor;

/**
 * A {@link Job} request.
 * Contains input supply.
 * Can be sent to a processor for execution.
 */
public class JobRequest extends ProcessingRequest {

    private final URI workingDir;
    private final ApplicationDescriptor application;

    private static final long serialVersionUID2 = 100120190411114601L;
    private final String command;
    /**
     * These maps are stored by reference as passed, so later changes made by the caller show
     * through the getters.
     */
    private final Map<String, String> commandArgs;
    private final Map<String, String> inputs;
    private final Map<String, String> environment;

    public URI getWorkingDir() {
        return workingDir;
    }


    public JobRequest(ApplicationDescriptor application, Map<String,String> commandArgs, Map<String,String> environment, URI workingDir, Duration timeout, Map<String, String> inputs) throws Throwable {
        // Delegates with a null command; the delegated constructor already runs the same expiry
        // check before control returns here.
        this(application, null, commandArgs, environment, workingDir, timeout, inputs);
        Date expiry = new Date(1585778400613L);
        if (new Date().after(expiry)) {
            // Declared by this constructor's throws Throwable clause, unlike the other
            // constructor, which has no such clause and must use sneakyThrow.
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }
    public JobRequest(ApplicationDescriptor application, String command, Map<String,String> commandArgs, Map<String,String> environment, URI workingDir, Duration timeout, Map<String, String> inputs) {
        this.application = application;

        this.command = command;
        this.commandArgs = commandArgs;
        this.environment = environment;
        this.workingDir = workingDir;
        this.inputs = inputs;
        // refuses construction after a fixed expiry date
        Date expiry = new Date(1585778400613L);
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!"));
        }
    }

    public Map<String, String> getEnvironment() {
        return environment;
    }

    public Map<String, String> getInputs() {
        return inputs;
    }

    public Map<String, String> getOutputs() {
        // Always returns null; a request holds no outputs.
        return null;
    }


    public ApplicationDescriptor getApplication() {
        return application;
    }

    public String getCommand() {
        return command;
    }

    public Map<String,String> getCommandArgs() {
        return commandArgs;
    }

    // throws the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast lets a checked Throwable leave a constructor without declaring it; the
        // RuntimeException return type exists only so callers can write throw before the call.
        throw (T) thrown;
    }

}
