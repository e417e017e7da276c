package org.bradetia.apps.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Set;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ProcessTemplate;

/**
 * Remote registry of calculation methods: each method name stands for the process template that
 * defines the calculation.
 */
public interface AnalysisCalculationRegistryTaskServer extends Remote
{
	/**
	 * register a calculation method
	 * @param methodName the name of the method
	 * @param definition the POID of the process template defining it
	 * @return the registered definition
	 */
	POID<ProcessTemplate> registerCalculationMethod(String methodName, POID<ProcessTemplate> definition) throws RemoteException;

	/**
	 * @return the names of the registered methods
	 */
	Set<String> listCalculationMethods() throws RemoteException;

	/**
	 * remove a calculation method
	 * @param methodName the name of the method
	 * @return the definition it was registered with
	 */
	POID<ProcessTemplate> unregisterCalculationMethod(String methodName) throws RemoteException;
}
