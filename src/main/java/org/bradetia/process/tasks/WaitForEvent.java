package org.bradetia.process.tasks;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.event.DirectoryEventListener;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.schema.Project;
import org.bradetia.process.WorkflowTask;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.system.RuntimeContext;
import org.bradetia.util.thread.EventVariable;
import org.bradetia.util.thread.Mutex;

/**
 * WorkflowTask running a WaitForEvent that logs in to a project and
 * waits until an event happens. This tasks catches the event and
 * terminates itself.
 *
 */
public class WaitForEvent<T extends Enum> extends WorkflowTask<T> implements DirectoryEventListener
{
    private static final Logger log = Logger.getLogger(WaitForEvent.class);

    /** The information directory. */
    private InformationDirectory infodir;

    /** The name of the project where to wait for the event. */
    private String projectName = null;

    /** The project. */
    private Project project = null;

    /** The event category to listen for. */
    private EventCategory evc = null;

    /** Timeout to wait for the event. */
    private Long timeout = new Long(0);

    /** Time from which events are considered. */
    private TimeStamp since = null;

    /** communication flag for background thread. */
    private Mutex evFlag = null;

    /** Communication signal for background thread. */
    private EventVariable eventReceived;

    /** Received directory event. */
    private Event dEvent = null;


    /**
     * Creates a new instance of WaitForEvent.
     *
     * @param interactive boolean defining whether the task will be interactive or not
     */
    public WaitForEvent( boolean... interactive )
    {
        super( interactive );
    }

    /**
     * Creates a new instance of WaitForEvent.
     *
     * @param runtimeCtx Runtime context.
     * @param interactive boolean defining whether the task will be interactive or not
     */
    public WaitForEvent( RuntimeContext runtimeCtx, boolean... interactive )
    {
        super( runtimeCtx, interactive );
    }

    public boolean evaluatePreCondition(  )
    {
        if ( project == null )
        {
            signalErrorCondition( new IllegalStateException( "no valid project has been set" ) );
            return false;
        }

        if ( evc == null )
        {
            signalErrorCondition( new IllegalStateException( "no valid eventCategory has been set" ) );
            return false;
        }

        return super.evaluatePreCondition(  );
    }

    /**
     * Connects to the directory and resolves the project here, so a bad environment fails before
     * execute runs.
     */
    public void setEnvironment( final Map<String, ?> envMap )
    {
        super.setEnvironment( envMap );

        URI isURI = null;

        try
        {
            String isURIStr = (String)getEnv( "isuri" );

            if ( StringHelper.isNotEmpty( isURIStr ) )
            {
                isURI = new URI( isURIStr );
            }
        }
        catch ( URISyntaxException ex )
        {
            throw new IllegalArgumentException( "environment does not define a value 'isuri' " );
        }

        // "isurl" is consulted only when "isuri" is missing or empty.
        if ( isURI == null )
        {
            try
            {
                String isURIStr = (String)getEnv( "isurl" );

                if ( StringHelper.isNotEmpty( isURIStr ) )
                {
                    isURI = new URI( isURIStr );
                }
            }
            catch ( URISyntaxException ex )
            {
                throw new IllegalArgumentException( "environment does not define a value 'isuri' " );
            }
        }

        if ( isURI == null )
        {
            throw new IllegalArgumentException( "environment does not define 'isuri' or 'isurl'" );
        }

        // connect to infodir
        infodir = InformationServer.connect( isURI, null, (char[])null );

        // get the project
        projectName = (String)getEnv( "projectName" );

        // Project name comes straight from "projectName"; a missing project stops configuration
        // here.
        project = infodir.getProjectByName( projectName );

        if ( project == null )
        {
            throw new IllegalStateException( "project " + projectName + " not found" );
        }

        // setup the event category
        String evcStr = (String)getEnv( "eventCategory" );
	    log.debug("event category: "+evcStr);

        if ( evcStr != null )
        {
            // An unknown or missing category leaves evc null, which evaluatePreCondition later
            // rejects.
            evc = project.getEventCategory( evcStr );
        }

	    log.debug("project defines event category: "+evc);

        // setup timeout
        String timeoutStr = (String)getEnv( "timeout" );

        if ( timeoutStr != null )
        {
            // Timeout string must be a decimal number; otherwise NumberFormatException propagates.
            // Stays 0 if not given.
            timeout = new Long( timeoutStr );
        }

        String sinceStr = (String)getEnv( "since" );

        if ( sinceStr != null )
        {
            // "since" is read as a numeric value for TimeStamp; without it execute uses the
            // current time, so earlier events are ignored.
            since = new TimeStamp( Long.parseLong( sinceStr ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEvent( InformationDirectory infodir, DirectoryEntry scope, Event event )
    {
        // Signals the waiting thread for every event delivered, but stores it only when its
        // category is an instance of the same class as evc.
        try
        {
            // watch only for matching event category
            if ( evc.getClass(  ).isInstance( event.getCategory(  ) ) )
            {
                // store event
                dEvent = event;
            }

            try
            {
                // Taking the mutex first means the signal cannot be sent before execute has
                // started waiting, since execute holds the mutex until the wait releases it.
                evFlag.acquire(  );

                // signal success
                eventReceived.signal(  );
            }
            finally
            {
                evFlag.release(  );
            }
        }
        catch ( InterruptedException | RuntimeException ex )
        {
            signalErrorCondition( ex );
        }
    }

    protected void execute() throws Throwable
    {
        if ( since == null )
        {
            since = new TimeStamp(  );
        }

        // define variables
        evFlag = new Mutex(  );
        // The event variable is bound to evFlag, so the timed wait gives up the mutex while
        // waiting.
        eventReceived = new EventVariable( evFlag );

        try
        {
            // acquire lock
            evFlag.acquire(  );

            // register ourselves to get notification of the event
            project.addEventListener( this, evc, since );

            // watch the event flag
            eventReceived.timedWaitForSignal( timeout );

            // setup return value
            if ( dEvent == null )
            {
                // A timeout is reported only if the listener has not already signalled an error.
                if ( !isErrorPending(  ) )
                {
                    throw new InterruptedException( "wait timed out" );
                }
            }
            else
            {
                outputs.put( "project", project );
                outputs.put( "event", dEvent );
            }
        }
        finally
        {
            // remove this listener from the project
            project.removeEventListener( this );
            // Listener removal comes first so no further event can try to take the mutex after
            // this task is done.
            evFlag.release(  );
        }
    }
}
