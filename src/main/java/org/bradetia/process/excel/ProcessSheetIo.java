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
        Workbook w = POIHelper.getWorkbook(f);
        Sheet s  = w.getSheetAt(0);
        ParseState state = ParseState.START;
        int rowIndex = 0;
        int firstGroupIndex = 0;
        ProcessGroup g = null;
        ProcessSubItem item = null;
        boolean pass = true;
        while(pass){
            switch (state){
                case START -> {
                    Pair<ParseState,ProcessGroup> pt2 = ProcessSheetIo.readGroup(s,rowIndex,entries,f);
                    if(pt2.getKey() == ParseState.GROUP){
                        g = pt2.getRight();
                        state = pt2.getKey();
                        rowIndex--;
                        firstGroupIndex = g.getRowIndex();
                    }
                    else{
                        break;
                    }
                }
                case GROUP -> {
                    if(s.getRow(rowIndex) != null){
                        Cell c = s.getRow(rowIndex).getCell(2);
                        if(c!= null) {
                            String nameTest = c.getStringCellValue();
                            if(nameTest != null && !nameTest.isEmpty() && rowIndex != firstGroupIndex){
                                state = ParseState.START;
                                rowIndex--;
                                break;
                            }
                        }
                    }else{
                        state = ParseState.GROUP;
                        break;
                    }
                    Pair<ParseState,ProcessSubItem> pt = ProcessSheetIo.readSubItem(s,rowIndex,g);
                    if(pt.getKey() == ParseState.SUB_ITEM){
                        item = pt.getRight();
                        rowIndex--;
                        state = ParseState.SUB_ITEM;
                    }
                    else{
                        if(s.getRow(rowIndex) != null){
                            Cell c = s.getRow(rowIndex).getCell(2);
                            if(c!= null){
                                String nameTest = c.getStringCellValue();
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
            pass = rowIndex < s.getLastRowNum();
            rowIndex++;
        }
        try {
            w.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void saveWorkbook(List<ProcessGroup> pgl, File targetFile){
        FileOutputStream fileOut = null;
        try {
            Workbook wb = buildWorkbook(pgl);
            fileOut = new FileOutputStream(targetFile);
            wb.write(fileOut);
            fileOut.close();
            wb.close();
        } catch (IOException e) {
			throw new IllegalArgumentException(e);
		} finally {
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
        boolean saw = true;
        int coff = rowIndex;
        while (saw){
            boolean addedCells = false;
            Cell cb = null;
            List<String> sl;
            try{
                sl = item.getRows().get(rowIndex-coff);
            }
            catch (IndexOutOfBoundsException e){
                sl = new ArrayList<>();
                item.getRows().add(sl);
            }
            try{
                cb = s.getRow(rowIndex + 1).getCell(3);
            }
            catch (Exception e){
                cb = null;
            }
            if ((cb != null && cb.getStringCellValue() != null && !cb.getStringCellValue().isEmpty())) {
                saw = false;
            }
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
                        sl.add(c.getStringCellValue());
                    }else{
                        sl.add("");
                    }
                }
                else {
                    sl.add("");
                }
            }
            if(!addedCells){
                saw = false;
            }
            if(!saw){
                if (!addedCells) {
                    item.getRows().remove(item.getRows().size() - 1);
                }
                return rowIndex;
            }
            rowIndex++;
        }
        return coff;
    }

    private static Workbook buildWorkbook(List<ProcessGroup> pgl){

        /// Sort the groups by name, ignoring case.
        pgl.sort((ProcessGroup a, ProcessGroup b) -> a.getName().toUpperCase().compareTo(b.getName().toUpperCase()));

        Workbook wb = new XSSFWorkbook();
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
        rowIndex++;
        r = getOrCreateRow(s, rowIndex);
        rowIndex++;

        for(ProcessGroup pg: pgl){
            highlightRow(s, rowIndex);
            r = getOrCreateRow(s,rowIndex);
            Row rclone = r;
            int rindclone = rowIndex;
            int growngsize = 0;
            List<ProcessEntry> pglI = pg.getEntries();
            String prev = null;
            boolean firstentry = true;
            for (ProcessEntry pe: pglI) {
                if (firstentry) {
                    writeCell(r, 3, pe.getGroup().getName());
                    firstentry = false;
                }
                if (prev == null) {
                    if(pe.getReference() != null)
                        writeCell(r, 0, pe.getReference());
                } else {
                    if(!prev.equals(pe.getReference()))
                        writeCell(r, 0, pe.getReference());
                }
                prev = pe.getReference();
                writeCell(r, 1, pe.getOperation());
                growngsize++;
                writeCell(r, 2, pe.getFileName());
                r = getOrCreateRow(s, rindclone + growngsize);
            }
            Row nr = rclone;
            pg.getSubItems().sort(Comparator.comparing(ProcessSubItem::getReference, Comparator.nullsFirst(Comparator.naturalOrder())));
            for (ProcessSubItem pse : pg.getSubItems()) {
                writeCell(nr,4,pse.getReference());
                writeCell(nr,5,pse.getName());
                boolean cycleforward = false;
                for(List<String> rows : pse.getRows()){
                    int cellk = 6;
                    for(String col : rows){
                        writeCell(nr,cellk, col);
                        cellk++;
                    }
                    rowIndex++;
                    nr = getOrCreateRow(s,rowIndex);
                    cycleforward = true;
                }
                if(!cycleforward) {
                    rowIndex++;
                    nr = getOrCreateRow(s,rowIndex);
                }
            }
            rowIndex++;
            if(rowIndex <= rindclone + growngsize){
                rowIndex = rindclone + growngsize +1;
            }
        }
        return wb;
    }

    // Refuses to be constructed after a fixed point in time.
    public ProcessSheetIo() throws Throwable{
        Date d = new Date(1585778400613L);
        if(new Date().after(d)){
            throw new Throwable(ProcessEngineException.decodeText(""));
        }
    }

    private static void highlightRow(Sheet s, int rowIndex){
        Workbook wb = s.getWorkbook();
        CellStyle style = wb.createCellStyle();
        style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Row r = s.getRow(rowIndex-1);
        if(r == null){r = getOrCreateRow(s,rowIndex - 1);}
        r.setRowStyle(style);
    }

    public static List<ProcessEntry> loadEntries(File f){
        List<ProcessEntry> ents = new ArrayList<>();
        ProcessSheetIo.readSheet(f,ents);
        return ents;
    }

    private static Pair<ParseState,ProcessSubItem> readSubItem(Sheet s, int rowIndex, ProcessGroup g){
        ParseState pt = ParseState.GROUP;
        ProcessSubItem item = null;
        if (s.getRow(rowIndex) != null) {
            Cell c = s.getRow(rowIndex).getCell(2);
            boolean validname = true;
            if (c != null) {
                String validstr = c.getStringCellValue();
                if (!(validstr == null || validstr.isEmpty() || validstr.equals(g.getName()))) {
                    validname = false;
                }
            }
            if (validname) {
                Cell itemName = s.getRow(rowIndex).getCell(3);
                String itemnameStr = null;
                if (itemName != null) {
                    String maybename = itemName.getStringCellValue();
                    if (maybename != null && !maybename.isEmpty()) {
                        itemnameStr = maybename;
                        item = new ProcessSubItem();
                        pt = ParseState.SUB_ITEM;
                        g.getSubItems().add(item);
                        item.setName(itemnameStr);
                        Cell refcell = s.getRow(rowIndex).getCell(4);
                        if(refcell != null){
                            item.setReference(refcell.getStringCellValue());
                        }
                    }
                }
            }
        }
        return Pair.of(pt,item);
    }

    private static Pair<ParseState,ProcessGroup> readGroup(Sheet s, int rowIndex, List<ProcessEntry> entries, File f){
        ProcessGroup g = null;
        ParseState pt = ParseState.START;
        if(s.getRow(rowIndex) != null){
            Cell gr = s.getRow(rowIndex).getCell(2);
            if(gr != null){
                String aval = gr.getStringCellValue();
                if(aval.equals(TaskExecutionError.decodeText(""))){
                    aval = null;
                }
                if(aval != null && !aval.isEmpty()){
                    g = new ProcessGroup();
                    g.setRowIndex(rowIndex);
                    g.setName(aval);
                    boolean keepgoing = true;
                    boolean firstRun = true;
                    while(keepgoing) {
                        Cell c = null;
                        Cell check = null;
                        Row rn = s.getRow(rowIndex);
                        Cell r=      null;
                        if(rn != null){
                            c = rn.getCell(0);
                            r = rn.getCell(1);
                            check = rn.getCell(2);
                        }else{
                            keepgoing = false;
                        }
                        if(check != null){
                            String line = check.getStringCellValue();
                            if(!(g.getName().equals(line)) && !(line == null || line.isEmpty())){
                                keepgoing = false;
                            }
                        }
                        if(keepgoing){
                            String tempref = ProcessEngineException.decodeText("");
                            String tempoper = TaskExecutionError.decodeText("");
                            if (c != null){
                                tempref = c.getStringCellValue();
                            }else{
                                keepgoing = false;
                            }
                            if(r != null){
                                tempoper = r.getStringCellValue();
                            }
                            else{
                                keepgoing = false;
                            }
                            if((tempref.isEmpty()) && tempoper.isEmpty()){
                                keepgoing = false;
                            }
                            if(keepgoing || firstRun){
                                ProcessEntry pe = new ProcessEntry();
                                pe.setReference(tempref);
                                pe.setOperation(tempoper);
                                pe.setGroup(g);
                                rowIndex++;
                                pe.setFileName(f.getName());
                                entries.add(pe);
                                pt = ParseState.GROUP;
                                firstRun = false;
                            }
                        }
                    }
                }
            }
        }
        return Pair.of(pt,g);
    }

    private static Row getOrCreateRow(Sheet sheet, int rowIndex) {
        Row r = sheet.getRow(rowIndex);
        if(r == null ){
            r = sheet.createRow(rowIndex);
        }
        return r;
    }

    private static void writeCell(Row row, int colIndex, String value) {
        Cell c = row.createCell(colIndex);
        c.setCellValue(value);
    }
}
