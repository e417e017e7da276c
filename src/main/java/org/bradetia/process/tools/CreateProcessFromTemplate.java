/*
 * Command-line tool that connects to an information directory, finds the latest version of a named
 * process template in a project, builds a process from it and publishes that process, plus a
 * process instance when a start time is given. main parses options with Getopt and then checks
 * them in order: directory URI, project, name, then the start and end times. Only after those
 * checks does it connect, so bad options stop the run before any connection is opened. The
 * template name is the first non-option argument, and the process and instance are published
 * through a PooledPublisher for the project.
 */
package org.bradetia.process.tools;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.directory.DirectoryUtilities;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.Project;
import org.bradetia.directory.schema.Tiss;
import org.bradetia.objects.ObjectManager;
import org.bradetia.process.ProcessModel;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.getopt.Getopt;
import org.bradetia.util.getopt.LongOpt;
import org.bradetia.util.logging.LoggingSystem;

public class CreateProcessFromTemplate {
    private static final Logger log = Logger.getLogger(CreateProcessFromTemplate.class);

    /**
     * Logs the optional message, then both usage lines at error level; the caller decides whether
     * to exit or return.
     */
    static void usage(String msg)
    {
	if (msg != null)	
	    log.error(msg);
	log.error("usage: java [-cp ...] "+CreateProcessFromTemplate.class.getName()+" -i <is-url> [-u <user>] [-w <password>] -p <project> <template> -n <name> ");
	log.error(" or to get help on usage:");
	log.error("usage: java [-cp ...] "+CreateProcessFromTemplate.class.getName()+" (-h|--help)");
    }
	
