/*
 * Stand-in for the client API of the information directory server, written for this project
 * (the real server and its client library are not available). See README.
 */
package org.bradetia.directory;

/**
 * Helpers of the directory's access points.
 */
public class AccessPointBase
{
	/**
	 * @param revisionKeyword a version control keyword such as <code>"$Revision: 1.4 $"</code>
	 * @return the revision in it (<code>"1.4"</code>), empty if the keyword holds none
	 */
	public static String extractRevision(String revisionKeyword)
	{
		String revision = revisionKeyword.trim();
		if (revision.startsWith("$Revision:"))
			revision = revision.substring("$Revision:".length());
		if (revision.endsWith("$"))
			revision = revision.substring(0, revision.length() - 1);
		return revision.trim();
	}
}
