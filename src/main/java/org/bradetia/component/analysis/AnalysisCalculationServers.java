package org.bradetia.component.analysis;

import java.net.URI;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.apache.log4j.Logger;
import org.bradetia.apps.server.AnalysisCalculationRegistryTaskServer;
import org.bradetia.apps.server.AnalysisCalculationTaskServer;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.schema.Project;

/**
 * Starts the analysis calculation servers: creates an RMI registry on this machine and binds the
 * calculation method registry and the calculation task server in it, under the names of their
 * remote interfaces. The task server keeps its templates, inputs and results in one project of an
 * information directory.
 */
public class AnalysisCalculationServers
{
	private static final Logger log = Logger.getLogger(AnalysisCalculationServers.class);

	/**
	 * @param args the port of the RMI registry, the URI of the information directory and the name
	 *      of the project
	 */
	public static void main(String[] args) throws Exception
	{
		// A wrong argument count exits with status 2; a non-numeric port fails on the next line
		// with NumberFormatException.
		if (args.length != 3)
		{
			System.err.println("usage: AnalysisCalculationServers port directory-uri project");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		Project project = InformationServer.connect(new URI(args[1]), System.getProperty("user.name"), null).getProjectByName(args[2]);

		// createRegistry starts a registry inside this JVM and fails if the port is already in
		// use; the exported servers keep the JVM running after main returns.
		Registry registry = LocateRegistry.createRegistry(port);
		AnalysisCalculationRegistryTaskServerImpl acRegistry = new AnalysisCalculationRegistryTaskServerImpl();
		registry.rebind(AnalysisCalculationRegistryTaskServer.class.getName(), acRegistry);
		AnalysisCalculationTaskServerImpl taskServer = new AnalysisCalculationTaskServerImpl(acRegistry, project);
		registry.rebind(AnalysisCalculationTaskServer.class.getName(), taskServer);
		log.info("analysis calculation servers bound in the RMI registry on port " + port);
	}
}