    public static void main(String[] args) throws URISyntaxException {

	LoggingSystem.setUp();

	PooledPublisher.setApplicationDetails("publisher for process descriptions and instances",
					      CreateProcessFromTemplate.class, "1", 
					      CreateProcessFromTemplate.class,  "1");

	String name = null;
	String projectName = null;
	String username = null;
	String password = null;
	String isuriStr = null;
	String endTimeStr = null;
	String startTimeStr = null;
	// Both stay null unless -s or -e parse; a null startTime means no process instance is created
	// or published.
	TimeStamp startTime = null;
	TimeStamp endTime = null;
		
	LongOpt[] optDesc = {
	    new LongOpt( "help",     LongOpt.ArgType.NO_ARGUMENT      , null, 'h' ),
	    new LongOpt( "isuri",    LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'i' ),
	    new LongOpt( "name",    LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'n' ),
	    new LongOpt( "project",    LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'p' ),
	    new LongOpt( "username", LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'u' ),
	    new LongOpt( "password", LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'w' ),
	    new LongOpt( "start", LongOpt.ArgType.REQUIRED_ARGUMENT, null, 's' ),
	    new LongOpt( "end", LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'e' ),
	};

	// A colon after a letter in the short-option string marks it as taking an argument, so only -h
	// takes none, matching the LongOpt table.
	Getopt opts = new Getopt("CreateProcessFromTemplate",
				 args,"e:i:hn:p:s:u:w:",
				 optDesc);
		   
	int c;
	// Letters with no case below leave every value unchanged; once getopt returns -1, getOptind
	// points at the first non-option argument.
	while ((c = opts.getopt()) != -1)
	    switch(c) {
	    case 'h':
		usage(null);
		return;
	    case 'i':
		isuriStr = opts.getOptarg();
		break;

	    case 'u':
		username = opts.getOptarg();
		break;
	    case 'w':
		password = opts.getOptarg();
		break;
	    case 'p':
		projectName = opts.getOptarg();
		break;
	    case 'n':
		name = opts.getOptarg();
		break;
	    case 's':
		startTimeStr = opts.getOptarg();
		break;
	    case 'e':
		endTimeStr = opts.getOptarg();
		break;
	    }
	
	// Only the URI is checked for emptiness; project and name are checked for null only, so an
	// empty -p or -n value passes.
	if (StringHelper.isNullOrEmpty(isuriStr)) {
	    usage("<is URI> must be specified");
	    // Exit codes tell the failures apart: 2 no directory URI, 3 no project, 4 no name, 5
	    // unknown project, 6 unknown template, 7 process or instance not published.
	    System.exit(2);
	}

	// A malformed URI throws URISyntaxException out of main before any connection is made.
	URI isURI = new URI(isuriStr);
		
	if (projectName == null) {
	    usage("<project> must be specified");
	    System.exit(3);
	}

	if (name == null) {
	    usage("<name> must be specified");
	    System.exit(4);
	}

	// Parsing uses the default locale's date-time format, so -s and -e must be written in that
	// form; a value holding only a date fails with ParseException.
	DateFormat dt = DateFormat.getDateTimeInstance();
	if (startTimeStr != null) {
	    try {
		startTime = new TimeStamp(dt.parse(startTimeStr));
	    } catch (ParseException pex) {
		log.error("value for start is not recognized as a valid time: "+pex);
		// Returns instead of calling System.exit, so none of the listed exit codes is used;
		// nothing has been opened yet.
		return;
	    }
	}

	if (endTimeStr != null) {
	    if (startTimeStr == null) {
		log.error("specifying end without start is not allowed");
		return;
	    }
	    try {
		endTime = new TimeStamp(dt.parse(endTimeStr));
	    } catch (ParseException pex) {
		log.error("value for end is not recognized as a valid time: "+pex);
		return;
	    }
	}

	// Only the first argument after the options is read as the template name; any later ones are
	// ignored.
	int index = opts.getOptind();

	if (index < args.length) {
	    String ptName = args[index];
	    InformationDirectory infodir = InformationServer.connect(isURI,username,
								     password == null ? null : password.toCharArray());
		        
	    Project project = infodir.getProjectByName(projectName);	    

	    if (project == null) {
		usage("no such project: "+projectName);
		System.exit(5);
	    }
	    IOTypeExtent ptIot = project.getIOTypeExtent(ProcessTemplate.class.getName());
	    // Matches templates whose cn equals the given name and keeps their last versions; the list
	    // can be empty.
	    List<POID> processTemplPOIDs = DirectoryUtilities.findLastVersions(ptIot,
									       Tiss.tEQ("cn",
											ptName),
									       true);	    
	    ProcessTemplate processTemplate;
	    // An empty list makes get(0) throw IndexOutOfBoundsException, which this RuntimeException
	    // handler turns into exit code 6, as it does for a failed load.
	    try {
		processTemplate = (ProcessTemplate) ObjectManager.getInstance(project).getProjectWorkingSet().loadObject(processTemplPOIDs.get(0),
															 null);
	    } catch (RuntimeException ex) {
		log.error("no template found with name "+ptName,ex);
		infodir.close();
		System.exit(6);
		// Never reached after exit, but lets the compiler treat processTemplate as definitely
		// assigned below.
		return;
	    }
			
	    ProcessModel processModel = new ProcessModel(processTemplate);
		
	    org.bradetia.binding.erm.Process process = processModel.createProcess(name);

	    if (startTime != null) {
		processModel.createProcessInstance(null,
						   null,
						   null,
						   null,
						   startTime,
						   endTime);
	    }
		       
	    PooledPublisher pub = PooledPublisher.getInstance(project);
	    try {
		// A publishing failure ends the run with exit code 7, before any instance is published.
		pub.advertiseWithInlineOS(process);
	    } catch (Exception ex) {
		log.error("could not publish process: "+ex);
		infodir.close();
		System.exit(7);
	    }


	    // The instance gets the parsed start time and endTime, which is null when -e was not
	    // given.
	    if (startTime != null) {
		ProcessInstance processInstance = processModel.createProcessInstance(null,
										     null,
										     null,
										     null,
										     startTime,
										     endTime);
		try {
		    pub.advertiseWithInlineOS(processInstance);
		} catch (Exception ex) {
		    log.error("could not publish process instance: "+ex);
		    infodir.close();
		    System.exit(7);
		}
	    }
			
	    infodir.close();
	    return;
	}

	// Reached when no positional argument follows the options; main then returns normally.
	usage("no process template name specified");	 
    }
}
