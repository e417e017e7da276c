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
	 * The ISO forms, with and without milliseconds and zone offset.
	 */
	private static final String[] ISO_FORMS = {
		ISO_HI_RES, "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss"
	};

	/**
	 * Further forms accepted by {@link #parseDateTolerantly(String)}.
	 */
	private static final String[] TOLERATED_FORMS = {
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
		return new SimpleDateFormat(ISO_HI_RES).format(date);
	}

	/**
	 * Parses an ISO 8601 date-time, with or without milliseconds and zone offset.
	 */
	public static Date parseIsoDate(String s) throws ParseException
	{
		return parse(s, ISO_FORMS, null);
	}

	/**
	 * Parses an ISO 8601 date-time like {@link #parseIsoDate(String)}, and also one with a
	 * blank instead of the 'T', without seconds, or a bare date.
	 */
	public static Date parseDateTolerantly(String s) throws ParseException
	{
		return parse(s, ISO_FORMS, TOLERATED_FORMS);
	}

	private static Date parse(String s, String[] forms, String[] moreForms) throws ParseException
	{
		if (s != null)
		{
			String text = s.trim();
			for (String[] list : new String[][] { forms, moreForms })
			{
				for (int i = 0; list != null && i < list.length; i++)
				{
					SimpleDateFormat format = new SimpleDateFormat(list[i]);
					format.setLenient(false);
					ParsePosition pos = new ParsePosition(0);
					Date date = format.parse(text, pos);
					if (date != null && pos.getIndex() == text.length())
					{
						return date;
					}
				}
			}
		}
		throw new ParseException("not an ISO date: " + s, 0);
	}
}
