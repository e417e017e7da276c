/*
 * Base for workflow tasks that run a calculation on an analysis case. evaluatePreCondition checks
 * the task input, turns the context names in the environment into an object-manager search path,
 * and loads the analysis case through that path before deferring to the superclass check.
 * Subclasses then read named values from the case's "controlSet" and "inputSet" parameter sets
 * through getParameter, which swaps POID values for the objects they refer to. The shared
 * DBResolver decides where those lookups go, and each setObjectManagers call replaces it.
 */
package org.bradetia.component.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.objects.ObjectManager;
import org.bradetia.process.WorkflowTask;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.wrapper.erm.toolbox.ParameterSetToolBox;

public abstract class CalculationTask extends WorkflowTask< Enum >
{
    private static final Logger log = Logger.getLogger(CalculationTask.class);

    public enum ParameterSetType
    {
        controlSet, inputSet
    }

    public enum InputParameterType
    {
        analysisCase
    }

    public enum EnvParameterType
    {
        contexts
    }

    /**
     * Set only by evaluatePreCondition; the parameter getters and getResultObjectManager
     * dereference it, so that step must run before them.
     */
    private AnalysisCase  analysisCase;
    /**
     * Built from the analysis case on first use and then cached; if no set of the matching name
     * exists the field stays null, so each later call searches again and returns null.
     */
    private Map<String, Object> controlParameters;
    private Map<String, Object> inputParameters;

    private DBResolver dBResolver = null;

    public CalculationTask()
    {
        super();
    }

    public CalculationTask(List<ObjectManager> objectManagers)
    {
        this();
        setObjectManagers(objectManagers);
    }

    public CalculationTask(ObjectManager... objectManagers)
    {
        this();
        setObjectManagers(Arrays.asList(objectManagers));
    }

    public DBResolver getDBResolver()
    {
        return dBResolver;
    }

    /**
     * Replaces whatever resolver was in place, including one built by setObjectManagers.
     */
    public void setdBResolver(DBResolver dBResolver)
    {
        this.dBResolver = dBResolver;
    }

    public List<ObjectManager> getObjectManagers()
    {
        return dBResolver.getObjectManagerPath();
    }

    /**
     * Final, so a subclass cannot change what the constructors run. The resolver hands back the
     * very list it was given, so later changes to that list change the search path.
     */
    public final void setObjectManagers(final List<ObjectManager> objectManagers)
    {
        this.dBResolver = new DBResolver()
        {
            @Override
            public List<ObjectManager> getObjectManagerPath()
            {
                return objectManagers;
            }
        };
    }

    protected AnalysisCase getAnalysisCase()
    {
        return analysisCase;
    }

    protected ObjectManager getResultObjectManager()
    {
        // Chosen by the RCID in the analysis case's own POID, not by the search path.
        return ObjectManager.lookupManagerByRCID(getAnalysisCase().getPOID().getRCID());
    }

    @Override
    public boolean evaluatePreCondition()
    {
        // Null or empty input fails at once, before the environment is read.
        if (CollectionsHelper.isNullOrEmpty(getInput()))
        {
            signalErrorCondition(new IllegalStateException("no valid parameters have been set"));
            return false;
        }

        List< String > contexts = (List< String >) getEnv(EnvParameterType.contexts);
        List<ObjectManager> oms = new ArrayList<>();
        // Each context must resolve to an active manager; the first unknown name fails the whole
        // check. The order of names becomes the order in which findObject searches.
        for (String contextName : contexts)
        {
            ObjectManager om = ObjectManager.lookupManagerByTypeAndName(null, contextName);
            if (om == null)
            {
                signalErrorCondition(new IllegalStateException("could not find an active ObjectManager for context " + contextName));
                return false;
            }
            oms.add(om);
        }
        // Replaces any resolver set earlier, whether by a constructor or by setdBResolver.
        setObjectManagers(oms);

        POID< AnalysisCase > analysisCasePOID = (POID<AnalysisCase>) getInput().get(InputParameterType.analysisCase.name());
        if (analysisCasePOID == null)
        {
            signalErrorCondition(new IllegalStateException("no parameter " + InputParameterType.analysisCase.name() + " has been provided"));
            return false;
        }
        if (!analysisCasePOID.isA(AnalysisCase.class))
        {
            signalErrorCondition(new IllegalArgumentException("parameter " + InputParameterType.analysisCase.name() + " is of wrong type " + analysisCasePOID.getTypeName()));
            return false;
        }

        // Succeeds only through the resolver just built from the contexts, unless the POID carries
        // its own RCID.
        analysisCase = getDBResolver().findObject(analysisCasePOID);

        return super.evaluatePreCondition();
    }

