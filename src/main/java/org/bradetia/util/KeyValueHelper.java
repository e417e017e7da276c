package org.bradetia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.lang.Counter;

/**
 * Packs values into KeyValues.
 */
public class KeyValueHelper
{
	// prevent object instantiation
	private KeyValueHelper()
	{
	}

	/**
	 * pack a value into a new KeyValue owned by owner: the KeyValue is created in the owner's
	 * ObjectSet with the owner's RCID and version, and named below the owner's name with the next
	 * number of the counter. A Map becomes a KeyValue whose elements are its entries, packed the
	 * same way; a Collection becomes a KeyValue whose elements are its KeyValue items as they are
	 * and its other items packed under the same key; any other value is stored as its text, typed
	 * T_BOOLEAN for a Boolean and T_STRING otherwise.
	 * @param owner the object owning the KeyValue
	 * @param name the key
	 * @param value the value to pack
	 * @param counter the running index numbering the KeyValues of one owner
	 * @return the new KeyValue
	 */
	public static KeyValue packValue(InformationObject owner, String name, Object value, Counter counter)
	{
		POID ownerPOID = owner.getPOID();
		// The number is drawn before the elements are packed, so a KeyValue takes its number
		// before any of its elements.
		KeyValue kv = ErmFactory.newKeyValue(owner.getObjectSet(), ownerPOID.getRCID(),
				POID.buildStructuredName(ownerPOID.getName(), "kv" + counter.next()), ownerPOID.getVersion());
		kv.setCommonName(name);
		kv.setKey(name);
		// Map is tested first, so a value that is both a Map and a Collection is packed as a map.
		if (value instanceof Map)
		{
			List<KeyValue> elements = new ArrayList<>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				elements.add(packValue(owner, String.valueOf(entry.getKey()), entry.getValue(), counter));
			kv.setElements(elements);
		}
		else if (value instanceof Collection)
		{
			List<KeyValue> elements = new ArrayList<>();
			for (Object item : (Collection<?>) value)
				elements.add(item instanceof KeyValue ? (KeyValue) item : packValue(owner, name, item, counter));
			kv.setElements(elements);
		}
		else
		{
			// A null value is stored as null and typed T_STRING.
			kv.setValue(value == null ? null : value.toString());
			kv.setTypeX(value instanceof Boolean ? ValueType.T_BOOLEAN : ValueType.T_STRING);
		}
		return kv;
	}
}
