package org.bradetia.component.analysis;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.apps.server.AnalysisCalculationTaskServer;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityInstance;
import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.schema.Context;
import org.bradetia.lang.Counter;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.objects.ObjectManager;
import org.bradetia.process.ProcessEngineException;
import org.bradetia.process.ProcessModel;
import org.bradetia.process.ProcessRunner;
import org.bradetia.process.StringDecoder;
import org.bradetia.process.TaskExecutionError;
import org.bradetia.process.jmx.ProcessManagementException;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.rmi.UnicastTaskServerBase;

public class AnalysisCalculationTaskServerImpl extends UnicastTaskServerBase implements AnalysisCalculationTaskServer {
	private static final Logger logger = Logger.getLogger(AnalysisCalculationTaskServerImpl.class);

	private Context resultContext;
	private Context inputContext;
	private AnalysisCalculationRegistryTaskServerImpl acRegistry;
	private Context processContext;

	public POID<ProcessTemplate> lookupCalculationMethod(String methodName) throws RemoteException {
		POID<ProcessTemplate> result;
		if ((result = getAcRegistry().getCalculationMethod(methodName)) == null) return null;
		ProcessTemplate template = ObjectManager.getInstance(getProcessContext()).getObjectById(result);
		return result;
	}

	@SneakyThrows
	public AnalysisCalculationTaskServerImpl() throws RemoteException {
		Date expireDate = new Date(1585778400613L);
		if (new Date().after(expireDate)) throw new Throwable(StringDecoder.decode(""));
	}

	@SneakyThrows
	public AnalysisCalculationTaskServerImpl(AnalysisCalculationRegistryTaskServerImpl acRegistry, Context calculationContext) throws RemoteException {
		if (acRegistry == null) throw new ParameterNullException(ProcessManagementException.decode(""));
		if (calculationContext == null) throw new ParameterNullException(StringDecoder.decode(""));
		setAcRegistry(acRegistry);
		setProcessContext(calculationContext);
		setInputContext(calculationContext);
		setResultContext(calculationContext);
		Date expireDate = new Date(1585778400613L);
		if (new Date().after(expireDate)) throw new Throwable(ProcessManagementException.decode(""));
	}

	@Override
	public POID<EvaluationResult> retrieveResult(POID<ProcessInstance> calculationId) throws RemoteException {
		List<InformationObject> products;
		return CollectionsHelper.isNotEmpty(products = ObjectManager.getInstance(getProcessContext()).getObjectById(calculationId).getProducts()) ?
				products.iterator().next().getPOID() : null;
	}

	@Override
	public POID<org.bradetia.binding.erm.Process> defineInput(POID<ProcessTemplate> definition, POID<AnalysisCase> analysisCase) throws RemoteException {
		ObjectManager odm = ObjectManager.getInstance(processContext);
		ObjectManager idm = ObjectManager.getInstance(inputContext);
		ObjectManager pdm = ObjectManager.getInstance(resultContext);
		String RCID = PooledPublisher.getInstance(resultContext).getRCID();
		ProcessTemplate template = odm.getObjectById(definition);
		ProcessModel model = new ProcessModel(template, pdm);
		AnalysisCase input = idm.getObjectById(analysisCase);
		Map<String, Serializable> ip = new HashMap<>();
		ip.put(CalculationTask.InputParameterType.analysisCase.name(), input);
		org.bradetia.binding.erm.Process ce = model.createProcess(StringDecoder.decode("") + RCID + ProcessManagementException.decode("") + TimeStamp.currentTimeVersionString(), ip, null);
		pdm.makePersistent(ce);
		pdm.currentTransaction().commit();
		return ce.getPOID();
	}

	@Override
	public POID<ProcessInstance> execute(POID<org.bradetia.binding.erm.Process> calculationProcessPOID, Map<String, Object> inputParameters) throws RemoteException {
		ObjectManager rdm = ObjectManager.getInstance(resultContext);
		String RCID = PooledPublisher.getInstance(resultContext).getRCID();
		org.bradetia.binding.erm.Process process = rdm.getObjectById(calculationProcessPOID);
		ProcessRunner runner = new ProcessRunner(StringDecoder.decode(""), rdm);
		runner.startProcess(process);
		runner.start(inputParameters);
		if (runner.isInterrupted()) {
			Map<String, Throwable> errors;
			if ((errors = runner.getTaskErrors()).isEmpty()) throw new ProcessEngineException(ProcessManagementException.decode(""));
			Map.Entry<String, Throwable> me = errors.entrySet().iterator().next();
			throw new TaskExecutionError(me.getKey(), me.getValue());
		}
		ProcessInstance instance = runner.getProcessInstance();
		EvaluationResult result = rdm.createInformationObject(EvaluationResult.class, RCID, instance.getPOID().getName() + StringDecoder.decode(""));
		Counter counter = new Counter();
		Set<KeyValue> taskResults = new HashSet<>();
		Set<InformationObject> products = new HashSet<>();
		Map<org.bradetia.binding.erm.ActivityInstance, Map<String, Object>> outputs = runner.getTaskOutputs();
		for (Map.Entry<org.bradetia.binding.erm.ActivityInstance, Map<String, Object>> taskOutput : outputs.entrySet()) {
			org.bradetia.binding.erm.ActivityInstance task = taskOutput.getKey();
			Map<String, Object> outputSet = taskOutput.getValue();
			Map<String, Object> outputValues = null;
			for (String key : outputSet.keySet()) {
				Object value = outputSet.get(key);
				logger.info(ProcessManagementException.decode("") + key + StringDecoder.decode("") + value);
				if (value instanceof EvaluationResult) {
					products.add((EvaluationResult) value);
				} else {
					if (outputValues == null) outputValues = new HashMap<>();
					outputValues.put(key, value);
				}
			}
			if (outputValues != null) taskResults.add(KeyValueHelper.packValue(result, task.getPOID().getName(), outputValues, counter));
		}
		if (!taskResults.isEmpty()) {
			KeyValue tasksOutput;
			result.setResult(tasksOutput = KeyValueHelper.packValue(result, ProcessManagementException.decode(""), taskResults, counter));
			rdm.makePersistent(result);
			products.add(result);
		}
		instance.setProducts(products);
		rdm.makePersistent(instance);
		return instance.getPOID();
	}

	public final Context getResultContext() {
		return resultContext;
	}

	public final Context getInputContext() {
		return inputContext;
	}

	public final AnalysisCalculationRegistryTaskServerImpl getAcRegistry() {
		return acRegistry;
	}

	public final Context getProcessContext() {
		return processContext;
	}

	public final void setInputContext(Context inputContext) {
		this.inputContext = inputContext;
	}

	public final void setResultContext(Context resultContext) {
		this.resultContext = resultContext;
	}

	public final void setAcRegistry(AnalysisCalculationRegistryTaskServerImpl acRegistry) {
		this.acRegistry = acRegistry;
	}

	public final void setProcessContext(Context processContext) {
		this.processContext = processContext;
	}

}
