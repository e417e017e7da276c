package org.bradetia.process.applications;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Set;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type")
@JsonTypeName("ApplicationDescriptor")
public interface ApplicationDescriptor {

    public Set<String> getPlatforms();

    public Set<String> getInterfaces();

    /**
     * <p>Returns the <em>version information</em> associated with this application.</p>
     * @return the version information of this application
     */
    public String getVersion();

    public String getFunctionalDescription();

    public String getDistribution();

    public String getId();

    public Set<String> getInformationReferences();

    public Set<String> getSupportedTasks();

    public Set<String> getDocumentation();

    public String getName();

    public Set<String> getFunctionalScope();

    /**
     * <p>Returns the <em>originator</em> of this application, that is <em>software house</em> that implements this application.</p>
     * @return the originator of this application
     */
    public String getOriginator();

}
