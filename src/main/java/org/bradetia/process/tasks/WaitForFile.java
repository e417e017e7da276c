package org.bradetia.process.tasks;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.bradetia.process.WorkflowTask;
import org.bradetia.util.system.RuntimeContext;

/**
 * WorkflowTask running a WaitForFile that waits until a file is created.
 */
public class WaitForFile extends WorkflowTask
{
    /**
     * WaitForFile polls for the named file until it exists, the timeout passes, or the thread is
     * interrupted.
     */
    private String filename = null;

	/** Timeout to wait for the file. */
	private Long timeout = new Long(0);

	private	Long interval = 1000L;

    /**
     * Creates a new instance of WaitForFile.
     *
     * @param interactive boolean defining whether the task will be interactive or not
     */
    public WaitForFile( boolean... interactive )
    {
        super( interactive );
    }

    /**
     * Creates a new instance of WaitForFile.
     *
     * @param runtimeCtx Runtime context.
     * @param interactive boolean defining whether the task will be interactive or not
     */
    public WaitForFile( RuntimeContext runtimeCtx, boolean... interactive )
    {
        super( runtimeCtx, interactive );
    }

	/**
	 * Returns a unique identifier to use for the task.
	 *
	 * @return The name of the task.
	 */
	public String getName()
	{
		return "WaitForFile";
	}


    public boolean evaluatePreCondition(  )
    {
        // Only the file name is required; interval and timeout have defaults.
        if ( filename == null )
        {
            signalErrorCondition( new IllegalStateException( "no valid project has been set" ) );
            return false;
        }

        return super.evaluatePreCondition(  );
    }

	/**
	 * Reads file name, poll interval and timeout from the environment.
	 *
	 * @param envMap Map with environment WorkFlow process variables.
	 */
	public void setEnvironment(Map envMap)
	{
		super.setEnvironment(envMap);

        filename = (String)getEnv( "filename" );
		String intervalStr = (String)getEnv( "interval" );

		if ( intervalStr != null )
		{
			// Poll interval in milliseconds, default 1000; a non-numeric string throws
			// NumberFormatException.
			interval = new Long( intervalStr );
		}

		// setup timeout
		String timeoutStr = (String)getEnv( "timeout" );

		if ( timeoutStr != null )
		{
			timeout = new Long( timeoutStr );
		}
	}

	protected void execute()
	{
		try
		{
		    File file = new File(filename);
			long endtime = timeout;

			// A timeout of 0 means wait with no limit; otherwise it is milliseconds from now, e.g.
			// 5000 gives up about five seconds after start.
			if (endtime == 0) endtime = Long.MAX_VALUE;
			else endtime += System.currentTimeMillis();

			// On timeout or interrupt the method returns with no "file" output and an error
			// signalled.
			while (endtime > System.currentTimeMillis()) {
				if (file.exists()) {
					outputs.put("file",file);
					return;
				}
				try {
					Thread.sleep(interval);
				}
				catch (InterruptedException irex) {
					// stop waiting when interrupted
					Thread.currentThread().interrupt();
					throw irex;
				}
			}
			throw new TimeoutException("file " + filename + " did not appear within " + timeout + " ms");

		}
		catch(Exception ex)
		{
			if(!isErrorPending()) { signalErrorCondition(ex); }
		}
	}

}
