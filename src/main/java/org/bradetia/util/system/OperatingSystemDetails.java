package org.bradetia.util.system;

import java.util.Locale;

/**
 * Details of the operating system this program runs on.
 */
public final class OperatingSystemDetails
{
	private OperatingSystemDetails()
	{
	}

	/**
	 * Returns the platform as operating system family and architecture,
	 * e.g. <code>linux-amd64</code>, <code>windows-amd64</code> or <code>macos-aarch64</code>.
	 */
	public static String getPlatform()
	{
		// Locale.ROOT keeps lower-casing independent of the default locale, such as Turkish
		// dotless i.
		String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
		String family;
		if (os.startsWith("windows"))
		{
			family = "windows";
		}
		else if (os.startsWith("mac"))
		{
			family = "macos";
		}
		else
		{
			// Example: "SunOS" becomes "sunos".
			family = os.replace(' ', '_');
		}
		// The architecture is as the JVM reports it; x86_64 is not renamed amd64.
		return family + "-" + System.getProperty("os.arch").toLowerCase(Locale.ROOT);
	}
}
