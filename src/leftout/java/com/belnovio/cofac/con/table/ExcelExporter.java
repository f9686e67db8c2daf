/*
 * Exports a PojoTable's rows to a temporary Excel workbook and opens it. Both public methods build
 * an array of table row indexes and pass it to writeRows. writeRows writes a bold header row of
 * column names, then one sheet row per index, choosing each cell's style from the runtime type of
 * its value. The workbook is written to the temp file and closed, and only then passed to
 * GuiUtils.openFile, so the file that opens is already complete.
 */
package com.belnovio.cofac.con.table;

import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelExporter implements PojoTableExporter {

    public void exportSelectedRows(PojoTable pojoTable) {
        int[] filas = pojoTable.getSelectedRows();
        writeRows(pojoTable, filas);
    }

    /**
     * Builds the index array 0..rowCount-1, so every table row is exported in table order; an
     * empty table yields a sheet with only the header row.
     */
    public void exportAllRows(PojoTable pojoTable) {
        int[] filas = new int[pojoTable.getRowCount()];
        for (int i = 0; i < pojoTable.getRowCount(); i++) {
            filas[i] = i;
        }
        writeRows(pojoTable, filas);
    }

    private void writeRows(PojoTable pojoTable, int[] filas) {
        try {
            final File file = File.createTempFile("cofac", ".xlsx");
            // The exported file is deleted when the JVM exits, so it does not outlast the running
            // application.
            file.deleteOnExit();

            final Workbook workbook = ExcelUtils.createWorkbook(file);
            final Sheet hoja = ExcelUtils.createSheet(workbook, "Hoja 1");

            final Font headerFont = ExcelUtils.createFont(workbook, null, 10, true, false);
            final Font rowFont = ExcelUtils.createFont(workbook, null, 10, false, false);

            final CellStyle headerStyle = workbook.createCellStyle();
            headerStyle.setFont(headerFont);

            final CellStyle entStyle = workbook.createCellStyle();
            entStyle.setFont(rowFont);
            // All three data styles share the plain font and differ only in their built-in data
            // format index, which is picked later from the value's type.
            entStyle.setDataFormat((short)2);

            final CellStyle decStyle = workbook.createCellStyle();
            decStyle.setFont(rowFont);
            decStyle.setDataFormat((short)4);

            final CellStyle dateStyle = workbook.createCellStyle();
            dateStyle.setFont(rowFont);
            dateStyle.setDataFormat((short)16);

            // Headers
            Row header = ExcelUtils.createRow(hoja, 0);
            int col = 0;
            for (int i = 0; i < pojoTable.getColumnCount(); i++) {
                Cell cell = ExcelUtils.createCell(header, col++, pojoTable.getColumnName(i));
                cell.setCellStyle(headerStyle);
            }
            int rowNo = 1;
            // Sheet rows start at 1 because row 0 holds the headers; filas[i] is the table row
            // that is read and rowNo is the sheet row it is written to.
            for (int i = 0; i < filas.length; i++) {
                // Write records...
                Row row = ExcelUtils.createRow(hoja, rowNo++);
                for (int j = 0; j < pojoTable.getColumnCount(); j++) {
                    Object value = pojoTable.getValueAt(filas[i], j);
                    // A null value creates no cell, so that spreadsheet cell stays empty.
                    if (value != null) {
                        Cell cell = ExcelUtils.createCell(row, j, value);
                        // Integer is tested before Number because an Integer is also a Number;
                        // with the order reversed, integers would get the decimal style. Any other
                        // type keeps the default style.
                        if (value instanceof Integer) {
                            cell.setCellStyle(entStyle);
                        } else if (value instanceof Number) {
                            cell.setCellStyle(decStyle);
                        } else if (value instanceof Date) {
                            cell.setCellStyle(dateStyle);
                        }
                    }
                }
            }
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);
                workbook.write(outputStream);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                // Runs whether or not the write succeeded, and always before openFile.
                ExcelUtils.closeWorkbook(workbook);
            }
            GuiUtils.openFile(file);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
