/*
 * Resolves a POID to a loaded object. A POID with an RCID goes straight to that manager; otherwise
 * each manager on the implementer's search path is queried in order, and the first match is
 * returned.
 */
package org.bradetia.component.analysis;

import java.util.List;
import java.util.Optional;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.jeb.ObjectNotFoundException;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.StringHelper;
import org.bradetia.util.logical.LogicalOperator;

public interface DBResolver
{
    List<ObjectManager> getObjectManagerPath();

    default <T extends BoundObjectInstance> T findObject(POID<T> poid)
    {
        // With an RCID the search path is never consulted, so an empty path does no harm here.
        if (StringHelper.isNotEmpty(poid.getRCID()))
        {
            return ObjectManager.lookupManagerByRCID(poid.getRCID()).getObjectById(poid);
        }

        List<ObjectManager> objectManagerPath = getObjectManagerPath();
        if (objectManagerPath.isEmpty())
        {
            throw new IllegalStateException("ObjectManager search path is empty");
        }

        // Stops at the first manager that finds the object, which is fully loaded by matching
        // "tgisPOID"; later managers are not queried.
        for (ObjectManager om : objectManagerPath)
        {
            Optional<T> obj = om.queryAndLoadAny(poid.getType(), Query.Mode.FULL, new FilterExpression("tgisPOID", LogicalOperator.EQUALS, poid));
            if (obj.isPresent())
            {
                return obj.get();
            }
        }

        // Reached only when no manager on the path holds the object.
        throw new ObjectNotFoundException(poid.getFullID());
    }
}
