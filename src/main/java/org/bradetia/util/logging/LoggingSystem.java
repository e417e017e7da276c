package org.bradetia.util.logging;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Sets up log4j for the programs.
 */
public final class LoggingSystem
{
	private static boolean setUp = false;

	private LoggingSystem()
	{
	}

	/**
	 * Configures log4j once: unless a configuration already gave the root logger an appender,
	 * logs of level INFO and above go to the console.
	 */
	public static synchronized void setUp()
	{
		if (setUp)
		{
			return;
		}
		setUp = true;
		Logger root = Logger.getRootLogger();
		// An existing configuration is left as it is, its level included.
		if (!root.getAllAppenders().hasMoreElements())
		{
			root.addAppender(new ConsoleAppender(new PatternLayout("%d{ISO8601} %-5p [%t] %c{1} - %m%n"),
				ConsoleAppender.SYSTEM_ERR));
			root.setLevel(Level.INFO);
		}
	}
}
