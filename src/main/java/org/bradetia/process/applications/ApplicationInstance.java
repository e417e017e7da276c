package org.bradetia.process.applications;

import java.util.Collection;

import org.bradetia.binding.erm.ApplicationProcess;

/**
 * <p>This is the software application instantiation which
 * provides additional information for the job request that will run the software.</p>
 *
 */
public interface ApplicationInstance extends ApplicationProcess {

    /**
     * The license types under which this application instance is used.
     * @return an instance of Collection<String>
     */
    Collection<String> getLicenseType();
    /**
     * The id of this application instance.
     * @return an instance of String
     */
    String getId();
    /**
     * This is the original application descriptor of this instance.
     * @return an instance of ApplicationDescriptor
     */
    ApplicationDescriptor getApplication();
    /**
     * This is the platform that this specific instance of this application is to run upon.
     * @return an instance of String
     */
    String getPlatform();
    /**
     * The applicable fees associated with running this process.
     * @return an instance of Collection<String>
     */
    Collection<String> getApplicableFees();
    String getStatus();
}
