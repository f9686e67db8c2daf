package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.dialogs2.OptionSelectorDialog;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Date;
import java.util.List;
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
 * Panel de pagos realizados.
 *
 */
public class PagoPolizaPanel extends BaseReportPanel<PagoRealizadoDto> implements PropertyChangeListener {

    protected JComboBox yearCombo;
    protected JComboBox periodCombo;
    List<String> applicableRegimes;
    OptionSelectorDialog selectorDialog;

    /**
     * Builds the "Revisión de Pagos" workbook for the selected year and period, writes it to a
     * temporary .xlsx file and opens it. Each entry in "pagos" becomes one sheet row, and a totals
     * row follows the data.
     */
    final void exportToExcel() {
        int year = ((NamedObject) yearCombo.getSelectedItem()).getId();
        // An id of -1 in the year combo means all years. This report needs a single year, so that
        // choice fails here before the server is called.
        if (year == -1) {
            throw new RuntimeException("El reporte no se puede generar para todos los años");
        }
        Date ini = null;
        Date fin;

        Date[] date = CofacUtils.getDateRange(yearCombo, periodCombo);
        ini = date[0];
        fin = date[1];

        NamedObject o = (NamedObject) periodCombo.getSelectedItem();

        String result = null;
        ensureApplicableRegimes();
        // The selector appears only when more than one regime applies. With one regime or none,
        // result stays null and is passed to the service as is.
        if (applicableRegimes.size() > 1) {
            // The dialog is built once and reused, so its options come from the regimes known on
            // the first export.
            if (selectorDialog == null) {
                // Each option's id is the regime's hashCode. Only the name is read back after
                // selection.
                List<NamedObject> options = applicableRegimes.stream()
                        .map(regime -> new NamedObject(regime.hashCode(), regime))
                        .collect(Collectors.toList());
                selectorDialog = new OptionSelectorDialog(getOwnerFrame(), options);
                selectorDialog.setTitle("Selector...");
                selectorDialog.setHeader("Seleccionar Aplica Para");
                selectorDialog.setMessage("Indique una opción");
            }
            // Cancelling the selector ends the export without querying or creating any file.
            if (!selectorDialog.showDialog()) {
                return;
            }
            result = selectorDialog.getSelectedOption().getName();
        }

        JSONObject auxObject = getReportService().getRevisionPagos(result, ini, fin, false);


        // Init Workbook
        File file;
        try {
            // The temporary file is removed when the JVM exits, not when the workbook is closed.
            file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        Workbook workbook = ExcelUtils.createWorkbook(file);

        Font reportTitleFont = ExcelUtils.createFont(workbook, null, 10, false, false);
        Font reportLegendFont = ExcelUtils.createColoredFont(workbook, null, 10, false, false, IndexedColors.RED.getIndex());
        Font tableHeaderFont = ExcelUtils.createFont(workbook, null, 10, true, false);

        CellStyle reportTitleStyle = workbook.createCellStyle();
        reportTitleStyle.setFont(reportTitleFont);

        CellStyle legendStyle = workbook.createCellStyle();
        legendStyle.setFont(reportLegendFont);

        CellStyle captionStyle = workbook.createCellStyle();
        captionStyle.setFont(reportTitleFont);
        captionStyle.setAlignment(HorizontalAlignment.CENTER);

        workbook.createCellStyle().setFont(tableHeaderFont);

        CellStyle columnCaptionStyle = workbook.createCellStyle();
        columnCaptionStyle.setFont(tableHeaderFont);
        columnCaptionStyle.setAlignment(HorizontalAlignment.CENTER);

        CellStyle dateCellStyle = workbook.createCellStyle();
        dateCellStyle.setFont(reportTitleFont);
        // These are POI built-in formats: 14 is the default date format and 4 is "#,##0.00".
        dateCellStyle.setDataFormat((short) 14);

        CellStyle captionCellStyle = workbook.createCellStyle();
        captionCellStyle.setFont(reportTitleFont);
        captionCellStyle.setDataFormat((short) 1);
        CellStyle num2CellStyle = workbook.createCellStyle();
        num2CellStyle.setFont(reportTitleFont);
        num2CellStyle.setDataFormat((short) 4);
        CellStyle totalCellStyle = workbook.createCellStyle();
        totalCellStyle.setFont(tableHeaderFont);
        totalCellStyle.setDataFormat((short) 4);

        // Sheet header
        Sheet sheet = ExcelUtils.createSheet(workbook, "Hoja 1");
        EmpresaDto empresa = new EmpresaDto();
        empresa.setNombre(auxObject.getString("empresa"));
        empresa.setRfc(auxObject.getString("rfc"));
        ExcelUtils.writeReportHeader(workbook, sheet, empresa, "Revisión de Pagos", "Periodo " + o + " del " + year);

        // Payments table and totals
        {
            // The column captions go on row index 6, below the report header. Data rows start at
            // index 7.
            int rowCounter = 6;
            int colCounter = 0;
            Row r = ExcelUtils.createRow(sheet, rowCounter++);
            ExcelUtils.setTextCell(r, colCounter++, "Fecha", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "Beneficiario", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "Concepto", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "Deducible", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "CFDI", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "Base ISR (Deducible)", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "Base ISR (Personales)", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "Base ISR (No Deducible)", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "Base ISR (No Aplica)", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "IVA 16", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "IVA 8", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "RET ISR", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "RET IVA", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "IEPS", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "ISH", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "Otros Impuestos", columnCaptionStyle);

            JSONArray pagos = auxObject.getJSONArray("pagos");
            // Rows of one payment must arrive consecutively. A change in "i" is what starts a new
            // payment.
            int pagoAct = 0;
            for (int i = 0; i < pagos.length(); i++) {
                JSONObject p = pagos.getJSONObject(i);
                int pagoId = p.getInt("i");

                r = ExcelUtils.createRow(sheet, rowCounter++);
                colCounter = 0;
                // Payment columns are only written on the first line of each payment
                if (pagoId != pagoAct) {
                    // "f" is required and must match FullDateTimeFormat. The b, c and d fields
                    // fall back to an empty string.
                    ExcelUtils.setDateCell(r, colCounter++, FormatUtils.parse(FormatUtils.FullDateTimeFormat, p.getString("f")), dateCellStyle);
                    ExcelUtils.setTextCell(r, colCounter++, p.optString("b"), reportTitleStyle);
                    ExcelUtils.setTextCell(r, colCounter++, p.optString("c"), reportTitleStyle);
                    ExcelUtils.setTextCell(r, colCounter++, p.optString("d"), reportTitleStyle);
                    pagoAct = pagoId;
                } else {
                    // Skipping the four payment columns keeps CFDI in column 4 on continuation
                    // rows.
                    colCounter += 4;
                }
                ExcelUtils.setTextCell(r, colCounter++, p.optString("cfdi"), reportTitleStyle);
                // The ISR base goes into one of columns 5 to 8, depending on "d". Any other value,
                // including an empty one, counts as deductible. Every branch advances the counter
                // by 4, so the taxes always start at column 9.
                if (!("Personales".equals(p.optString("d"))
                        || "No Deducible".equals(p.optString("d"))
                        || "No Aplica".equals(p.optString("d")))) {
                    ExcelUtils.setNumberCell(r, colCounter++, p.getBigDecimal("isr"), num2CellStyle);
                    colCounter += 3;
                } else if ("Personales".equals(p.optString("d"))) {
                    ++colCounter;
                    ExcelUtils.setNumberCell(r, colCounter++, p.getBigDecimal("isr"), num2CellStyle);
                    colCounter += 2;
                } else if ("No Deducible".equals(p.optString("d"))) {
                    colCounter += 2;
                    ExcelUtils.setNumberCell(r, colCounter++, p.getBigDecimal("isr"), num2CellStyle);
                    ++colCounter;
                } else {
                    colCounter += 3;
                    ExcelUtils.setNumberCell(r, colCounter++, p.getBigDecimal("isr"), num2CellStyle);
                }
                // Taxes missing from the JSON leave a blank cell, but the column still advances so
                // later taxes keep their place.
                if (p.has("iva16")) {
                    ExcelUtils.setNumberCell(r, colCounter, p.getBigDecimal("iva16"), num2CellStyle);
                }
                ++colCounter;
                if (p.has("iva8")) {
                    ExcelUtils.setNumberCell(r, colCounter, p.getBigDecimal("iva8"), num2CellStyle);
                }
                ++colCounter;
                if (p.has("retisr")) {
                    ExcelUtils.setNumberCell(r, colCounter, p.getBigDecimal("retisr"), num2CellStyle);
                }
                ++colCounter;
                if (p.has("retiva")) {
                    ExcelUtils.setNumberCell(r, colCounter, p.getBigDecimal("retiva"), num2CellStyle);
                }
                ++colCounter;
                if (p.has("ieps")) {
                    ExcelUtils.setNumberCell(r, colCounter, p.getBigDecimal("ieps"), num2CellStyle);
                }
                ++colCounter;
                if (p.has("ish")) {
                    ExcelUtils.setNumberCell(r, colCounter, p.getBigDecimal("ish"), num2CellStyle);
                }
                ++colCounter;
                if (p.has("otros")) {
                    ExcelUtils.setNumberCell(r, colCounter, p.getBigDecimal("otros"), num2CellStyle);
                }

            }


            // After the loop, rowCounter is 7 plus the number of rows, and the totals sit one
            // blank row below the data. For example, 3 rows occupy indexes 7 to 9, rowCounter is
            // 10, and the totals go on row 11 summing rows 7 to 9.
            r = ExcelUtils.createRow(sheet, rowCounter+1);
            // Only the numeric columns 5 to 15 are totalled. Columns 0 to 4 hold text and dates.
            ExcelUtils.setFormulaCell(r, 5, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 5, rowCounter - 1, 5) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 6, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 6, rowCounter - 1, 6) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 7, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 7, rowCounter - 1, 7) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 8, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 8, rowCounter - 1, 8) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 9, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 9, rowCounter - 1, 9) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 10, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 10, rowCounter - 1, 10) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 11, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 11, rowCounter - 1, 11) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 12, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 12, rowCounter - 1, 12) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 13, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 13, rowCounter - 1, 13) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 14, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 14, rowCounter - 1, 14) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 15, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 15, rowCounter - 1, 15) + ")", totalCellStyle);

            // The legend goes two rows below the totals.
            r = ExcelUtils.createRow(sheet, rowCounter + 3);
            ExcelUtils.setTextCell(r, 0, "* IEPS, ISH y Otros Impuestos pueden estar considerados para ISR", legendStyle);
        }


        // Save and open the workbook
        GuiUtils.openFile(ExcelUtils.writeWorkbook(workbook, file));

    }

}
