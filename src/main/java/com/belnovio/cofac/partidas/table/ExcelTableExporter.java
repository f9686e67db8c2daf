/*
 * Exports rows of a PojoTable to a streaming POI workbook with a single sheet, then opens the
 * saved temp file. Both public entry points build an array of view row indices and pass it to
 * writeRows. writeRows writes a bold header row from the enabled columns, in view order. A second
 * header row is used only when some column's description differs from its name. After the headers,
 * it writes one sheet row per requested table row. Cells are typed by the Java class of each
 * value.
 */
package com.belnovio.cofac.partidas.table;

import com.belnovio.common.util.GuiUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableExporter;
import com.belnovio.swing.table.model.PojoTableModel;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelTableExporter implements PojoTableExporter {

	public void exportSelectedRows(PojoTable pojoTable) {
		writeRows(pojoTable, pojoTable.getSelectedRows());
	}

	public void exportAllRows(PojoTable pojoTable) {
		// Lists every view row index from 0 to rowCount - 1, so the export follows the table's
		// current sort order.
		int[] rows = new int[pojoTable.getRowCount()];
		for (int row = 0; row < pojoTable.getRowCount(); row++) {
			rows[row] = row;
		}
		writeRows(pojoTable, rows);
	}

	/**
	 * The rows are view indices, and values are read through pojoTable.getValueAt, so sorting and
	 * column order match what the user sees.
	 */
	private void writeRows(PojoTable pojoTable, int[] rows) {
		SXSSFWorkbook workbook = ExcelHelper.createStreamingWorkbook();
		Sheet sheet = ExcelHelper.createSheet(workbook, "Hoja 1");

		// -- Fuentes y estilos
		Font baseFont = ExcelHelper.createFont(workbook, null, 10, true, false);
		Font bodyFont = ExcelHelper.createFont(workbook, null, 10, false, false);

		CellStyle headerStyle = ExcelHelper.createCellStyle(workbook, baseFont);
		// Numeric cells use this style whatever their Number subtype. The other styles differ only
		// in the format index given to the helper.
		CellStyle integerStyle = ExcelHelper.createCellStyleWithFormat(workbook, bodyFont, (short) 2);
		CellStyle decimalStyle = ExcelHelper.createCellStyleWithFormat(workbook, bodyFont, (short) 4);
		CellStyle dateStyle = ExcelHelper.createCellStyleWithFormat(workbook, bodyFont, (short) 15);
		CellStyle dateTimeStyle = ExcelHelper.createCellStyleWithFormat(workbook, bodyFont, (short) 22);

		// -- Primeras dos filas son los encabezados
		Row headerRow = ExcelHelper.getOrCreateRow(sheet, 0);
		// Sheet row 1 is always created. When no description is written, the data loop starts at
		// row 1 and fills that same row.
		Row descriptionRow = ExcelHelper.getOrCreateRow(sheet, 1);
		PojoTableModel pojoModel = pojoTable.getPojoModel();
		boolean hasAnyDescription = false;
		for (int col = 0; col < pojoTable.getColumnCount(); col++) {
			// col is a view index. It is converted to the model index and used to look up the
			// enabled-column list, so moved columns get the right header.
			PojoColumn column = (PojoColumn) pojoModel.getEnabledColumns().get(pojoTable.convertColumnIndexToModel(col));
			String columnName = column.getName();
			String description = column.getDescription();
			ExcelHelper.setCellStringStyled(headerRow, col, columnName, headerStyle);
			// A description is written only when it is non-null and differs from the name, which
			// avoids repeating the header text.
			if (columnName != null && description != null && !columnName.equals(description)) {
				ExcelHelper.setCellStringStyled(descriptionRow, col, description, headerStyle);
				hasAnyDescription = true;
			}
		}

		// -- Datos
		int row = hasAnyDescription ? 2 : 1;
		for (int r = 0; r < rows.length; r++) {
			Row dataRow = ExcelHelper.getOrCreateRow(sheet, row++);
			for (int col = 0; col < pojoTable.getColumnCount(); col++) {
				Object value = pojoTable.getValueAt(rows[r], col);
				if (value == null) {
					continue; // Si es nulo no se crea la celda.
				}
				// BigDecimal is tested before Number because it is also a Number, and it keeps its
				// own decimal style.
				if (value instanceof BigDecimal) {
					ExcelHelper.setCellDecimalStyled(dataRow, col, (BigDecimal) value, decimalStyle);
				} else if (value instanceof Number) {
					// Integers, longs, doubles and floats all pass through doubleValue, and all
					// get the same style.
					ExcelHelper.setCellDoubleStyled(dataRow, col, ((Number) value).doubleValue(), integerStyle);
				} else if (value instanceof LocalDate) {
					ExcelHelper.setCellLocalDateStyled(dataRow, col, (LocalDate) value, dateStyle);
				} else if (value instanceof LocalDateTime) {
					ExcelHelper.setCellLocalDateTimeStyled(dataRow, col, (LocalDateTime) value, dateTimeStyle);
				} else if (value instanceof Duration) {
					// Durations share the date-time style.
					ExcelHelper.setCellDurationStyled(dataRow, col, (Duration) value, dateTimeStyle);
				} else {
					// Any other type is written as text through toString, with no style.
					ExcelHelper.setCellString(dataRow, col, value.toString());
				}
			}
		}
		// The workbook is saved to a temp file under the given prefix, which is then opened with
		// the platform's default handler.
		GuiUtils.openFile(ExcelHelper.saveToTempFile(workbook, "cofac_pojos"));
	}

}
