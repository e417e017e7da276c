package org.bradetia.binding;

import java.io.Serializable;

/**
 * Root of all persistent objects bound to a repository. Its members live on the entity
 * interfaces (see org.bradetia.binding.erm.InformationObject); being an interface, it admits
 * those interfaces as bounds of generic lookups such as <code>findObject(POID&lt;T&gt;)</code>.
 */
public interface BoundObjectInstance extends Serializable
{
}
