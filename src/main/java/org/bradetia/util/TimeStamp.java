package org.bradetia.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * A point in time, also written as a version string: the UTC time down to the millisecond as
 * the digits <code>yyyyMMddHHmmssSSS</code>, so that versions sort as their times do.
 */
public class TimeStamp extends Date
{
	private static final long serialVersionUID = 1L;

	/**
	 * The fixed UTC zone keeps version strings independent of the default zone; epoch millisecond
	 * 0 gives 19700101000000000.
	 */
	private static final DateTimeFormatter VERSION_FORMAT =
		DateTimeFormatter.ofPattern("uuuuMMddHHmmssSSS").withZone(ZoneOffset.UTC);

	/**
	 * The time of the last version string handed out.
	 */
	private static long lastVersionTime = 0;

	/**
	 * Constructs a time stamp for now.
	 */
	public TimeStamp()
	{
		super();
	}

	/**
	 * Constructs a time stamp for the given milliseconds since the epoch.
	 */
	public TimeStamp(long ms)
	{
		super(ms);
	}

	/**
	 * Constructs a time stamp for the time of <code>date</code>.
	 */
	public TimeStamp(Date date)
	{
		super(date.getTime());
	}

	/**
	 * Constructs a time stamp from a version string as made by {@link #currentTimeVersionString()}.
	 * @throws IllegalArgumentException if <code>version</code> is not such a string
	 */
	public TimeStamp(String version)
	{
		super(parseVersion(version));
	}

	/**
	 * Returns a version string for the current time. Every call returns a string of its own:
	 * a call within the millisecond of the previous one gets the next millisecond.
	 */
	public static synchronized String currentTimeVersionString()
	{
		// Strictly increasing even if the clock stands still or goes back: two calls in
		// millisecond 1000 yield 1000 and 1001, so versions may run ahead of the clock.
		lastVersionTime = Math.max(System.currentTimeMillis(), lastVersionTime + 1);
		return VERSION_FORMAT.format(Instant.ofEpochMilli(lastVersionTime));
	}

	private static long parseVersion(String version)
	{
		try
		{
			return ZonedDateTime.parse(version, VERSION_FORMAT).toInstant().toEpochMilli();
		}
		catch (DateTimeParseException | NullPointerException ex)
		{
			// A null version also ends here as an IllegalArgumentException.
			throw new IllegalArgumentException("invalid version time stamp: " + version, ex);
		}
	}
}
