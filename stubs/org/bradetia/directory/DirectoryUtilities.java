/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bradetia.binding.POID;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InformationObjectEntry;

/**
 * Searches of the directory.
 */
public class DirectoryUtilities
{
	private DirectoryUtilities()
	{
	}

	/**
	 * @param extent the extent to search, may be null (nothing is found)
	 * @param filter an LDAP filter on the entry attributes; empty matches all
	 * @param latestOnly true for the latest matching version of each object only, false for
	 *      every matching version
	 * @return the POIDs of the matching versions, empty if none matches
	 */
	public static List<POID> findLastVersions(IOTypeExtent extent, String filter, boolean latestOnly)
	{
		List<InformationObjectEntry> entries = new ArrayList<>();
		if (extent != null)
			entries.addAll(extent.search(filter));
		return poids(entries, latestOnly);
	}

	/**
	 * @param context the context whose extents (of all types) are searched
	 * @param filter an LDAP filter on the entry attributes; empty matches all
	 * @param latestOnly true for the latest matching version of each object only, false for
	 *      every matching version
	 * @return the POIDs of the matching versions, empty if none matches
	 */
	public static List<POID> findLastVersions(Context context, String filter, boolean latestOnly)
	{
		List<InformationObjectEntry> entries = new ArrayList<>();
		for (IOTypeExtent extent : context.getIOTypeExtents())
			entries.addAll(extent.search(filter));
		return poids(entries, latestOnly);
	}

	/**
	 * @param entries entries by slot, oldest first within a slot
	 */
	private static List<POID> poids(List<InformationObjectEntry> entries, boolean latestOnly)
	{
		Map<String, POID> latest = new LinkedHashMap<>();
		List<POID> all = new ArrayList<>();
		for (InformationObjectEntry entry : entries)
		{
			POID poid = entry.getPOID();
			latest.put(poid.getTypeName() + POID.SEPARATOR + poid.getName(), poid);
			all.add(poid);
		}
		return latestOnly ? new ArrayList<>(latest.values()) : all;
	}
}
