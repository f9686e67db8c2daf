package com.belnovio.cofac.ui.panels.pagos;

import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.dialogs.NamedObjectSelectorDialog;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Date;
import java.util.stream.Collectors;
import javax.swing.JComboBox;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel that lists PagoRealizadoDto rows and builds a payment review spreadsheet for the selected
 * year and period.
 */
public class PaymentsView extends PojoPagedPanel<PagoRealizadoDto> implements PropertyChangeListener {
    protected JComboBox yearCombo;
    protected JComboBox periodCombo;
    NamedObjectSelectorDialog pagoState;

    /**
     * Builds the review as a temporary .xlsx file and opens it. The deductibilidad flag is passed
     * to getRevisionPagos without being read here.
     */
    private void exportReport(boolean deductibilidad) {
        int y = ((NamedObject)yearCombo.getSelectedItem()).getId();
        // An id of -1 in the year combo means every year, and the report refuses that range.
        if (y == -1) {
            throw new RuntimeException("El reporte no se puede generar para todos los a\u00f1os");
        }
        Date[] range = FormUtils.selectedDates(yearCombo, periodCombo);
        NamedObject p = (NamedObject)periodCombo.getSelectedItem();
        String aplicaPara = null;
        // With one accounting item or none, aplicaPara stays null and no dialog is shown. The
        // dialog is built once and reused, so its options are the items present on the first
        // export.
        if (getAccountingItems().size() > 1) {
            if (pagoState == null) {
                pagoState = new NamedObjectSelectorDialog(getWindow(),
                    getAccountingItems().stream().map(c -> new NamedObject(c.hashCode(), c)).collect(Collectors.toList()));
                pagoState.setTitle("Selector...");
                pagoState.setHeader("Seleccionar Aplica Para");
                pagoState.setMessage("Indique una opci\u00f3n");
            }
            // Cancelling the selector ends the export before the report service is called.
            if (!pagoState.showDialog()) {
                return;
            }
            aplicaPara = pagoState.getSelected().getName();
        }

        JSONObject jobj = getReportService().getRevisionPagos(aplicaPara, range[0], range[1], deductibilidad);
        File file = null;
        try {
            // The file is removed when the JVM exits, so the opened spreadsheet lives only for
            // this session.
            file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        Workbook wb = ExcelHelper.openWorkbookFile(file);
        int rowIndex = 0;
        int colIndex = 0;
        final Font fontf = ExcelHelper.createFont(wb, null, 10, false, false);
        final Font ffontred = ExcelHelper.createColoredFont(wb, null, 10, false, false, IndexedColors.RED.getIndex());
        final Font headerfont = ExcelHelper.createFont(wb, null, 10, true, false);
        CellStyle matrixstyle = wb.createCellStyle(); matrixstyle.setFont(fontf);
        CellStyle notestyle = wb.createCellStyle(); notestyle.setFont(ffontred);
        CellStyle stylec = wb.createCellStyle(); stylec.setFont(fontf); stylec.setAlignment(HorizontalAlignment.CENTER);
        wb.createCellStyle().setFont(headerfont);
        CellStyle style1 = wb.createCellStyle(); style1.setFont(headerfont); style1.setAlignment(HorizontalAlignment.CENTER);
        CellStyle datestyle = wb.createCellStyle();
        // Built-in format 14 is a short date, 1 is a plain integer and 4 is "#,##0.00".
        datestyle.setFont(fontf); datestyle.setDataFormat((short)14);
        CellStyle intstyle = wb.createCellStyle();
        intstyle.setFont(fontf); intstyle.setDataFormat((short)1);
        CellStyle floatstyle = wb.createCellStyle();
        floatstyle.setFont(fontf); floatstyle.setDataFormat((short) 4);
        CellStyle floatstyleb = wb.createCellStyle();
        floatstyleb.setFont(headerfont); floatstyleb.setDataFormat((short)4);
        Sheet sheet = ExcelHelper.createSheet(wb, "Hoja 1");
        colIndex = 0;
        // Widths are in 1/256 of a character, so 256*11 is 11 characters wide.
        sheet.setColumnWidth(colIndex++, 256*11);
        sheet.setColumnWidth(colIndex++, 256*11); // Fecha
        sheet.setColumnWidth(colIndex++, 256*20);
        sheet.setColumnWidth(colIndex++, 256*20);
        sheet.setColumnWidth(colIndex++, 256*20);
        sheet.setColumnWidth(colIndex++, 256*20);
        // Columns 6 through 29 are all 11 characters wide. The table uses columns 0 to 29.
        for (int i = colIndex; i < 30; i++) {
            sheet.setColumnWidth(colIndex++, 256*11);
        }

        colIndex = 0;
        EmpresaDto emp = new EmpresaDto();
        emp.setNombre(jobj.getString("empresa"));
        emp.setRfc(jobj.getString("rfc"));
        ExcelHelper.writeReportHeader(wb, sheet, emp, "Revisi\u00f3n de Pagos",
            "Periodo " + p + " del " + y);
        // The table header goes on sheet row index 6, below the report header. Data rows start at
        // index 7.
        rowIndex = 6; colIndex = 0;
        Row rxls = ExcelHelper.getOrCreateRow(sheet, rowIndex++);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "TD", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Fecha", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Beneficiario", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Concepto", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Deducible", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "CFDI", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base ISR (Deducible)", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base ISR (Personales)", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base ISR (No Deducible)", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base ISR (No Aplica)", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "IVA 16", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "IVA 8", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "RET ISR", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "RET IVA", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "IEPS", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "ISH", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Otros Impuestos", style1);
        // Column 17 stays blank to separate the tax columns from the base and discount columns.
        // The data loop and the totals row skip the same column, so all three must change
        // together.
        colIndex ++;
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base IVA 16", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Desc IVA 16", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base IVA 8 ZFN", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Desc IVA ZFN", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base IVA 8 ZFS", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Desc IVA 8 ZFS", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base IVA 0", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Desc IVA 0", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base IVA Exento", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Desc IVA Exento", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base IVA No Objeto", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Desc IVA No Objeto", style1);
        JSONArray pagos = jobj.getJSONArray("pagos");
        int lastpago = 0;
        // Each array entry becomes one row. Consecutive entries with the same "i" belong to one
        // payment.
        for (int i = 0; i < pagos.length(); i++) {
            JSONObject pago = pagos.getJSONObject(i);
            int ipago = pago.getInt("i");
            rxls = ExcelHelper.getOrCreateRow(sheet, rowIndex++);
            colIndex = 0;
            // los datos del pago solo se escriben en la primera fila de cada pago
            if (ipago != lastpago) {
                ExcelHelper.setCellStringStyled(rxls, colIndex++, pago.optString("t"), matrixstyle);
                // "f" is required and parsed with FullDateTimeFormat. The other payment fields
                // fall back to empty text.
                ExcelHelper.setCellDateStyled(rxls, colIndex++, FormatUtils.parse(FormatUtils.FullDateTimeFormat, pago.getString("f")), datestyle);
                ExcelHelper.setCellStringStyled(rxls, colIndex++, pago.optString("b"), matrixstyle);
                ExcelHelper.setCellStringStyled(rxls, colIndex++, pago.optString("c"), matrixstyle);
                ExcelHelper.setCellStringStyled(rxls, colIndex++, pago.optString("d"), matrixstyle);
                lastpago = ipago;
            }
            else {
                // Continuation rows leave TD, Fecha, Beneficiario, Concepto and Deducible empty
                // but keep the column position.
                colIndex += 5;
            }
            ExcelHelper.setCellStringStyled(rxls, colIndex++, pago.optString("cfdi"), matrixstyle);
            // The ISR base goes into one of columns 6 to 9 according to "d". Any other value,
            // including an empty or missing one, counts as deducible. "d" is read from every
            // entry, even on continuation rows. Each branch advances exactly four columns, so IVA
            // 16 always lands at column 10.
            if (!"Personales".equals(pago.optString("d")) && !"No Deducible".equals(pago.optString("d")) && !"No Aplica".equals(pago.optString("d"))) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex++, pago.getBigDecimal("isr"), floatstyle);
                colIndex += 3;
            }
            else if ("Personales".equals(pago.optString("d"))) {
                colIndex += 1;
                ExcelHelper.setCellDecimalStyled(rxls, colIndex++, pago.getBigDecimal("isr"), floatstyle);
                colIndex += 2;
            }
            else if ("No Deducible".equals(pago.optString("d"))) {
                colIndex += 2;
                ExcelHelper.setCellDecimalStyled(rxls, colIndex++, pago.getBigDecimal("isr"), floatstyle);
                colIndex += 1;
            }
            else {
                colIndex += 3;
                ExcelHelper.setCellDecimalStyled(rxls, colIndex++, pago.getBigDecimal("isr"), floatstyle);
            }
            // Optional amounts leave the cell empty when absent. The index still moves on, so
            // later values stay under their headers.
            if (pago.has("iva16")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("iva16"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("iva8")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("iva8"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("retisr")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("retisr"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("retiva")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("retiva"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("ieps")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("ieps"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("ish")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("ish"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("otros")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("otros"), floatstyle);
            }
            // Skips the blank column 17 as well as moving past Otros Impuestos.
            colIndex += 2;
            if (pago.has("baseIva16")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("baseIva16"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("descIva16")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("descIva16"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("baseIva8Zfn")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("baseIva8Zfn"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("descIva8Zfn")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("descIva8Zfn"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("baseIva8Zfs")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("baseIva8Zfs"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("descIva8Zfs")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("descIva8Zfs"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("baseIva0")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("baseIva0"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("descIva0")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("descIva0"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("baseIvaEx")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("baseIvaEx"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("descIvaEx")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("descIvaEx"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("baseIvaNo")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("baseIvaNo"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("descIvaNo")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("descIvaNo"), floatstyle);
            }
        }
        // After the loop, rowIndex is one past the last data row. The totals go one row further,
        // leaving a blank row between. Example with 3 entries: data in rows 7 to 9, rowIndex is
        // 10, totals in row 11, each sum covering rows 7 to 9.
        rxls = ExcelHelper.getOrCreateRow(sheet, rowIndex + 1); colIndex = 5;
        // Arguments are evaluated left to right, so ++colIndex runs before the range is built. The
        // formula cell and its summed column are therefore the same. The first total is column 6.
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        // Skips the blank column 17. The eleven sums above cover columns 6 to 16 and the twelve
        // below cover 18 to 29.
        ++colIndex;
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        // Notes start two rows below the totals.
        rxls = ExcelHelper.getOrCreateRow(sheet, rowIndex + 3);
        colIndex = 0;
        // A 13-character RFC belongs to an individual, and only then does the personal-expenses
        // note appear. The IEPS note then moves down one row. Otherwise it takes this row.
        if (emp.getRfc().length() == 13) {
            ExcelHelper.setCellStringStyled(rxls, colIndex, "* Se incluyen gastos PERSONALES", notestyle);
            rxls = ExcelHelper.getOrCreateRow(sheet, rowIndex + 4);
        }
        ExcelHelper.setCellStringStyled(rxls, colIndex, "* IEPS, ISH y Otros Impuestos pueden estar considerados para ISR", notestyle);
        // The workbook is written to the temp file first, and that file is then opened.
        GuiUtils.openFile(ExcelHelper.writeWorkbookToFile(wb, file));
    }

}