    protected Map<String, Object> getControlParameters()
    {
        if (controlParameters == null)
        {
            // The first set named "controlSet" wins; any later ones with the same name are
            // ignored.
            for (ParameterSet parameterSet : getAnalysisCase().getParameterSets())
            {
                if (parameterSet.getCommonName().equals(ParameterSetType.controlSet.name()))
                {
                    controlParameters = ParameterSetToolBox.getParameterMap(parameterSet);
                    break;
                }
            }
        }

        return controlParameters;
    }

    protected Map<String, Object> getInputParameters()
    {
        if (inputParameters == null)
        {
            for (ParameterSet parameterSet : getAnalysisCase().getParameterSets())
            {
                if (parameterSet.getCommonName().equals(ParameterSetType.inputSet.name()))
                {
                    inputParameters = ParameterSetToolBox.getParameterMap(parameterSet);
                    break;
                }
            }
        }

        return inputParameters;
    }

    /**
     * Values already of the requested type come back as they are, except POID collections: a List
     * of two POIDs asked for as List gives an ArrayList of the two loaded objects, and asked for
     * as a Set gives a HashSet. A single POID whose type isA the requested one is loaded and
     * returned; any other mismatch throws IllegalArgumentException.
     */
    protected <T> T getParameter(Map<String, Object> parameterMap, String name, Class<T> type)
    {
        Object rawValue = parameterMap.get(name);
        if (rawValue == null)
        {
            return null;
        }
        if (type.isInstance(rawValue))
        {
            if (rawValue instanceof Collection)
            {
                Collection rawCollection = (Collection)rawValue;
                if (!rawCollection.isEmpty())
                {
                    // Only the first entry decides whether the collection is treated as POIDs; if
                    // it is not a POID the collection is returned untouched, whatever it holds.
                    Object firstEntry = rawCollection.iterator().next();
                    if (firstEntry instanceof POID)
                    {
                        // replace POID references by the objects they refer to
                        Collection newCollection = Set.class.isAssignableFrom(type) ? new HashSet<>() : new ArrayList<>();
                        for (Object item : rawCollection) {
                            if (!(item instanceof POID)) {
                                throw new IllegalStateException("cannot extract collection containing a mix of POID and other types");
                            }
                            POID poid = (POID) item;
                            BoundObjectInstance target = getDBResolver().findObject(poid);
                            newCollection.add(target);
                        }
                        return (T) newCollection;
                    }
                }
            }
            return (T) rawValue;
        }

        // Reached only when the raw value is not an instance of the requested type.
        if (rawValue instanceof POID)
        {
            POID poid = (POID) rawValue;
            if (poid.isA(type))
            {
                return (T) getDBResolver().findObject(poid);
            }
            else
            {
                throw new IllegalArgumentException("value of parameter " + name + " is of type " + poid.getTypeName() + " and cannot be converted into a " + type.getName());
            }
        }
        throw new IllegalArgumentException("value of parameter " + name + " is of type " + rawValue.getClass().getName() + " and cannot be converted into a " + type.getName());
    }

    protected <T> T getControlParameter(String name, Class<T> type)
    {
        return getParameter(getControlParameters(), name, type);
    }

    protected <T> T getControlParameter(Enum name, Class<T> type)
    {
        return getParameter(getControlParameters(), name.name(), type);
    }

    protected <T> T getInputParameter(String name, Class<T> type)
    {
        return getParameter(getInputParameters(), name, type);
    }

    protected <T> T getInputParameter(Enum name, Class<T> type)
    {
        return getParameter(getInputParameters(), name.name(), type);
    }
}
