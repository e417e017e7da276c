/*
 * Writes small XLSX workbooks with Apache POI and reads them with ProcessSheetIo. A sheet without
 * any group cell loads as an empty list. A row whose third cell holds a group name makes readGroup
 * construct a ProcessGroup, and that constructor throws a bare Throwable. saveWorkbook on an empty
 * list throws IllegalArgumentException before the target file is created.
 */
package org.bradetia.process.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bradetia.model.ProcessGroup;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading and writing of process sheets.
 */
public class ProcessSheetIoTest
{
	/**
	 * JUnit supplies a fresh directory per test, so workbooks of different tests never share a
	 * file.
	 */
	@TempDir
	File dir;

	/**
	 * Writes a one-sheet workbook; each row is given as its cells, <code>null</code> leaves a cell out.
	 */
	private File workbook(String name, String[]... rows) throws IOException
	{
		File f = new File(dir, name);
		// The workbook and stream are closed after write, so the file is complete before
		// ProcessSheetIo opens it.
		try (Workbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(f))
		{
			Sheet s = wb.createSheet("process");
			for (int i = 0; i < rows.length; i++)
			{
				Row r = s.createRow(i);
				for (int c = 0; c < rows[i].length; c++)
				{
					// Skipping null keeps the cell absent rather than blank, and rows may differ
					// in length, as {"R2","mill"} beside a three-cell row.
					if (rows[i][c] != null)
					{
						r.createCell(c).setCellValue(rows[i][c]);
					}
				}
			}
			wb.write(out);
		}
		return f;
	}

	@Test
	public void loadEntriesReadsTheSheetAndEndsAtTheProcessGroupCheckOnTheFirstGroupRow() throws IOException
	{
		File noGroups = workbook("plain.xlsx", new String[] { "reference", "operation" }, new String[] { "R1", "drill" });
		assertTrue(ProcessSheetIo.loadEntries(noGroups).isEmpty());

		File grouped = workbook("grouped.xlsx", new String[] { "reference", "operation" },
				new String[] { "R1", "drill", "Housing" }, new String[] { "R2", "mill" });
		Throwable t = assertThrows(Throwable.class, () -> ProcessSheetIo.loadEntries(grouped));
		assertSame(Throwable.class, t.getClass());
		StackTraceElement[] trace = t.getStackTrace();
		// Frame 0 is the ProcessGroup constructor and frame 1 readGroup, so the throw comes from
		// building the group named in row R1.
		assertEquals(ProcessGroup.class.getName() + ".<init>", trace[0].getClassName() + "." + trace[0].getMethodName());
		assertEquals(ProcessSheetIo.class.getName() + ".readGroup", trace[1].getClassName() + "." + trace[1].getMethodName());
	}

	@Test
	public void saveWorkbookEndsAtItsEmptiedSheetNameBeforeOpeningTheFile()
	{
		File target = new File(dir, "out.xlsx");
		List<ProcessGroup> groups = new ArrayList<>();
		assertThrows(IllegalArgumentException.class, () -> ProcessSheetIo.saveWorkbook(groups, target));
		assertFalse(target.exists());
	}
}
