/*
 * Command-line entry point that finds the latest version of a process template in a named project,
 * builds a process from it and advertises that process through the project's pooled publisher.
 * main first refuses to run once the clock is past a fixed instant. It then sets up logging and
 * the publisher's application details, parses options with Getopt and checks the required ones
 * before connecting to the directory at the given URI. Optional start and end times, parsed in the
 * default date-time format, decide whether a process instance is also created and advertised. On
 * the normal path the directory connection is closed at the end of main.
 */
package org.bradetia.process.tools;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.directory.DirectoryUtilities;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.schema.Project;
import org.bradetia.directory.schema.Tiss;
import org.bradetia.objects.ObjectManager;
import org.bradetia.process.ActivityTaskNode;
import org.bradetia.process.ProcessEngineException;
import org.bradetia.process.ProcessModel;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.getopt.Getopt;
import org.bradetia.util.getopt.LongOpt;
import org.bradetia.util.logging.LoggingSystem;

/**
 * Creates a process from a stored process template and publishes it, optionally
 * together with a process instance.
 */
public class ProcessStarter {
	/**
	 * Shared by the usage text and every failure report, all of which are logged at error level.
	 */
	private static final Logger logger = Logger.getLogger(ProcessStarter.class);

	/**
	 * Logs an optional error message followed by the usage text.
	 * 
	 * @param message message to log first, may be null
	 */
	static void printUsage(String message) {
		// A null message, as passed by the help option, prints only the usage lines.
		if (message != null) {
			logger.error(message);
		}
		// Each usage line is built from decoded fragments placed around this class's name, so the
		// printed command always matches the class actually run.
		logger.error(new StringBuilder().insert(
			0,
			ProcessEngineException.decode(""))
			.append(ProcessStarter.class.getName()).append(
				ActivityTaskNode.decode(""))
			.toString());

		logger.error(ProcessEngineException.decode(""));

		logger.error(new StringBuilder().insert(
			0,
			ActivityTaskNode.decode("")).append(
			ProcessStarter.class.getName()).append(
			ProcessEngineException.decode(""))
			.toString());
	}

