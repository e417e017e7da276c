/*
 * Workflow task base that starts a Java application in the same JVM by reflection. The constructor
 * loads the application class, and an optional configuration class, by name and looks up its
 * public main(String[]). setUpArgs builds a command line from the task environment and the given
 * directory contexts, and invokeApplication calls main with that list. Subclasses must fill args,
 * through setUpArgs or setArgs, before invokeApplication runs. The class's own static main is a
 * small test application that logs its arguments, sleeps three seconds and fails on --error.
 */
package org.bradetia.process.tasks;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.process.WorkflowTask;
import org.bradetia.util.config.Configuration;

public abstract class ApplicationRunner extends WorkflowTask<Enum> 
{
    private static final Logger log = Logger.getLogger(ApplicationRunner.class);

    private Class applicationClass;
    private Class<? extends Configuration> configClass;

    private Method mainMethod;

    protected List<String> args;
    
    /**
     * Contexts given to the constructor, searched in order; for each lookup the first context of
     * the wanted type wins.
     */
    private final List<Context> contexts;

    
    public ApplicationRunner( String applicationClassName, 
                              String configClassName,
                              Context... contexts ) 
    {
        super();

        try 
        {
            // A null config class name is allowed and leaves configClass null; any lookup failure
            // below, including a missing main(String[]), surfaces as IllegalStateException with
            // the cause kept.
            if (configClassName == null)
                setConfigClass(null);
            else
                setConfigClass((Class<Configuration>)Class.forName(configClassName));
            setApplicationClass(Class.forName(applicationClassName));

            // getMethod finds only a public main taking exactly String[]; it is resolved once here
            // so each run reuses it.
            mainMethod = getApplicationClass().getMethod("main", String[].class);

        }
        catch(ClassNotFoundException|NoSuchMethodException|RuntimeException ex) 
        {
            throw new IllegalStateException("could not load application class or config", ex);
        }
        
        this.contexts = Arrays.asList(contexts);
    }
    
    public final Class getApplicationClass() 
    {
        return applicationClass;
    }

    private void setApplicationClass(Class applicationClass)
    {
        this.applicationClass = applicationClass;
    }

    public final Class<? extends Configuration> getConfigClass() 
    {
        return configClass;
    }

    private void setConfigClass(Class<? extends Configuration> configClass) 
    {
        this.configClass = configClass;
    }

    public List<String> getArgs() 
    {
        return args;
    }

    public void setArgs(List<String> args) 
    {
        this.args = args;
    }

    public Organization getOrganization() 
    {
        // Returns the first Organization among the contexts, or null when none is one.
        return contexts.stream()
                .filter( c -> c instanceof Organization)
                .map(Organization.class::cast)
                .findFirst()
                .orElse(null);
    }
    
    public Project getProject() 
    {
        return contexts.stream()
                .filter( c -> c instanceof Project)
                .map(Project.class::cast)
                .findFirst()
                .orElse(null);
    }

    protected void setUpArgs() throws Throwable 
    {
        // Rebuilds the list from scratch, so calling it again drops any earlier args. Options are
        // added as flag/value pairs in a fixed order; e.g. with a process instance and only a
        // project named P the list is --embedded, --process, <id>, --project, P.
        args = new ArrayList<>();

        args.add("--embedded");
        
        POID<ProcessInstance> processInstancePOID = (POID<ProcessInstance>)getEnv("processInstance");
        
        if(processInstancePOID != null)
        {
            args.add("--process");
            args.add(processInstancePOID.getFullID());
        }

        // Only the first context's information directory is used.
        InformationDirectory infodir = contexts.stream().map(DirectoryEntry::getInfoDir).findFirst().orElse(null);

        if(infodir != null) 
        {
            args.add("--isuri");
            args.add(infodir.getServerURI().toString());

            args.add("--username");
            args.add(infodir.getUserId());
        }

        Project project = getProject();
        if(project != null) 
        {
            args.add("--project");
            args.add(project.getCommonName());

            // The product context is optional; --prodCtx is added only when the project has one
            // with a name.
            String productName = Optional.ofNullable(project.getProductContext()).map(DirectoryEntry::getCommonName).orElse(null);
            
            if(productName != null) 
            {
                args.add("--prodCtx");
                args.add(productName);
            }
        }

        Organization organization = getOrganization();
        if(organization != null) 
        {
            args.add("--orgName");
            args.add(organization.getCommonName());
        }
    }
    

    protected void invokeApplication()
    {
        try 
        {
            // main is static, so the receiver is null; the String[] is wrapped in an Object[] so
            // it reaches main as its single argument instead of being spread as the varargs list.
            // A null args list fails here and is rethrown as IllegalStateException.
            mainMethod.invoke(null, new Object[]{ getArgs().toArray(new String[getArgs().size()]) });
        }
        catch(InvocationTargetException ex) 
        {
            // Exceptions thrown by main itself are unwrapped so the reported cause is the
            // application's own.
            throw new IllegalStateException("while executing application "+getApplicationClass().getSimpleName(), ex.getCause());
        }
        catch(IllegalAccessException|RuntimeException ex) 
        {
            throw new IllegalStateException("while executing application "+getApplicationClass().getSimpleName(), ex);                
        }
    }

    public static void main(String[] args) 
    {
        log.info("running dummy task with args: "+Arrays.asList(args));

        // Any --error argument makes the run fail at once, before the sleep.
        for(String arg : args)
            if(arg.equals("--error"))
                throw new IllegalStateException("this is a generated error for testing error situations");

        try 
        {
            log.info("will now sleep for 3 secs.");
            Thread.sleep(3000);
            log.info("sleep finished, will now exit");    
        }
        catch(InterruptedException ex) 
        {
            log.warn("dummy application thread was interupted", ex);
        }
    }
}
