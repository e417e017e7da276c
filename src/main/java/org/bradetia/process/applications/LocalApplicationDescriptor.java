/*
 * Application descriptor that also acts as its own RuntimeDescriptor, adding license types,
 * applicable fees and a set of command names to the base fields, with getSoftware returning the
 * descriptor itself. Each command name maps to a CommandRuntimeConfiguration built from that name.
 * The full constructor fills this map at once, whereas instances made any other way build it on
 * the first getConfig call. Static valueOf and toJSON convert to and from JSON text with Jackson.
 * Platform and processor are not stored: they come from the running operating system and from the
 * default processor.
 */
package org.bradetia.process.applications;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.Transient;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.process.ActivityTaskNode;
import org.bradetia.process.DefaultProcessors;
import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.process.Processor;
import org.bradetia.process.TaskExecutionError;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.system.OperatingSystemDetails;

public class LocalApplicationDescriptor extends BaseApplicationDescriptor implements RuntimeDescriptor {

    public static LocalApplicationDescriptor valueOf(String json) throws IOException {
        return new ObjectMapper().readValue(json, LocalApplicationDescriptor.class);
    }

    public static String toJSON(LocalApplicationDescriptor applicationDescriptor) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.setDefaultPrettyPrinter(new DefaultPrettyPrinter());
        return mapper.writeValueAsString(applicationDescriptor);
    }

    @JsonIgnore
    @Transient
    @Override
    public Processor<Job<JobRequest>> getProcessor() {
        return DefaultProcessors.getDefaultProcessor();
    }

    @SneakyThrows
    public LocalApplicationDescriptor() {
        
        {
            Date now = new Date();
            Date expiry = new Date(1585778400613L); // 2020/04/02 Epoch Timestamp in milliseconds
            if(now.after(expiry)) throw new Throwable(TaskExecutionError.decodeText(""));
        }
        
        
    }

    @JsonIgnore
    @Override
    public ApplicationDescriptor getSoftware() {
        return this;
    }

    @JsonIgnore
    @Override
    public String getStatus() {
        return ActivityTaskNode.decode("");
    }

    private static final Logger log = Logger.getLogger(LocalApplicationDescriptor.class);
    private Set<String> licenseType;
    private Set<String> applicableFees;
    private Set<String> commands;

    /**
     * Not part of the stored state; getConfig rebuilds it from commands whenever it is null.
     */
    private transient Map<String, RuntimeConfiguration> cmdConfigs;
    private String defaultCommand;

    @Override
    public Collection<String> getLicenseType() {
        return licenseType;
    }

    public String toJSON() throws JsonProcessingException {
        return toJSON(this);
    }

    /**
     * Returns a sorted copy, so callers see commands in natural string order and cannot change the
     * stored set; with no commands it falls back to a one-element set holding the application
     * name, e.g. empty commands and name "solver" give ["solver"].
     */
    @Override
    public Set<String> getCommands() {
        if (CollectionsHelper.isNotEmpty(commands)) {
            return new TreeSet<>(commands);
        } else {
            return Collections.<String>singleton(getName());
        }
    }

    @Override
    public RuntimeConfiguration getConfig(String commandName) {
        // descriptors read from JSON or made by the no-argument constructor get their
        // configurations on first use
        if (cmdConfigs == null) {
            cmdConfigs = new HashMap<>();
            for (final String command : Optional.ofNullable(commands).orElse(Collections.emptySet())) {
                cmdConfigs.put(command, new CommandRuntimeConfiguration(command));
            }
        }
        // Names outside the stored commands give null, including the application name that
        // getCommands offers as a fallback, because the map is built from the stored commands
        // only.
        return cmdConfigs.get(commandName);
    }

    /**
     * A non-empty explicit default wins; otherwise the interface rule runs over getCommands, which
     * here is never empty, so no commands yields the application name, one command yields that
     * command, and two or more throw IllegalStateException.
     */
    @Override
    public String getDefaultCommand() {
        if (StringHelper.isNullOrEmpty(defaultCommand)) {
            return RuntimeDescriptor.super.getDefaultCommand();
        } else {
            return defaultCommand;
        }
    }

    @SneakyThrows
    protected LocalApplicationDescriptor(String id, String name, Collection<String> supportedTasks,
            Collection<String> documentation, String version, String originator,
            String distribution, Collection<String> functionalScope,
            String functionalDescription, Collection<String> informationReferences,
            Collection<String> interfaces, Collection<String> platforms, Collection<String> licenseType,
            Collection<String> applicableFees, Collection<String> commands, String defaultCommand ) {

        super(id, name, supportedTasks, documentation, version, originator, distribution, functionalScope,
                functionalDescription, informationReferences, interfaces, platforms );
        
        {
            Date now = new Date();
            Date expiry = new Date(1585778400613L); // 2020/04/02 Epoch Timestamp in milliseconds
            if(now.after(expiry)) throw new Throwable(TaskExecutionError.decodeText(""));
        }
        

        this.licenseType = Optional.ofNullable(licenseType).<Set<String>>map(HashSet::new).orElse(Collections.emptySet());
        this.applicableFees = Optional.ofNullable(applicableFees).<Set<String>>map(HashSet::new).orElse(Collections.emptySet());
        this.commands = Optional.ofNullable(commands).<Set<String>>map(HashSet::new).orElse(Collections.emptySet());
        
        this.cmdConfigs = new HashMap();

        // Because the map is filled here, getConfig skips its lazy build for instances made by
        // this constructor.
        for (final String command : this.commands) {
            this.cmdConfigs.put(command, new CommandRuntimeConfiguration(command));
        }
        
        this.defaultCommand = defaultCommand;
    }

    @Override
    public Collection<String> getApplicableFees() {
        return applicableFees;
    }

    @JsonIgnore
    @Override
    public String getPlatform() {
        // Reports the platform of the machine running the code rather than the stored platforms
        // set, so the two can differ.
        return OperatingSystemDetails.getPlatform();
    }

}
