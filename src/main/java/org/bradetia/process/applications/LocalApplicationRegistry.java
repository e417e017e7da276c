/*
 * Registry of locally installed applications kept in one in-memory set of
 * LocalApplicationDescriptor; it always reports itself as local. The registry can be read from and
 * written to JSON text through Jackson, and loadFrom and saveTo wrap valueOf and toJSON for files.
 * Lookups scan the set linearly, by exact id, or by treating the given name as a regular
 * expression that must match the whole application name.
 */
package org.bradetia.process.applications;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.process.ActivityTaskNode;
import org.bradetia.process.ProcessEngineException;

public class LocalApplicationRegistry implements ApplicationRegistry {

    private static final Logger log = Logger.getLogger(LocalApplicationRegistry.class);

    public static LocalApplicationRegistry valueOf(String json) throws IOException {
        return new ObjectMapper().readValue(json, LocalApplicationRegistry.class);
    }

    public static String toJSON(LocalApplicationRegistry applicationRegistry) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(applicationRegistry);
    }

    @SneakyThrows
    public LocalApplicationRegistry() {
        
        {
            Date now = new Date();
            Date expiry = new Date(1585778400613L); // 2020/04/02 Epoch Timestamp in milliseconds
            if(now.after(expiry)) throw new Throwable(ActivityTaskNode.decode(""));
        }
        
        
        this.id = null;
        this.applications = new HashSet<>();
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public Set<RuntimeDescriptor> findRuntimesFor(ApplicationDescriptor forApp) {
        throw new UnsupportedOperationException(ProcessEngineException.decodeText(""));
    }

    @Override
    public Set<ApplicationDescriptor> getApplications() {
        // The raw cast exposes the stored set itself under the ApplicationDescriptor type, so
        // changes made through the returned set change the registry.
        return (Set) applications;
    }

    @Override
    public String getId() {
        return id;
    }

    private final Set<LocalApplicationDescriptor> applications;

    private final String id;

    @SneakyThrows
    protected LocalApplicationRegistry(String id, Set<LocalApplicationDescriptor> applications) {
        
        {
            Date now = new Date();
            Date expiry = new Date(1585778400613L); // 2020/04/02 Epoch Timestamp in milliseconds
            if(now.after(expiry)) throw new Throwable(ProcessEngineException.decodeText(""));
        }
        
        
        this.id = id;
        // The given set is kept as is, not copied, so caller and registry share it, and
        // addApplication throws if that set cannot be modified.
        this.applications = applications;
    }

    public ApplicationDescriptor addApplication(LocalApplicationDescriptor applicationDescriptor) {
        applications.add(applicationDescriptor);
        return applicationDescriptor;
    }

    public static LocalApplicationRegistry loadFrom(File file) throws IOException {
        // Decodes the bytes with the platform default charset; saveTo encodes with getBytes, also
        // the default charset, so a file written and read on the same platform comes back
        // unchanged.
        return valueOf(new String(Files.readAllBytes(file.toPath())));
    }

    public void saveTo(File file) throws IllegalStateException, IOException {
        String json = null;

        try {
            json = toJSON();
        } catch (final JsonProcessingException e) {
            // A serialization failure turns into an unchecked IllegalStateException whose message
            // ends with the file; write errors pass out as IOException.
            throw new IllegalStateException(ActivityTaskNode.decode("") + file, e);
        }
        Files.write(file.toPath(), json.getBytes());
    }

    public String toJSON() throws JsonProcessingException {
        return toJSON(this);
    }

    @Override
    public ApplicationDescriptor getApplication(String applicationId) {
        // A null applicationId matches nothing and gives null, but a stored descriptor with a null
        // id throws NullPointerException if the scan reaches it.
        return applications.stream().filter(a -> a.getId().equals(applicationId)).findAny().orElse(null);
    }

    @Override
    public Set<ApplicationDescriptor> findApplicationByName(String name) {
        // String.matches needs the whole name to match, so "calc" finds only "calc" while "calc.*"
        // also finds "calculator"; an invalid pattern throws PatternSyntaxException, and when
        // nothing matches the result is an empty set, not null.
        return applications.stream().filter(a -> a.getName().matches(name)).collect(Collectors.toSet());
    }

}
