/*
 * Holds the descriptive fields shared by application descriptors and serves the
 * ApplicationDescriptor getters straight from them. The full constructor copies each collection
 * argument into a new HashSet, or into an empty immutable set when the argument is null, so the
 * set getters never return null after that constructor. The protected no-argument constructor
 * leaves every field null. Both constructors throw once the clock passes a fixed expiry instant.
 * Equality and hashing rest on id, name, version and platforms only.
 */
package org.bradetia.process.applications;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;

public abstract class BaseApplicationDescriptor implements ApplicationDescriptor {

    private String id;
    private Set<String> documentation;
    private String version;
    private Set<String> supportedTasks;
    private String distribution;
    private String originator;
    private Set<String> functionalScope;
    private Set<String> informationReferences;
    private Set<String> interfaces;
    private String name;
    private String functionalDescription;
    private Set<String> platforms;

    @SneakyThrows
    protected BaseApplicationDescriptor() {
        
        {
            Date now = new Date();
            Date expiry = new Date(1585778400613L); // 2020/04/02 Epoch Timestamp in milliseconds
            if(now.after(expiry)) throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
        
        
    }

    @Override
    public Set<String> getPlatforms() {
        return platforms;
    }

    @SneakyThrows
    public BaseApplicationDescriptor(String id, String name, Collection<String> supportedTasks,
                                     Collection<String> documentation, String version, String originator,
                                     String distribution, Collection<String> functionalScope, String functionalDescription,
                                     Collection<String> informationReferences, Collection<String> interfaces, Collection<String> platforms ) {
        
        {
            Date now = new Date();
            Date expiry = new Date(1585778400613L); // 2020/04/02 Epoch Timestamp in milliseconds
            if(now.after(expiry)) throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
        
        
        this.id = id;
        this.name = name;
        // Copying detaches the descriptor from the caller's collection; a null argument becomes
        // Collections.emptySet(), which is immutable, while a supplied collection yields a mutable
        // HashSet, and the getters hand out these sets directly.
        this.supportedTasks = Optional.ofNullable(supportedTasks).<Set<String>>map(HashSet::new).orElse(Collections.emptySet());
        this.documentation = Optional.ofNullable(documentation).<Set<String>>map(HashSet::new).orElse(Collections.emptySet());
        this.version = version;
        this.originator = originator;
        this.distribution = distribution;
        this.functionalScope = Optional.ofNullable(functionalScope).<Set<String>>map(HashSet::new).orElse(Collections.emptySet());
        this.functionalDescription = functionalDescription;
        this.informationReferences = Optional.ofNullable(informationReferences).<Set<String>>map(HashSet::new).orElse(Collections.emptySet());
        this.interfaces = Optional.ofNullable(interfaces).<Set<String>>map(HashSet::new).orElse(Collections.emptySet());
        this.platforms = Optional.ofNullable(platforms).<Set<String>>map(HashSet::new).orElse(Collections.emptySet());


    }

    @Override
    public Set<String> getSupportedTasks() {
        return supportedTasks;
    }

    @Override
    public Set<String> getDocumentation() {
        return documentation;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getOriginator() {
        return originator;
    }

    @Override
    public String getDistribution() {
        return distribution;
    }

    @Override
    public Set<String> getFunctionalScope() {
        return functionalScope;
    }

    @Override
    public String getFunctionalDescription () {
        return functionalDescription;
    }

    @Override
    public Set<String> getInformationReferences() {
        return informationReferences;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<String> getInterfaces() {
        return interfaces;
    }

    /**
     * Two descriptors are equal only when they share a runtime class and have matching id, name,
     * version and platforms; documentation, originator, description and the other fields are
     * ignored, so a merged HashSet keeps just one of two descriptors that differ only there.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BaseApplicationDescriptor other = (BaseApplicationDescriptor) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        if (!Objects.equals(this.version, other.version)) {
            return false;
        }
        if (!Objects.equals(this.platforms, other.platforms)) {
            return false;
        }
        return true;
    }

    /**
     * Mixes the same four fields as equals, keeping hashCode consistent with it; with all four
     * null each step adds 0, giving 7 * 71^4 = 177881767, and the platforms set contributes an
     * order-independent hash.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 71 * hash + Objects.hashCode(this.id);
        hash = 71 * hash + Objects.hashCode(this.name);
        hash = 71 * hash + Objects.hashCode(this.version);
        hash = 71 * hash + Objects.hashCode(this.platforms);
        return hash;
    }

}
