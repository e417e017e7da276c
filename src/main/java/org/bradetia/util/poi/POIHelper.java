package org.bradetia.util.poi;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Static helpers for Excel files.
 */
public final class POIHelper
{
	private POIHelper()
	{
	}

	/**
	 * Opens the workbook in <code>file</code>, an .xls or .xlsx file, for reading: closing it
	 * leaves the file as it is.
	 * @throws UncheckedIOException if the file cannot be read
	 */
	public static Workbook getWorkbook(File file)
	{
		try
		{
			// No password, read-only: the file is never rewritten, and the caller must close the
			// workbook to release it.
			return WorkbookFactory.create(file, null, true);
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException("could not read workbook " + file, ex);
		}
	}
}
