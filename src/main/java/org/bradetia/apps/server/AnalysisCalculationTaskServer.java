package org.bradetia.apps.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.Process;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.binding.erm.ProcessTemplate;

/**
 * Remote server running calculation methods on analysis cases: a method's template and an analysis
 * case define a process, the process is executed, and its result is retrieved.
 */
public interface AnalysisCalculationTaskServer extends Remote
{
	/**
	 * create the process of a calculation
	 * @param methodDefinitionPOID the POID of the method's process template
	 * @param analysisCasePOID the POID of the analysis case to calculate
	 * @return the POID of the new process
	 */
	POID<Process> defineInput(POID<ProcessTemplate> methodDefinitionPOID, POID<AnalysisCase> analysisCasePOID) throws RemoteException;

	/**
	 * run a calculation process
	 * @param processPOID the POID of the process made by defineInput
	 * @param env the environment of the run
	 * @return the POID of the process instance run
	 */
	POID<ProcessInstance> execute(POID<Process> processPOID, Map<String, Object> env) throws RemoteException;

	/**
	 * @param processInstancePOID the POID of an executed process instance
	 * @return the POID of its result, or null if it has none
	 */
	POID<EvaluationResult> retrieveResult(POID<ProcessInstance> processInstancePOID) throws RemoteException;
}
