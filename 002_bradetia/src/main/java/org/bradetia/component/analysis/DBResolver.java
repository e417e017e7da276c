package org.bradetia.component.analysis;

import java.util.List;
import java.util.Optional;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.jeb.ObjectNotFoundException;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.process.ProcessEngineException;
import org.bradetia.process.TaskExecutionError;
import org.bradetia.util.StringHelper;
import org.bradetia.util.logical.LogicalOperator;

public interface DBResolver {

    List<ObjectManager> getObjectManagerPath();

    default <T extends BoundObjectInstance> T findObject(POID<T> poid) {
        if (StringHelper.isNotEmpty(poid.getRCID()))
            return ObjectManager.lookupManagerByRCID(poid.getRCID()).getObjectById(poid);
        List<ObjectManager> path;
        if ((path = getObjectManagerPath()).isEmpty()) throw new IllegalStateException(TaskExecutionError.decodeText(""));
        for (ObjectManager context : path) {
            Optional<T> result = context.queryAndLoadAny(poid.getType(), Query.Mode.FULL, new FilterExpression(ProcessEngineException.decodeText(""), LogicalOperator.EQUALS, poid));
            if (result.isPresent()) return result.get();
        }
        throw new ObjectNotFoundException(poid.getFullID());
    }

}
