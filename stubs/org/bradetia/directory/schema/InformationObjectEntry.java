/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory.schema;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bradetia.binding.POID;

/**
 * One stored version of an information object: its directory attributes (<code>cn</code>,
 * <code>tgisPOID</code>, <code>tgisParent</code>, <code>tgisCreator</code>) and the stored
 * object. The entry lives in a file <code>&lt;name&gt;.entry</code> in the folder of its
 * {@link IOSlot}, the object in <code>&lt;name&gt;.object</code> beside it.
 */
public class InformationObjectEntry
{
	/** the key of the entry's place among the versions of its slot; not an attribute */
	static final String SEQUENCE = "sequence";
	static final String ENTRY_SUFFIX = ".entry";
	static final String OBJECT_SUFFIX = ".object";

	private final IOSlot slot;
	private final Path file;
	private final Properties record;

	InformationObjectEntry(IOSlot slot, Path file)
	{
		this.slot = slot;
		this.file = file;
		this.record = Store.readProperties(file);
	}

	public IOSlot getIOSlot()
	{
		return slot;
	}

	public POID getPOID()
	{
		return new POID(record.getProperty("tgisPOID"));
	}

	/**
	 * @return this entry as it is stored now (the same version may have been stored again
	 *      since this entry was read)
	 */
	public InformationObjectEntry consolidateExt()
	{
		return new InformationObjectEntry(slot, file);
	}

	/**
	 * @return a new copy of the stored object
	 */
	public Object readObject()
	{
		return Store.readObject(objectFile(file));
	}

	/**
	 * @return the place of this version among the versions of its slot, higher is later
	 */
	long getSequence()
	{
		return Long.parseLong(record.getProperty(SEQUENCE));
	}

	/**
	 * @return the directory attributes of the entry
	 */
	Map<String, List<String>> getAttributes()
	{
		Map<String, List<String>> attributes = new HashMap<>();
		for (String key : record.stringPropertyNames())
		{
			if (!key.equals(SEQUENCE))
				attributes.put(key, Collections.singletonList(record.getProperty(key)));
		}
		return attributes;
	}

	static Path objectFile(Path entryFile)
	{
		String name = entryFile.getFileName().toString();
		return entryFile.resolveSibling(name.substring(0, name.length() - ENTRY_SUFFIX.length()) + OBJECT_SUFFIX);
	}

	@Override
	public String toString()
	{
		return "entry " + getAttributes();
	}
}
