package org.bradetia.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers to format and parse dates in ISO 8601 form.
 */
public final class DateHelper
{
	private static final String ISO_HI_RES = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	/**
	 * The forms {@link #parseDateTolerantly(String)} accepts: ISO with and without milliseconds
	 * and zone offset, then without seconds, with a blank instead of the 'T', or a bare date.
	 */
	private static final String[] FORMS = {
		ISO_HI_RES, "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"
	};

	private DateHelper()
	{
	}

	/**
	 * Formats <code>date</code> in ISO 8601 with milliseconds and zone offset,
	 * e.g. <code>2020-04-01T14:30:00.613+02:00</code>.
	 */
	public static String formatIsoHiResDate(Date date)
	{
		// A new format per call, as SimpleDateFormat is not thread-safe; the offset is that of the
		// default time zone.
		return new SimpleDateFormat(ISO_HI_RES).format(date);
	}

	/**
	 * Parses an ISO 8601 date-time, with or without milliseconds and zone offset, and also one
	 * with a blank instead of the 'T', without seconds, or a bare date.
	 */
	public static Date parseDateTolerantly(String s) throws ParseException
	{
		if (s != null)
		{
			String text = s.trim();
			// The first form that consumes the whole text wins; forms without an offset are read
			// in the default time zone.
			for (String form : FORMS)
			{
				SimpleDateFormat format = new SimpleDateFormat(form);
				// Non-lenient, so a month 13 or day 32 is rejected rather than rolled over.
				format.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				Date date = format.parse(text, pos);
				// Parsing stops before trailing text, so "2020-04-01 junk", matched by the bare
				// date form, fails this check.
				if (date != null && pos.getIndex() == text.length())
				{
					return date;
				}
			}
		}
		// Null, empty and blank input end here too.
		throw new ParseException("not an ISO date: " + s, 0);
	}
}
