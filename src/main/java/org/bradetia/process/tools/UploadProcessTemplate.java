/*
 * Command-line tool that reads a PDSL process definition script from a file, turns it into a
 * ProcessTemplate and stores it in a named project of an information directory. main parses
 * options with Getopt, checks the directory URI and project, and then connects. One ObjectManager
 * for the project loads the script through ProcessModel and then persists and commits the
 * resulting template. The script filename is the first non-option argument, and -d replaces the
 * template's description before it is stored.
 */
package org.bradetia.process.tools;

import bsh.EvalError;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.process.ProcessModel;
import org.bradetia.util.StringHelper;
import org.bradetia.util.getopt.Getopt;
import org.bradetia.util.getopt.LongOpt;
import org.bradetia.util.logging.LoggingSystem;

public class UploadProcessTemplate {
    private static final Logger log = Logger.getLogger(UploadProcessTemplate.class);

    /**
     * Logs the optional message, then both usage lines at error level; the caller decides whether
     * to exit or return.
     */
    static void usage(String msg)
    {
	if (msg != null)	
	    log.error(msg);
	log.error("usage: java [-cp ...] "+UploadProcessTemplate.class.getName()+" -i <is-url> [-u <user>] [-w <password>] -p <project> [-d <description>] <pdFilename>");
	log.error(" or to get help on usage:");
	log.error("usage: java [-cp ...] "+UploadProcessTemplate.class.getName()+" (-h|--help)");
    }
	
    public static void main(String[] args) throws URISyntaxException {

	LoggingSystem.setUp();
		
	PooledPublisher.setApplicationDetails("publisher for process templates derived from PDSL scripts",
					      UploadProcessTemplate.class, "1", 
					      UploadProcessTemplate.class,  "1");

	String description = null;
	String projectName = null;
	String username = null;
	String password = null;
	String isuriStr = null;
		
	LongOpt[] optDesc = {
	    new LongOpt( "description", LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'd' ),
	    new LongOpt( "help",     LongOpt.ArgType.NO_ARGUMENT      , null, 'h' ),
	    new LongOpt( "isuri",    LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'i' ),
	    new LongOpt( "project",    LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'p' ),
	    new LongOpt( "username", LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'u' ),
	    new LongOpt( "password", LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'w' )
	};

	// Only -h takes no argument in the short-option string, matching the LongOpt table; letters
	// with no case in the switch below are ignored.
	Getopt opts = new Getopt("UploadProcessTemplate",
				 args,"d:i:hp:u:w:",
				 optDesc);
		   
	int c;
	while ((c = opts.getopt()) != -1)
	    switch(c) {
	    case 'd':
		description = opts.getOptarg();
		break;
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
	    }
	
	if (StringHelper.isNullOrEmpty(isuriStr)) {
	    usage("<is URI> must be specified");
	    // Exit codes: 2 no directory URI, 3 no project, 4 unknown project, 5 unreadable script.
	    System.exit(2);
	}

	URI isURI = new URI(isuriStr);
		
	// Project is checked for null only, so an empty -p value goes on to the directory lookup.
	if (projectName == null) {
	    usage("<project> must be specified");
	    System.exit(3);
	}

		
	// The first argument after the options is the script path; any further ones are ignored.
	int index = opts.getOptind();
		
	if (index < args.length) {
	    String pdFilename = args[index];
			
	    InformationDirectory infodir = InformationServer.connect(isURI,username,
								     password == null ? null : password.toCharArray());
		        
	    Project project = infodir.getProjectByName(projectName);
				
	    if (project == null) {
		usage("no such project: "+projectName);
		System.exit(4);
	    }

	    // The same manager builds the template through ProcessModel and persists it, so the commit
	    // below covers the object the script produced.
	    ObjectManager objManager = ObjectManager.getInstance(project);
			
	    ProcessTemplate processTemplate;
			
	    try {
		ProcessModel pm = new ProcessModel(objManager);
				
		// IOException comes from reading the file and EvalError from evaluating the script; each
		// handler closes the connection before exiting.
		processTemplate = pm.loadProcessTemplate(new File(pdFilename));
	    } catch (IOException ioex) {
		log.error("could not load PDSL process definition from "+pdFilename+": "+ioex);
		infodir.close();
		System.exit(5);
		// Never reached after exit, but lets the compiler treat processTemplate as definitely
		// assigned below.
		return;
	    } catch (EvalError evex) {
		log.error("script error loading PDSL process definition from "+pdFilename+": " +evex);
		infodir.close();
		System.exit(5);
		return;
	    }
			
	    // Without -d, the description set by the script is kept.
	    if (description != null)
		processTemplate.setDescription(description);
						
	    try {
		// Persist first, then commit; a RuntimeException from either is only logged, so the run
		// still closes the connection and returns without a failure exit code.
		objManager.makePersistent(processTemplate);
		objManager.currentTransaction().commit();
	    } catch (RuntimeException ex) {
		log.error("could not publish process template: "+ex);
	    }

			
	    infodir.close();

	    return;
	}

	// Reached when no filename follows the options; main then returns normally.
	usage("no process description filename specified");
		 
    }
}
