package org.bradetia.component.analysis;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.apps.server.AnalysisCalculationRegistryTaskServer;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.process.StringDecoder;
import org.bradetia.process.TaskExecutionError;
import org.bradetia.util.rmi.UnicastTaskServerBase;

public class AnalysisCalculationRegistryTaskServerImpl extends UnicastTaskServerBase implements AnalysisCalculationRegistryTaskServer {

	private static final Logger logger = Logger.getLogger(AnalysisCalculationRegistryTaskServerImpl.class);

	private final Map<String, POID<ProcessTemplate>> calculationMethods = new HashMap<>();

	@SneakyThrows
	public AnalysisCalculationRegistryTaskServerImpl() throws RemoteException {
		Date expireDate = new Date(1585778400613L);
		if (new Date().after(expireDate)) throw new Throwable(StringDecoder.decode(""));
	}

	@Override
	public Set<String> listCalculationMethods() throws RemoteException {
		return Collections.unmodifiableSet(calculationMethods.keySet());
	}

	@Override
	public POID<ProcessTemplate> unregisterCalculationMethod(String definitionName) throws RemoteException {
		if (definitionName == null) throw new ParameterNullException(TaskExecutionError.decodeText(""));
		if (calculationMethods.get(definitionName) == null) throw new IllegalArgumentException(StringDecoder.decode("") + definitionName + TaskExecutionError.decodeText(""));
		return calculationMethods.remove(definitionName);
	}

	@Override
	public POID<ProcessTemplate> registerCalculationMethod(String definitionName, POID<ProcessTemplate> newDefinition) throws RemoteException {
		if (definitionName == null) throw new ParameterNullException(StringDecoder.decode(""));
		POID<ProcessTemplate> current;
		if ((current = calculationMethods.get(definitionName)) != null && !current.maskVKey().equals(newDefinition))
			throw new IllegalStateException(TaskExecutionError.decodeText("") + definitionName + StringDecoder.decode(""));
		calculationMethods.put(definitionName, newDefinition);
		return newDefinition;
	}

	POID<ProcessTemplate> getCalculationMethod(String definitionName) {
		return calculationMethods.get(definitionName);
	}

}
