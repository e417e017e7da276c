/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory.schema;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bradetia.binding.POID;

import com.unboundid.ldap.sdk.Filter;

/**
 * The versions stored under one name in an {@link IOTypeExtent}; a folder holding one entry
 * per stored POID.
 */
public class IOSlot
{
	private final IOTypeExtent extent;
	private final String name;
	private final Path folder;

	IOSlot(IOTypeExtent extent, String name, Path folder)
	{
		this.extent = extent;
		this.name = name;
		this.folder = folder;
	}

	/**
	 * @param pattern the POID pattern the entry must match (empty parts match anything)
	 * @return the latest stored entry matching the pattern, or null if none matches
	 */
	public InformationObjectEntry getLatestEntry(POID pattern)
	{
		Filter filter = Store.parseFilter(Tiss.tEQ("tgisPOID", pattern.toLDAPSearchExpr()));
		InformationObjectEntry latest = null;
		for (InformationObjectEntry entry : getEntries())
		{
			if (Store.matches(filter, entry.getAttributes()))
				latest = entry;
		}
		return latest;
	}

	/**
	 * @return all stored entries of this slot, oldest first
	 */
	List<InformationObjectEntry> getEntries()
	{
		List<InformationObjectEntry> entries = new ArrayList<>();
		for (Path file : Store.list(folder))
		{
			if (file.getFileName().toString().endsWith(InformationObjectEntry.ENTRY_SUFFIX))
				entries.add(new InformationObjectEntry(this, file));
		}
		entries.sort(Comparator.comparingLong(InformationObjectEntry::getSequence));
		return entries;
	}

	Path getFolder()
	{
		return folder;
	}

	@Override
	public String toString()
	{
		return extent.getCommonName() + "/" + name;
	}
}
