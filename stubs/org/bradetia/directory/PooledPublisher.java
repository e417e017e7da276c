/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.InformationObjectEntry;

/**
 * The publisher of a context, one per context object. Its RCID is the common name of the
 * context.
 */
public class PooledPublisher implements Publisher
{
	private static final Logger log = Logger.getLogger(PooledPublisher.class);

	private static final Map<Context, PooledPublisher> pool = new HashMap<>();

	private static String applicationDetails = "(unknown application)";

	private final Context context;

	private PooledPublisher(Context context)
	{
		this.context = context;
	}

	/**
	 * @param context the context to publish into
	 * @return the publisher of the context
	 */
	public static synchronized PooledPublisher getInstance(Context context)
	{
		return pool.computeIfAbsent(context, PooledPublisher::new);
	}

	/**
	 * name the application publishing in this run, for the log
	 */
	public static synchronized void setApplicationDetails(String applicationName, Class<?> applicationClass, String applicationVersion, Class<?> accessPointClass, String accessPointVersion)
	{
		applicationDetails = applicationName + " (" + applicationClass.getName() + " " + applicationVersion + ", " + accessPointClass.getName() + " " + accessPointVersion + ")";
	}

	@Override
	public String getRCID()
	{
		return context.getCommonName();
	}

	/**
	 * publish the object into the context: it is stored, with the objects it refers to, as the
	 * latest version under its POID
	 * @param object the object
	 * @return the entry of the published version
	 */
	public InformationObjectEntry advertiseWithInlineOS(InformationObject object)
	{
		InformationObjectEntry entry = context.publish(object);
		synchronized (PooledPublisher.class)
		{
			log.debug(applicationDetails + " published " + object.getPOID() + " in " + context);
		}
		return entry;
	}
}
