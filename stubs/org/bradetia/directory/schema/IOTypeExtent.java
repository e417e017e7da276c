/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory.schema;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryEntry;

import com.unboundid.ldap.sdk.Filter;

/**
 * The entries of one type of information object in a context, kept in the folder
 * <code>extents/&lt;type name&gt;</code> of the context, one {@link IOSlot} (sub-folder) per
 * object name. Its common name is the type name, e.g.
 * <code>org.bradetia.binding.erm.ProcessTemplate</code>.
 */
public class IOTypeExtent extends DirectoryEntry
{
	private final Path folder;

	IOTypeExtent(Context context, String typeName, Path folder)
	{
		super(context.getInfoDir(), typeName);
		this.folder = folder;
	}

	/**
	 * @param filter an LDAP filter on the entry attributes, e.g.
	 *      <code>(&amp;(tgisParent=...)(tgisCreator=...))</code>; null or empty matches all
	 * @return the matching entries (every matching version), by slot and oldest first within a
	 *      slot
	 * @throws IllegalArgumentException if the filter is invalid
	 */
	public List<InformationObjectEntry> search(String filter)
	{
		Filter parsed = Store.parseFilter(filter);
		List<InformationObjectEntry> result = new ArrayList<>();
		for (Path slotFolder : Store.listFolders(folder))
		{
			for (InformationObjectEntry entry : new IOSlot(this, Store.nameOf(slotFolder), slotFolder).getEntries())
			{
				if (Store.matches(parsed, entry.getAttributes()))
					result.add(entry);
			}
		}
		return result;
	}

	/**
	 * @param name the name of the object (the name part of its POID)
	 * @return the slot of that name, or null if nothing was stored under it
	 */
	public IOSlot getIOSlot(String name)
	{
		Path slotFolder = folder.resolve(Store.fileName(name));
		return Files.isDirectory(slotFolder) ? new IOSlot(this, name, slotFolder) : null;
	}

	/**
	 * store a version of an object; a version already stored under the same POID is replaced and
	 * becomes the latest
	 * @param poid the POID of the object
	 * @param attributes the directory attributes of the entry
	 * @param object the object to store
	 * @return the new entry
	 */
	InformationObjectEntry store(POID poid, Map<String, String> attributes, Object object)
	{
		IOSlot slot = new IOSlot(this, poid.getName(), folder.resolve(Store.fileName(poid.getName())));
		long sequence = 0;
		for (InformationObjectEntry entry : slot.getEntries())
			sequence = Math.max(sequence, entry.getSequence());
		Properties record = new Properties();
		record.putAll(attributes);
		record.setProperty(InformationObjectEntry.SEQUENCE, Long.toString(sequence + 1));
		Path file = slot.getFolder().resolve(Store.fileName(poid.getFullID()) + InformationObjectEntry.ENTRY_SUFFIX);
		Store.writeObject(InformationObjectEntry.objectFile(file), object);
		Store.writeProperties(file, record);
		return new InformationObjectEntry(slot, file);
	}
}