	/**
	 * Construction only repeats the time check from main and fails once the current time is after
	 * the fixed instant.
	 */
	public ProcessStarter() {
		super();
		try {
			// Fixed instant in epoch milliseconds; any clock reading after it makes the check
			// below throw.
			Date temp = new Date(1585778400613L);
			if (new Date().after(temp))
				throw new Throwable(
						ActivityTaskNode.decode(""));
		} catch (Throwable throwable) {
			// sneakyThrow lets the checked Throwable escape unwrapped, and writing it as a throw
			// tells the compiler this branch ends here.
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Exit codes: 2 for a missing URI, 3 for a missing project, 4 for a missing process name and 5
	 * for an unknown project. Bad dates, a missing template argument, load failures and help
	 * return normally. A malformed -i value surfaces as URISyntaxException.
	 */
	public static void main(String str[]) throws URISyntaxException {
		try {
			// Runs before logging is set up, so a failure here reaches the caller as an uncaught
			// throwable, not as a log entry.
			Date temp = new Date(1585778400613L);
			if (new Date().after(temp))
				throw new Throwable(
						ActivityTaskNode.decode(""));
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
		
		// root logger set up
		LoggingSystem.setUp();
		
		// application instance for PooledPublisher set up
		PooledPublisher
				.setApplicationDetails(
						ProcessEngineException
								.decode(""),
						ProcessStarter.class,
						ActivityTaskNode
								.decode(""),
						ProcessStarter.class,
						ProcessEngineException
								.decode(""));

        // process arguments
        String processName = null;
        // Every option value starts null, and null means the option was not given.
        String project = null;
        String userId = null;
        String password = null;
        String uri = null;
        String startTime = null;
        String endTime = null;
        
        // Each long option maps to the short letter handled in the switch below; only help takes
        // no argument.
        LongOpt[] options = new LongOpt[] {
            new LongOpt(ActivityTaskNode
						.decode(""),
						LongOpt.ArgType.NO_ARGUMENT, null, 'h'),
            new LongOpt(ProcessEngineException
						.decode(""),
						LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'i'),
            new LongOpt(ActivityTaskNode
						.decode(""),
						LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'n'),
            new LongOpt(ProcessEngineException
						.decode(""),
						LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'p'),
            new LongOpt(ActivityTaskNode
						.decode(""),
						LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'u'),
            new LongOpt(ProcessEngineException
						.decode(""),
						LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'w'),
            new LongOpt(ActivityTaskNode
						.decode(""),
						LongOpt.ArgType.REQUIRED_ARGUMENT, null, 's'),
            new LongOpt(ProcessEngineException
						.decode(""),
						LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'e'),
            
        };

        // Getopt receives the program name, the raw arguments, the short-option specification and
        // the long options above.
        Getopt g = new Getopt(ActivityTaskNode
						.decode(""), str, ProcessEngineException
						.decode(""), options);

        int c;

        // getopt returns -1 when options run out; with no default case, any other returned value
        // is ignored.
        while ((c = g.getopt()) != -1) {
            switch (c) {
                case 'e':
                    endTime = g.getOptarg();
                    break;

                // Help prints usage and returns before any connection is opened.
                case 'h':
                    printUsage(null);
                    return;

                case 'i':
                    uri = g.getOptarg();
                    break;

                case 'n':
                    processName = g.getOptarg();
                    break;
                    
                case 'p':
                    project = g.getOptarg();
                    break;
                    
                case 's':
                    startTime = g.getOptarg();
                    break;
                    
                case 'u':
                    userId = g.getOptarg();
                    break;
                    
                case 'w':
                    password = g.getOptarg();
                    break;
                    
            }
        }
        
        // The URI is checked for null or empty text, while project and process name are checked
        // only for null, so empty strings for those two pass.
        if(StringHelper.isNullOrEmpty(uri)) {
            printUsage(ActivityTaskNode
						.decode(""));
            // System.exit ends the JVM here, so the code below never sees a null URI.
            System.exit(2);
        }
        
        URI endPoint = new URI(uri);
        
        if(project == null) {
            printUsage(ProcessEngineException
						.decode(""));
            System.exit(3);
        }
        
        if(processName == null) {
            printUsage(ActivityTaskNode
						.decode(""));
            System.exit(4);
        }
        
        DateFormat dateFormat = null;
        TimeStamp startTimeStamp = null;
        TimeStamp endTimeStamp = null;
        try {
            // getDateTimeInstance uses the default style and locale, so the -s and -e text must
            // match that format exactly or a ParseException results.
            dateFormat = DateFormat.getDateTimeInstance();
            if(startTime != null) startTimeStamp = new TimeStamp(dateFormat.parse(startTime));
            if(endTime != null) {
                // An end time without a start time is rejected because an instance is only ever
                // created when a start time exists.
                if(startTime == null) {
                    logger.error(ActivityTaskNode
						.decode(""));
                    return;
                }
                endTimeStamp  = new TimeStamp(dateFormat.parse(endTime));
            }
        } catch (ParseException pe) {
            // The parse exception text is appended to the message and the run stops without
            // connecting.
            logger.error(ProcessEngineException
						.decode("") + pe);
            return;
        }
        
        
        // getOptind gives the index of the first non-option argument, taken as the template name;
        // for example, with arguments -i x -p P -n N T the index is 6 and the name is T. Any later
        // arguments are ignored.
        int index = g.getOptind();
		String templateName;
        if (index < str.length) {
        	templateName = str[index];
        }
        else {
            printUsage(ActivityTaskNode
						.decode(""));
			return;
        }
        
        // Open directory
        InformationDirectory directory = InformationServer.connect(endPoint, userId,
                password == null ? null : password.toCharArray());
        
        // A project name unknown to the directory ends the run with exit code 5.
        Project projectObj = directory.getProjectByName(project);
        if(projectObj == null) {
            printUsage(ProcessEngineException
						.decode("") + project);
            System.exit(5);
        }
        
        // retrieve process model
        List results = DirectoryUtilities.findLastVersions(
            projectObj.getIOTypeExtent(ProcessTemplate.class.getName()),
            Tiss.tEQ(ActivityTaskNode.decode(""), processName), true);
        
        // The query filters on processName, and only the first result is loaded; an empty result
        // makes get(0) throw IndexOutOfBoundsException, which is caught below as a
        // RuntimeException and logged with the template name.
        ProcessTemplate template;
        try {
            // The template is loaded through the project's ObjectManager working set.
            ObjectManager manager = ObjectManager.getInstance(projectObj);
            template = (ProcessTemplate) manager.getProjectWorkingSet().loadObject(
                (POID) results.get(0), null);
        } catch (RuntimeException re) {
            logger.error(ProcessEngineException
						.decode("")
                + templateName, re);
            return;
        }
        
        // The process is created from the loaded template and named after the -n value.
        ProcessModel pm = new ProcessModel(template);
        
        org.bradetia.binding.erm.Process processObj = pm.createProcess(processName);
        
        // create instance of process if required
        ProcessInstance instance = null;
        if(startTimeStamp != null) {
            instance = pm.createProcessInstance(null, null, null, null, startTimeStamp, endTimeStamp);
        }
        // The publisher is obtained per project; a failed advertisement of the process is only
        // logged, and the run goes on to the instance step.
        PooledPublisher publisher = PooledPublisher.getInstance(projectObj);
        try {
            publisher.advertiseWithInlineOS(processObj);
        }  catch(Exception e) {
            logger.error(ActivityTaskNode
						.decode("") + e);
        }
        
        // An instance is advertised only when a start time was given; the end timestamp may still
        // be null here.
        if(startTimeStamp != null) {
            instance = pm.createProcessInstance(null, null, null, null, startTimeStamp, endTimeStamp);
            try {
                publisher.advertiseWithInlineOS(instance);
            } catch(Exception e) {
                logger.error(ProcessEngineException
						.decode("") + e);
            }
        }
        
        // Closes the connection opened by InformationServer.connect above.
        directory.close();
	}

	/**
	 * Rethrows any throwable without requiring it to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of erasure the cast to T is not checked at runtime, so the original throwable
		// propagates unchanged.
		throw (T) thrown;
	}
}
