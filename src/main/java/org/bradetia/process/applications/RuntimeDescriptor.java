/*
 * Describes how an application is run: its processor, platform, fees, license types and named
 * commands, each command resolving through getConfig to a RuntimeConfiguration.
 */
package org.bradetia.process.applications;

import java.util.Collection;
import java.util.Set;

import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.process.Processor;
import org.bradetia.process.jmx.ProcessManagementException;
import org.bradetia.util.CollectionsHelper;

public interface RuntimeDescriptor {
    
    /**
     * Picks a command only when the choice is clear: no commands gives the software's name,
     * exactly one gives that command, and two or more throw IllegalStateException, so
     * implementations with several commands have to override this method.
     */
    public default String getDefaultCommand() {
        Set<String> cmds = getCommands();
        if (CollectionsHelper.isNullOrEmpty(cmds)) {
        	return getSoftware().getName();
        }
        else if (cmds.size() == 1) {
        	return cmds.iterator().next();
        }
        else {
        	throw new IllegalStateException(ProcessManagementException.decode(""));
        }
    }
    
    public Processor<Job<JobRequest>> getProcessor();

    public String getId();

    public String getStatus();

    public String getPlatform();

    public Collection<String> getApplicableFees();

    public ApplicationDescriptor getSoftware();

    public RuntimeConfiguration getConfig(String command);

    public Collection<String> getLicenseType();
    
    public Set<String> getCommands();
}
