/*
 * Reads spreadsheet rows into groups of process entries with attached sub items, and writes such
 * groups back out as a styled XLSX sheet. Reading is a row-by-row state machine in readSheet:
 * readGroup collects entry rows under a group name, readSubItem opens a sub item, and
 * readSubItemRow gathers its value rows. All three share the sheet and a row index that each state
 * may step back by one so that another state re-reads the same row. Writing sorts the groups, then
 * lays out each group's entries and sub items side by side from the group's first row.
 */
package org.bradetia.process.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bradetia.model.ProcessEntry;
import org.bradetia.model.ProcessGroup;
import org.bradetia.model.ParseState;
import org.bradetia.model.ProcessSubItem;
import org.bradetia.process.ProcessEngineException;
import org.bradetia.process.TaskExecutionError;
import org.bradetia.util.poi.POIHelper;

public class ProcessSheetIo {

    private static final Logger LOG = Logger.getLogger(ProcessSheetIo.class);

    // Walks the first sheet row by row, switching between group, group entries and sub item rows.
    private static void readSheet(File f, List<ProcessEntry> entries){
        // Only the first sheet is parsed; entries are appended to the caller's list, while sub
        // items are attached to the group that each entry references.
        Workbook w = POIHelper.getWorkbook(f);
        Sheet s  = w.getSheetAt(0);
        ParseState state = ParseState.START;
        int rowIndex = 0;
        // Row on which the current group began; on that row column 2 holds the group's own name,
        // so it must not be taken as the start of a new group.
        int firstGroupIndex = 0;
        ProcessGroup g = null;
        ProcessSubItem item = null;
        boolean pass = true;
        while(pass){
            switch (state){
                case START -> {
                    // readGroup advances only its own copy of the index, so rowIndex still points
                    // at the group row; the decrement cancels the loop's increment and GROUP
                    // re-reads that row, which may also carry a sub item.
                    Pair<ParseState,ProcessGroup> groupResult = ProcessSheetIo.readGroup(s,rowIndex,entries,f);
                    if(groupResult.getKey() == ParseState.GROUP){
                        g = groupResult.getRight();
                        state = groupResult.getKey();
                        rowIndex--;
                        firstGroupIndex = g.getRowIndex();
                    }
                    else{
                        // No group starts here, so the state stays START and the next row is
                        // tried.
                        break;
                    }
                }
                case GROUP -> {
                    if(s.getRow(rowIndex) != null){
                        Cell c = s.getRow(rowIndex).getCell(2);
                        if(c!= null) {
                            String nameTest = c.getStringCellValue();
                            // Any non-empty name in column 2 after the group's first row ends the
                            // group; stepping back lets START read this row as a new group.
                            if(nameTest != null && !nameTest.isEmpty() && rowIndex != firstGroupIndex){
                                state = ParseState.START;
                                rowIndex--;
                                break;
                            }
                        }
                    }else{
                        // Blank rows are skipped without leaving the group.
                        state = ParseState.GROUP;
                        break;
                    }
                    Pair<ParseState,ProcessSubItem> subItemResult = ProcessSheetIo.readSubItem(s,rowIndex,g);
                    if(subItemResult.getKey() == ParseState.SUB_ITEM){
                        item = subItemResult.getRight();
                        // Step back so SUB_ITEM reads the values from the sub item's own first
                        // row.
                        rowIndex--;
                        state = ParseState.SUB_ITEM;
                    }
                    else{
                        if(s.getRow(rowIndex) != null){
                            Cell c = s.getRow(rowIndex).getCell(2);
                            if(c!= null){
                                String nameTest = c.getStringCellValue();
                                // A different group name hands this row back to START; otherwise
                                // the group continues only on its first row, and any later row
                                // without a sub item name moves on to START at the next row.
                                if(nameTest != null && !(nameTest.isEmpty()) && !(g.getName().equals(nameTest))){
                                    rowIndex--;
                                    state = ParseState.START;
                                }
                                else{
                                    if(firstGroupIndex == rowIndex){
                                        state = ParseState.GROUP;
                                    }
                                    else{
                                        state = ParseState.START;
                                    }
                                }
                            }else {
                                state = ParseState.GROUP;
                            }
                        }else {
                            state = ParseState.GROUP;
                        }

                    }
                }
                case SUB_ITEM -> {
                    // lastRow is where the value rows ended; rowIndex still holds the sub item's
                    // first row.
                    int lastRow = ProcessSheetIo.readSubItemRow(rowIndex,item,s);
                    // The next-row check uses the row the sub item started on.
                    if(s.getRow(rowIndex+1) != null){
                        Cell c = s.getRow(rowIndex + 1).getCell(2);
                        if(c != null){
                            String nameTest = c.getStringCellValue();
                            if(nameTest != null && !(nameTest.isEmpty()) && !(g.getName().equals(nameTest))){
                                state = ParseState.START;
                            }
                            else{
                                // Only when the group continues is the index moved to lastRow, so
                                // scanning resumes on the row after the last value row.
                                if(firstGroupIndex != rowIndex && nameTest != null && !(nameTest.isEmpty())){
                                    state = ParseState.START;
                                }
                                else{
                                    state = ParseState.GROUP;
                                    rowIndex = lastRow;
                                }
                            }
                        }
                        else {
                            state = ParseState.GROUP;
                            rowIndex = lastRow;
                        }
                    }
                    else {
                        state = ParseState.GROUP;
                        rowIndex = lastRow;
                    }
                }
            }
            // getLastRowNum is the last row's zero-based index, so the loop ends after handling
            // that row, unless a state stepped back from it.
            pass = rowIndex < s.getLastRowNum();
            rowIndex++;
        }
        try {
            w.close();
        } catch (IOException e) {
            // Close failures become unchecked so callers of loadEntries need not handle
            // IOException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Any IOException from building or writing surfaces as IllegalArgumentException; the target
     * file is created or overwritten.
     */
    public static void saveWorkbook(List<ProcessGroup> groups, File targetFile){
        FileOutputStream fileOut = null;
        try {
            Workbook wb = buildWorkbook(groups);
            fileOut = new FileOutputStream(targetFile);
            wb.write(fileOut);
            fileOut.close();
            wb.close();
        } catch (IOException e) {
			throw new IllegalArgumentException(e);
		} finally {
            // Closes the stream again when it was opened, which covers a write that failed before
            // the first close.
            try {
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
        }
    }

    // Reads the value rows of a sub item (columns 5 to 15) and returns the last row read.
    private static int readSubItemRow(int rowIndex, ProcessSubItem item, Sheet s){
        // Example: a sub item starting on row 10 with values on rows 10 and 11 and nothing in
        // columns 5 to 15 of row 12 adds two value lists, drops the third and returns 12.
        boolean moreRows = true;
        int firstRowIndex = rowIndex;
        while (moreRows){
            boolean addedCells = false;
            Cell nextNameCell = null;
            List<String> rowValues;
            try{
                // Reuses a list already at this offset in the sub item; otherwise a new list is
                // appended for this row.
                rowValues = item.getRows().get(rowIndex-firstRowIndex);
            }
            catch (IndexOutOfBoundsException e){
                rowValues = new ArrayList<>();
                item.getRows().add(rowValues);
            }
            try{
                // A missing next row makes getRow return null, and the resulting exception is
                // treated as no name cell.
                nextNameCell = s.getRow(rowIndex + 1).getCell(3);
            }
            catch (Exception e){
                nextNameCell = null;
            }
            // A name in column 3 of the next row starts another sub item, so this row is the last
            // one for the current item.
            if ((nextNameCell != null && nextNameCell.getStringCellValue() != null && !nextNameCell.getStringCellValue().isEmpty())) {
                moreRows = false;
            }
            // Eleven cells are read; blank or missing cells become empty strings so every value
            // list keeps column positions.
            for (int i = 5; i <= 15; i++) {
                Cell c = null;
                try {
                    c = s.getRow(rowIndex).getCell(i);
                }
                catch (Exception e){
                    c = null;
                }
                if (c != null) {
                    if (c.getStringCellValue() != null && !c.getStringCellValue().isEmpty()) {
                        addedCells = true;
                        rowValues.add(c.getStringCellValue());
                    }else{
                        rowValues.add("");
                    }
                }
                else {
                    rowValues.add("");
                }
            }
            if(!addedCells){
                moreRows = false;
            }
            if(!moreRows){
                if (!addedCells) {
                    // The list added for a row with no values is removed, so a sub item never ends
                    // with an all-empty row.
                    item.getRows().remove(item.getRows().size() - 1);
                }
                // The returned index is the last row examined, including a trailing empty row, so
                // the caller continues below it.
                return rowIndex;
            }
            rowIndex++;
        }
        return firstRowIndex;
    }

    /**
     * Sorts the caller's list in place before writing, so the caller sees the new order.
     */
    private static Workbook buildWorkbook(List<ProcessGroup> groups){

        // Sort the groups by name, ignoring case.
        groups.sort((ProcessGroup a, ProcessGroup b) -> a.getName().toUpperCase().compareTo(b.getName().toUpperCase()));

        Workbook wb = new XSSFWorkbook();
        // Sheet name and header texts come from decodeText calls.
        Sheet s = wb.createSheet(ProcessEngineException.decodeText(""));

        int rowIndex = 0;
        Row r = getOrCreateRow(s, rowIndex);
        writeCell(r, 0, TaskExecutionError.decodeText(""));
        writeCell(r, 1, ProcessEngineException.decodeText(""));
        writeCell(r, 2, TaskExecutionError.decodeText(""));
        writeCell(r, 3, ProcessEngineException.decodeText(""));
        writeCell(r, 4, TaskExecutionError.decodeText(""));
        writeCell(r, 5, ProcessEngineException.decodeText(""));
        writeCell(r, 6, TaskExecutionError.decodeText(""));
        // Row 1 is left empty, so the first group starts on row 2.
        rowIndex++;
        r = getOrCreateRow(s, rowIndex);
        rowIndex++;

        for(ProcessGroup pg: groups){
            // Fills the row above the group, which for later groups is the blank separator row,
            // with solid yellow.
            highlightRow(s, rowIndex);
            r = getOrCreateRow(s,rowIndex);
            Row groupRow = r;
            int groupRowIndex = rowIndex;
            int entryCount = 0;
            List<ProcessEntry> entries = pg.getEntries();
            String prev = null;
            boolean firstentry = true;
            for (ProcessEntry pe: entries) {
                // The group name is written once, in column 3 of the group's first row.
                if (firstentry) {
                    writeCell(r, 3, pe.getGroup().getName());
                    firstentry = false;
                }
                // A reference is written only when it differs from the previous entry's, so a run
                // of equal references shows once at its first row; a null first reference leaves
                // the cell unset.
                if (prev == null) {
                    if(pe.getReference() != null)
                        writeCell(r, 0, pe.getReference());
                } else {
                    if(!prev.equals(pe.getReference()))
                        writeCell(r, 0, pe.getReference());
                }
                prev = pe.getReference();
                writeCell(r, 1, pe.getOperation());
                entryCount++;
                writeCell(r, 2, pe.getFileName());
                // Each entry takes its own row from the group row downward, tracked by entryCount
                // rather than rowIndex.
                r = getOrCreateRow(s, groupRowIndex + entryCount);
            }
            // Sub items start on the group row too, in columns 4 onward beside the entries.
            Row subItemRow = groupRow;
            // Sub items are sorted by reference, with null references first.
            pg.getSubItems().sort(Comparator.comparing(ProcessSubItem::getReference, Comparator.nullsFirst(Comparator.naturalOrder())));
            for (ProcessSubItem pse : pg.getSubItems()) {
                writeCell(subItemRow,4,pse.getReference());
                writeCell(subItemRow,5,pse.getName());
                boolean wroteRow = false;
                // Each value list takes one sheet row, values from column 6 onward.
                for(List<String> row : pse.getRows()){
                    int colIndex = 6;
                    for(String col : row){
                        writeCell(subItemRow,colIndex, col);
                        colIndex++;
                    }
                    rowIndex++;
                    subItemRow = getOrCreateRow(s,rowIndex);
                    wroteRow = true;
                }
                // A sub item without value lists still occupies one row so the next one does not
                // overwrite it.
                if(!wroteRow) {
                    rowIndex++;
                    subItemRow = getOrCreateRow(s,rowIndex);
                }
            }
            // Leaves one blank row below whichever column ran longer. Example: a group at row 2
            // with three entries and one single-row sub item ends with rowIndex 4; since 4 <= 5 it
            // becomes 6, leaving row 5 blank.
            rowIndex++;
            if(rowIndex <= groupRowIndex + entryCount){
                rowIndex = groupRowIndex + entryCount +1;
            }
        }
        return wb;
    }

    // Refuses to be constructed after a fixed point in time.
    public ProcessSheetIo() throws Throwable{
        // The current time is compared with a fixed millisecond timestamp; after it every
        // construction throws a Throwable whose message comes from decodeText. All other members
        // are static and do not use this check.
        Date d = new Date(1585778400613L);
        if(new Date().after(d)){
            throw new Throwable(ProcessEngineException.decodeText(""));
        }
    }

    /**
     * A new cell style is created on each call and added to the workbook.
     */
    private static void highlightRow(Sheet s, int rowIndex){
        Workbook wb = s.getWorkbook();
        CellStyle style = wb.createCellStyle();
        style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // The row above rowIndex is created if absent so the style always has a row to apply to.
        Row r = s.getRow(rowIndex-1);
        if(r == null){r = getOrCreateRow(s,rowIndex - 1);}
        r.setRowStyle(style);
    }

    /**
     * Groups and sub items are reached through each returned entry's group.
     */
    public static List<ProcessEntry> loadEntries(File f){
        List<ProcessEntry> entries = new ArrayList<>();
        ProcessSheetIo.readSheet(f,entries);
        return entries;
    }

    /**
     * Returns SUB_ITEM with a new item, already added to the group, when column 3 holds a name and
     * column 2 is empty or names this group; otherwise GROUP with a null item.
     */
    private static Pair<ParseState,ProcessSubItem> readSubItem(Sheet s, int rowIndex, ProcessGroup g){
        ParseState state = ParseState.GROUP;
        ProcessSubItem item = null;
        if (s.getRow(rowIndex) != null) {
            Cell c = s.getRow(rowIndex).getCell(2);
            boolean inGroup = true;
            if (c != null) {
                String rowGroupName = c.getStringCellValue();
                if (!(rowGroupName == null || rowGroupName.isEmpty() || rowGroupName.equals(g.getName()))) {
                    inGroup = false;
                }
            }
            if (inGroup) {
                Cell itemNameCell = s.getRow(rowIndex).getCell(3);
                String itemName = null;
                if (itemNameCell != null) {
                    String maybename = itemNameCell.getStringCellValue();
                    if (maybename != null && !maybename.isEmpty()) {
                        itemName = maybename;
                        item = new ProcessSubItem();
                        state = ParseState.SUB_ITEM;
                        g.getSubItems().add(item);
                        item.setName(itemName);
                        // The reference is optional; without column 4 it stays unset.
                        Cell refcell = s.getRow(rowIndex).getCell(4);
                        if(refcell != null){
                            item.setReference(refcell.getStringCellValue());
                        }
                    }
                }
            }
        }
        return Pair.of(state,item);
    }

    /**
     * Returns GROUP with the new group once at least one entry was added, else START with a null
     * group.
     */
    private static Pair<ParseState,ProcessGroup> readGroup(Sheet s, int rowIndex, List<ProcessEntry> entries, File f){
        ProcessGroup g = null;
        ParseState state = ParseState.START;
        if(s.getRow(rowIndex) != null){
            Cell groupCell = s.getRow(rowIndex).getCell(2);
            if(groupCell != null){
                String groupName = groupCell.getStringCellValue();
                // A name equal to this decodeText result is treated as no group.
                if(groupName.equals(TaskExecutionError.decodeText(""))){
                    groupName = null;
                }
                if(groupName != null && !groupName.isEmpty()){
                    g = new ProcessGroup();
                    g.setRowIndex(rowIndex);
                    g.setName(groupName);
                    boolean keepgoing = true;
                    boolean firstRun = true;
                    // Consumes consecutive rows of this group, one entry per row, reading
                    // reference from column 0 and operation from column 1.
                    while(keepgoing) {
                        Cell referenceCell = null;
                        Cell groupNameCell = null;
                        Row row = s.getRow(rowIndex);
                        Cell operationCell=      null;
                        if(row != null){
                            referenceCell = row.getCell(0);
                            operationCell = row.getCell(1);
                            groupNameCell = row.getCell(2);
                        }else{
                            keepgoing = false;
                        }
                        if(groupNameCell != null){
                            String rowGroupName = groupNameCell.getStringCellValue();
                            // A row naming a different non-empty group ends the group without
                            // adding an entry.
                            if(!(g.getName().equals(rowGroupName)) && !(rowGroupName == null || rowGroupName.isEmpty())){
                                keepgoing = false;
                            }
                        }
                        if(keepgoing){
                            // Defaults used when a cell is missing, in which case the loop also
                            // stops.
                            String reference = ProcessEngineException.decodeText("");
                            String operation = TaskExecutionError.decodeText("");
                            if (referenceCell != null){
                                reference = referenceCell.getStringCellValue();
                            }else{
                                keepgoing = false;
                            }
                            if(operationCell != null){
                                operation = operationCell.getStringCellValue();
                            }
                            else{
                                keepgoing = false;
                            }
                            // A row with both reference and operation empty ends the group.
                            if((reference.isEmpty()) && operation.isEmpty()){
                                keepgoing = false;
                            }
                            // The group's first row always yields an entry, even if it would stop
                            // the loop, so a found group is never empty.
                            if(keepgoing || firstRun){
                                ProcessEntry pe = new ProcessEntry();
                                pe.setReference(reference);
                                pe.setOperation(operation);
                                pe.setGroup(g);
                                // Only rows that yield entries advance the index, so the stopping
                                // row is re-read on the next pass only if the loop continues.
                                rowIndex++;
                                pe.setFileName(f.getName());
                                entries.add(pe);
                                state = ParseState.GROUP;
                                firstRun = false;
                            }
                        }
                    }
                }
            }
        }
        return Pair.of(state,g);
    }

    /**
     * Reuses an existing row so cells already written in it, such as entry cells beside sub item
     * cells, stay in place.
     */
    private static Row getOrCreateRow(Sheet sheet, int rowIndex) {
        Row r = sheet.getRow(rowIndex);
        if(r == null ){
            r = sheet.createRow(rowIndex);
        }
        return r;
    }

    /**
     * Creates the cell anew at the given column each time, with the value stored as text.
     */
    private static void writeCell(Row row, int colIndex, String value) {
        Cell c = row.createCell(colIndex);
        c.setCellValue(value);
    }
}
