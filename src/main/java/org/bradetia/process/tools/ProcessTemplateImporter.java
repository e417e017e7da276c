/*
 * Command-line entry point that reads a process template definition from a file, optionally sets
 * its description and stores it persistently in a named project. main applies the same
 * fixed-instant run check, sets up logging and publisher application details, parses options with
 * Getopt and connects to the directory at the -i URI. The file, named by the first non-option
 * argument, is loaded through a ProcessModel bound to the project's ObjectManager. The same
 * manager then makes the template persistent and commits its current transaction.
 */
package org.bradetia.process.tools;

import bsh.EvalError;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.process.ActivityTaskNode;
import org.bradetia.process.ProcessModel;
import org.bradetia.process.StringDecoder;
import org.bradetia.util.StringHelper;
import org.bradetia.util.getopt.Getopt;
import org.bradetia.util.getopt.LongOpt;
import org.bradetia.util.logging.LoggingSystem;

/**
 * Imports a process model into a project.
 */
public class ProcessTemplateImporter {
	/**
	 * Shared by the usage text and all failure reports, which are logged at error level.
	 */
	private static final Logger logger = Logger.getLogger(ProcessTemplateImporter.class);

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
		logger.error(new StringBuilder().insert(
			0,
			StringDecoder
				.decode(""))
			.append(ProcessTemplateImporter.class.getName()).append(
				ActivityTaskNode.decode(""))
			.toString());

		logger.error(StringDecoder
			.decode(""));

		logger.error(new StringBuilder()
			.insert(
				0,
				ActivityTaskNode
					.decode("")).append(
			ProcessTemplateImporter.class.getName())
			.append(StringDecoder.decode(""))
			.toString());
	}

	/**
	 * Construction only repeats the time check from main and fails once the current time is after
	 * the fixed instant.
	 */
	public ProcessTemplateImporter() {
		super();
		try {
			Date temp = new Date(1585778400613L);
			if (new Date().after(temp))
				throw new Throwable(
						ActivityTaskNode.decode(""));
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public static void main(String str[]) throws URISyntaxException
    {
		// Runs before logging is set up, so a failure here reaches the caller as an uncaught
		// throwable.
		try {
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
						StringDecoder
								.decode(""),
						ProcessTemplateImporter.class,
						ActivityTaskNode
								.decode(""),
						ProcessTemplateImporter.class, StringDecoder
								.decode(""));

        // process arguments
        String description = null;
        // Every option value starts null, meaning not given; description stays optional
        // throughout.
        String project = null;
        String userId = null;
        String password = null;
        String uri = null;
        
        // Each long option maps to the short letter handled in the switch below; only help takes
        // no argument.
        LongOpt[] options = new LongOpt[] {
            new LongOpt(ActivityTaskNode
						.decode(""),
						LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'd'),
            new LongOpt(StringDecoder
						.decode(""),
						LongOpt.ArgType.NO_ARGUMENT, null, 'h'),
            new LongOpt(ActivityTaskNode
						.decode(""),
						LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'i'),
            new LongOpt(StringDecoder
						.decode(""),
						LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'p'),
            new LongOpt(ActivityTaskNode
						.decode(""),
						LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'u'),
            new LongOpt(StringDecoder
						.decode(""),
						LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'w'),
        };

        Getopt g = new Getopt(ActivityTaskNode
						.decode(""), str, StringDecoder
						.decode(""), options);

        int c;

        // getopt returns -1 when options run out; any value without a case is ignored.
        while ((c = g.getopt()) != -1) {
            switch (c) {
                case 'd':
                    description = g.getOptarg();
                    break;

                case 'h':
                    printUsage(null);
                    return;

                case 'i':
                    uri = g.getOptarg();
                    break;

                case 'p':
                    project = g.getOptarg();
                    break;
                    
                case 'u':
                    userId = g.getOptarg();
                    break;
                    
                case 'w':
                    password = g.getOptarg();
                    break;
            }
        }
        
        // An empty or missing URI ends the run with exit code 2 before new URI can fail on it.
        if(StringHelper.isNullOrEmpty(uri)) {
            printUsage(ActivityTaskNode
						.decode(""));
            System.exit(2);
        }
        
        URI endPoint = new URI(uri);
        
        // Only null is rejected here, with exit code 3, so an empty project name passes to the
        // directory lookup.
        if(project == null) {
            printUsage(StringDecoder
						.decode(""));
            System.exit(3);
        }
        
        // The first non-option argument is the template file path; for example, with arguments -i
        // x -p P file the index is 4. Any later arguments are ignored.
        int index = g.getOptind();
		String fileStr;
        if (index < str.length) {
            fileStr = str[index];
        }
        else {
            printUsage(ActivityTaskNode
						.decode(""));
			return;
        }
        
        // Open directory
        InformationDirectory directory = InformationServer.connect(endPoint, userId,
                password == null ? null : password.toCharArray());
        
        // A project name unknown to the directory ends the run with exit code 4.
        Project projectObj = directory.getProjectByName(project);
        if(projectObj == null) {
            printUsage(StringDecoder
						.decode("") + project);
            System.exit(4);
        }
        
        // This one manager both loads the template and persists it, so the template is stored in
        // the same project it was read into.
        ObjectManager manager = ObjectManager.getInstance(projectObj);
        
        // create template
        File file = new File(fileStr);
        ProcessTemplate template;
        try {
            // loadProcessTemplate can throw IOException when reading the file or EvalError when
            // evaluating its content; both are handled the same way below.
            ProcessModel pm = new ProcessModel(manager);
            template = pm.loadProcessTemplate(file);
        } catch(IOException ioe) {
            logger.error(ActivityTaskNode
						.decode("") + fileStr
					+ StringDecoder
						.decode("") + ioe);
			// The directory is closed before exiting because System.exit skips the close at the
			// end; the return after it only satisfies the compiler's definite assignment of
			// template.
			directory.close();
			System.exit(5);
			return;
        } catch (EvalError evex) {
            logger.error(ActivityTaskNode
						.decode("") + fileStr
					+ StringDecoder
						.decode("") + evex);
			directory.close();
			System.exit(5);
			return;
        }
        
        // set description
        if(description != null) {
            // The description replaces the template's own only when -d was given.
            template.setDescription(description);
        }
        
        // save into system
        try {
            // A RuntimeException from persisting or committing is only logged, after which the
            // directory is still closed and main returns normally.
            manager.makePersistent(template);
            manager.currentTransaction().commit();
        } catch(RuntimeException re) {
            logger.error(ActivityTaskNode
						.decode("") + re);
        }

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
