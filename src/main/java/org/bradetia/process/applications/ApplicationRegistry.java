package org.bradetia.process.applications;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Set;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type")
@JsonTypeName("ApplicationRegistry")
public interface ApplicationRegistry {

    /**
     * <p>True whether this registry belongs to this installation.</p>
     * @return true whether this registry belongs to this installation
     */
    @JsonIgnore
    public boolean isLocal();

    /**
     * <p>Returns the application with the specified id, otherwise <code>null</code>.</p>
     * @param id id of the application to return
     * @return the application with the specified id, otherwise <code>null</code>
     */
    public ApplicationDescriptor getApplication(String id);

    /**
     * <p>Returns all applications with the specified name, otherwise <code>null</code>.</p>
     * @param name name of the applications to return
     * @return all applications with the specified name, otherwise <code>null</code>
     */
    public Set<ApplicationDescriptor> findApplicationByName(String name);

    /**
     * <p>Returns all runtimes applicable to the specified application, which are available on this registry, otherwise empty.</p>
     * @param forApp application to which the runtimes are applicable
     * @return all runtimes applicable to the specified application, which are available on this registry, otherwise empty
     */
    public Set<RuntimeDescriptor> findRuntimesFor(ApplicationDescriptor forApp);

    /**
    *
    * <p>Returns all applications available on this registry.</p>
    * @return all applications available on this registry
    */
   public Set<ApplicationDescriptor> getApplications();

   /**
    *
    * <p>Returns an unique id for this registry.</p>
    * @return an unique id for this registry
    */
   public String getId();

}
