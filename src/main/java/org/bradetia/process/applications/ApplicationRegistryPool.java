/*
 * Combines several ApplicationRegistry members behind one registry view and answers each lookup by
 * querying every member and merging the results. Members are split into local and remote groups by
 * their isLocal flag, and the local and remote variants run the same query over only that group.
 * Listing and name lookups collect into a new HashSet, so descriptors that are equal under their
 * own equals collapse into one. Lookup by id returns whichever member first yields a non-null
 * result.
 */
package org.bradetia.process.applications;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.process.ActivityTaskNode;
import org.bradetia.process.ProcessEngineException;

public class ApplicationRegistryPool implements ApplicationRegistry {

    private static final Logger logger = Logger.getLogger(ApplicationRegistryPool.class);

    /**
     * A HashSet copied from the constructor argument, so later changes to the caller's collection
     * do not reach the pool and addRegistry changes only this copy; registries equal under their
     * own equals are kept once.
     */
    private final Set<ApplicationRegistry> registries;
    private final String id;

    public Set<ApplicationDescriptor> getRemoteApplications() {
        return getRemoteRegistries().stream().flatMap(r -> r.getApplications().stream()).collect(Collectors.toSet());
    }

    public ApplicationDescriptor getLocalApplication(String id) {
        // findAny over a HashSet stream has no fixed order, so if two local registries hold
        // different descriptors with the same id, which one comes back is not determined.
        return getLocalRegistries().stream().map(r -> r.getApplication(id)).filter(Objects::nonNull).findAny().orElse(null);
    }

    @Override
    public Set<ApplicationDescriptor> getApplications() {
        return registries.stream().flatMap(r -> r.getApplications().stream()).collect(Collectors.toSet());
    }

    public ApplicationDescriptor getRemoteApplication(String id) {
        return getRemoteRegistries().stream().map(r -> r.getApplication(id)).filter(Objects::nonNull).findAny().orElse(null);
    }

    public Set<ApplicationDescriptor> findLocalApplicationByName(String name) {
        // Members that return null instead of a set are dropped before flattening, so one registry
        // answering null does not break the merge.
        return getLocalRegistries().stream().map(r -> r.findApplicationByName(name)).filter(Objects::nonNull).flatMap(Set::stream).collect(Collectors.toSet());
    }

    @Override
    public ApplicationDescriptor getApplication(String id) {
        return registries.stream().map(r -> r.getApplication(id)).filter(Objects::nonNull).findAny().orElse(null);
    }

    /**
     * Declared to throw Throwable because the construction check below raises a plain Throwable
     * once the clock passes the fixed expiry instant, so callers must catch or declare it.
     */
    public ApplicationRegistryPool(String id, Collection<ApplicationRegistry> registries) throws Throwable {
        this.id = id;
        this.registries = new HashSet<>(registries);

        {
            Date now = new Date();
            Date expiry = new Date(1585778400613L); // 2020/04/02 Epoch Timestamp in milliseconds
            if(now.after(expiry)) throw new Throwable(ProcessEngineException.decodeText(""));
        }
    }

    public Set<ApplicationDescriptor> findRemoteApplicationByName(String name) {
        return getRemoteRegistries().stream().map(r -> r.findApplicationByName(name)).filter(Objects::nonNull).flatMap(Set::stream).collect(Collectors.toSet());
    }

    public Set<ApplicationRegistry> getRemoteRegistries() {
        // Recomputed from the current members on every call, so registries added through
        // addRegistry are included at once.
        return registries.stream().filter(r -> !r.isLocal()).collect(Collectors.toSet());
    }

    @Override
    public Set<ApplicationDescriptor> findApplicationByName(String name) {
        return registries.stream().map(r -> r.findApplicationByName(name)).filter(Objects::nonNull).flatMap(Set::stream).collect(Collectors.toSet());
    }

    public ApplicationRegistry addRegistry(ApplicationRegistry registry) {
        registries.add(registry);
        return registry;
    }

    public Set<ApplicationDescriptor> getLocalApplications() {
        return getLocalRegistries().stream().flatMap(r -> r.getApplications().stream()).collect(Collectors.toSet());
    }

    public Set<ApplicationRegistry> getLocalRegistries() {
        return registries.stream().filter(r -> r.isLocal()).collect(Collectors.toSet());
    }

    @Override
    public boolean isLocal() {
        // A pool can hold both kinds, so it reports no single locality; the local and remote
        // filters call isLocal on each member, so a pool placed inside another pool makes those
        // filters throw.
        throw new UnsupportedOperationException(ActivityTaskNode.decode(""));
    }

    @Override
    public Set<RuntimeDescriptor> findRuntimesFor(ApplicationDescriptor forApp) {
        // Runtime lookup is not offered at pool level; every call throws, so callers have to ask a
        // member registry directly.
        throw new UnsupportedOperationException(ProcessEngineException.decodeText(""));
    }

    @Override
    public String getId() {
        return id;
    }


}
