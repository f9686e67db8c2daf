package com.belnovio.cofac.ui.actions.cobros;

import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.payroll.ledger.taxes.TaxAmounts;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javax.swing.JComboBox;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paged panel over PagoRealizadoDto records that can also export the VAT review workbook.
 */
public class PaymentsView extends PojoPagedPanel<PagoRealizadoDto> implements PropertyChangeListener {

    protected JComboBox yearCombo;
    protected JComboBox periodCombo;

    /**
     * Builds an .xlsx comparing the VAT paid in each payment with the VAT posted in its journal
     * entry, then opens it; showCfdi is passed to the report service.
     */
    private void exportFlowReport(boolean showCfdi) {
        int year = ((NamedObject) yearCombo.getSelectedItem()).getId();
        // An id of -1 means every year is selected; the report needs a single year.
        if (year == -1) throw new RuntimeException("El reporte no se puede generar para todos los años");

        Date[] DR = FormUtils.selectedDates(yearCombo, periodCombo);
        JSONObject report = this.getReportService().getIvaReviewReport(DR[0], DR[1], showCfdi);
        Map taxNames = TaxUtils.parseTaxListJson(getCompanyService().getParameter("__229__"));

        File file = null;
        try {
            file = File.createTempFile("cofac", ".xlsx");
            // The workbook lives in a temp file that is removed when the JVM exits.
            file.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Workbook wb = ExcelHelper.createWorkbookForFile(file);
        IndexedColorMap indexedColorMap = ExcelHelper.getIndexedColorMap(wb);

        Font font = ExcelHelper.createFont(wb, null, 10, false, false);
        Font fontInvalid = ExcelHelper.createFont(wb, null, 10, false, false, IndexedColors.RED.getIndex());
        Font fontNoDeducible = ExcelHelper.createFont(wb, null, 10, false, false, IndexedColors.ORANGE.getIndex());
        Font fontParcial= ExcelHelper.createFont(wb, null, 10, false, false, IndexedColors.PINK.getIndex());
        Font fontBold = ExcelHelper.createFont(wb, null, 10, true, false);

        CellStyle normalCellStyle = wb.createCellStyle();
        normalCellStyle.setFont(font);

        CellStyle invalidCellStyle = wb.createCellStyle();
        invalidCellStyle.setFont(fontInvalid);

        CellStyle noDeducibleCellStyle = wb.createCellStyle();
        noDeducibleCellStyle.setFont(fontNoDeducible);

        CellStyle parcialCellStyle = wb.createCellStyle();
        parcialCellStyle.setFont(fontParcial);

        CellStyle normalCenteredCellStyle = wb.createCellStyle();
        normalCenteredCellStyle.setFont(font);
        normalCenteredCellStyle.setAlignment(HorizontalAlignment.CENTER);

        CellStyle boldNormalCellStyle = wb.createCellStyle();
        boldNormalCellStyle.setFont(fontBold);

        CellStyle boldCenteredCellStyle = wb.createCellStyle();
        boldCenteredCellStyle.setFont(fontBold);
        boldCenteredCellStyle.setAlignment(HorizontalAlignment.CENTER);

        CellStyle blueTitle = wb.createCellStyle();
        blueTitle.setFont(fontBold);
        blueTitle.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) blueTitle).setFillForegroundColor(new XSSFColor(Color.decode("#A9E2F3"), indexedColorMap));
        blueTitle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        CellStyle yellowTitle = wb.createCellStyle();
        yellowTitle.setFont(fontBold);
        yellowTitle.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) yellowTitle).setFillForegroundColor(new XSSFColor(Color.decode("#F5DA81"), indexedColorMap));
        yellowTitle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        CellStyle dateStyle = wb.createCellStyle();
        dateStyle.setFont(font);
        // Built-in formats: 14 is a short date, 1 is "0" and 4 is "#,##0.00".
        dateStyle.setDataFormat((short) 14);

        CellStyle integerStyle = wb.createCellStyle();
        integerStyle.setFont(font);
        integerStyle.setDataFormat((short) 1);

        CellStyle decimalStyle = wb.createCellStyle();
        decimalStyle.setFont(font);
        decimalStyle.setDataFormat((short) 4);

        CellStyle decimalInvalidStyle = wb.createCellStyle();
        decimalInvalidStyle.setFont(fontInvalid);
        decimalInvalidStyle.setDataFormat((short) 4);

        CellStyle decimalNoDeducibleStyle = wb.createCellStyle();
        decimalNoDeducibleStyle.setFont(fontNoDeducible);
        decimalNoDeducibleStyle.setDataFormat((short) 4);

        CellStyle decimalParcialStyle = wb.createCellStyle();
        decimalParcialStyle.setFont(fontParcial);
        decimalParcialStyle.setDataFormat((short) 4);

        Sheet sheet1 = ExcelHelper.createSheet(wb, "Hoja 1");
        EmpresaDto company = new EmpresaDto();
        company.setNombre(report.getString("empresa"));
        company.setRfc(report.getString("rfc"));

        String period = ((NamedObject) periodCombo.getSelectedItem()).getName();
        ExcelHelper.writeReportHeader(wb, sheet1, company, "Revisión Contable-Fiscal para IVA", String.format("Periodo %s del %s", period, year));
        // The merges span the two header groups: 7 payment columns (0-6) and 8 entry columns
        // (7-14).
        sheet1.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(6, 0, 6, 6)));
        sheet1.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(6, 7, 6, 14)));

        // Group titles go on row 6, column headers on row 7, and the data starts on row 8.
        int rowNum = 8;
        Row titlesRow = ExcelHelper.getOrCreateRow(sheet1, rowNum-2);
        ExcelHelper.setCellStringStyled(titlesRow, 0, "Información del Egreso", blueTitle);
        ExcelHelper.setCellStringStyled(titlesRow, 7, "Información de la Póliza", yellowTitle);
        // The counters are AtomicInteger so the lambda below can change them.
        AtomicInteger cellNum = new AtomicInteger(0);

        Row headersRow = ExcelHelper.getOrCreateRow(sheet1, rowNum-1);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Beneficiario", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Deducible", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Fecha", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Forma de Pago", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Concepto", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Importe IVA", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Moneda", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Ejercicio", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Periodo", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Número", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Fecha", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Monto", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Cuenta", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Nombre", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Referencia", yellowTitle);

        JSONArray jsonFlow = report.getJSONArray("pagos-contabilidad");
        AtomicInteger accounts = new AtomicInteger(0);
        for (int i = 0, I = jsonFlow.length(); i < I; i++) {
            JSONObject jsonFlowItem = jsonFlow.getJSONObject(i);
            // This copy is effectively final so the lambda can capture it while rowNum keeps
            // moving.
            int rowNum_=rowNum;
            Row row = ExcelHelper.getOrCreateRow(sheet1, rowNum_);
            cellNum.set(0);
            accounts.set(0);
            // getString and getJSONArray throw if a key is missing, while optString returns "". So
            // fecha, formaPago, concepto and impuestosMxn are required, and beneficiario,
            // deducible and moneda are optional.
            TaxAmounts tax_ = new TaxAmounts(jsonFlowItem.getString("impuestosMxn"), taxNames);
            BigDecimal ivaSum_ = CfdiReportUtils.sumAmounts(tax_.ivaOther, tax_.iva8);
            // A payment without an entry counts as zero accounting VAT, so any nonzero paid VAT on
            // it shows as a mismatch.
            BigDecimal ivaAccounting = jsonFlowItem.has("pEjercicio") && jsonFlowItem.has("iva") ? jsonFlowItem.getJSONObject("iva").getBigDecimal("total") : NumericUtils.ZERO;
            // rows whose cash-flow VAT differs from the accounting entry are highlighted
            CellStyle cs, cs2;
            // A mismatch outranks the deductibility colors. Only the amount and account cells take
            // these styles.
            if (NumericUtils.ne(ivaSum_, ivaAccounting)) {
                cs = invalidCellStyle;
                cs2 = decimalInvalidStyle;
            } else if ("No Aplica".equals(jsonFlowItem.optString("deducible"))) {
                cs = noDeducibleCellStyle;
                cs2 = decimalNoDeducibleStyle;
            }else if ("No Deducible".equals(jsonFlowItem.optString("deducible"))) {
                cs = parcialCellStyle;
                cs2 = decimalParcialStyle;
            }else {
                cs = normalCellStyle;
                cs2 = decimalStyle;
            }
            // The cells are written in the same order as the headers above; keep the two in step.
            ExcelHelper.setCellStringStyled(row, cellNum.getAndIncrement(), jsonFlowItem.optString("beneficiario"), normalCellStyle);
            ExcelHelper.setCellStringStyled(row, cellNum.getAndIncrement(), jsonFlowItem.optString("deducible"), normalCellStyle);
            ExcelHelper.setCellDateStyled(row, cellNum.getAndIncrement(), FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, jsonFlowItem.getString("fecha")), dateStyle);
            ExcelHelper.setCellStringStyled(row, cellNum.getAndIncrement(), jsonFlowItem.getString("formaPago"), normalCellStyle);
            ExcelHelper.setCellStringStyled(row, cellNum.getAndIncrement(), jsonFlowItem.getString("concepto"), normalCellStyle);
            ExcelHelper.setCellDecimalStyled(row, cellNum.getAndIncrement(), ivaSum_, cs2);
            ExcelHelper.setCellStringStyled(row, cellNum.getAndIncrement(), jsonFlowItem.optString("moneda"), normalCellStyle);

            // With no entry, the entry columns stay blank and the item takes one row.
            if (!jsonFlowItem.has("pEjercicio")) {
                rowNum += 1;
            } else {
                ExcelHelper.setCellDoubleStyled(row, cellNum.getAndIncrement(), jsonFlowItem.getInt("pEjercicio"), integerStyle);
                ExcelHelper.setCellDoubleStyled(row, cellNum.getAndIncrement(), jsonFlowItem.getInt("pPeriodo"), integerStyle);
                ExcelHelper.setCellDoubleStyled(row, cellNum.getAndIncrement(), jsonFlowItem.getInt("pNumero"), integerStyle);
                ExcelHelper.setCellDateStyled(row, cellNum.getAndIncrement(), FormatUtils.parse(FormatUtils.SimpleDateFormat, jsonFlowItem.getString("pFecha")), dateStyle);

                Consumer<String> taxCons = (taxGroup) -> {
                    if (jsonFlowItem.has(taxGroup)) {
                        JSONObject FM = jsonFlowItem.getJSONObject(taxGroup);
                        JSONObject acc = FM.getJSONObject("cuentas");
                        // The widest account list sets how many rows this item spans.
                        accounts.set(Math.max(accounts.get(), acc.length()));
                        Set<String> keys = acc.keySet();
                        int ak = 0;
                        // Accounts follow the key order of the JSON object, one row each, starting
                        // at the item's first row.
                        for (String c : keys) {
                            JSONObject cta = acc.getJSONObject(c);
                            Row row2 = ExcelHelper.getOrCreateRow(sheet1, rowNum_ + ak++);
                            ExcelHelper.setCellDecimalStyled(row2, cellNum.get(), cta.getBigDecimal("monto"), cs2);
                            ExcelHelper.setCellStringStyled(row2, cellNum.get()+1, c, cs);
                            ExcelHelper.setCellStringStyled(row2, cellNum.get()+2, cta.getString("nombre"), cs);
                            List<String> refs=new ArrayList<>();
                            JSONArray refs_=cta.getJSONArray("ref");
                            for (int r=0;r<refs_.length();r++){
                                // Empty references are dropped and repeats removed, keeping the
                                // first. For example, ["A","","A","B"] becomes "A, B".
                                if (refs_.getString(r).length()>0) refs.add(refs_.getString(r));
                            }
                            ExcelHelper.setCellStringStyled(row2, cellNum.get()+3, refs.stream().distinct().collect(Collectors.joining(", ")), cs);
                        }
                    }
                    cellNum.set(cellNum.get()+2);
                };

                taxCons.accept("iva");

                // An item with an entry takes at least one row, even with no "iva" group. With 3
                // accounts starting at row 8 it fills rows 8-10, and the next item starts at row
                // 11.
                rowNum += Math.max(accounts.get(), 1);
            }
        }

        // The totals go two rows below the last data row.
        Row totalRow= ExcelHelper.getOrCreateRow(sheet1, rowNum+2);
        ExcelHelper.setCellStringStyled(totalRow, 8, "Total Flujo de Efectivo", boldNormalCellStyle);
        // Column 5 holds the paid VAT and column 11 the account amounts. SUM ignores the text
        // title and header cells in rows 6-7.
        ExcelHelper.setCellFormulaStyled(totalRow, 10, "SUM(" + ExcelHelper.toRangeAddress(6,5, rowNum-accounts.get(), 5) + ")", decimalStyle);
        Row accountingTotalRow= ExcelHelper.getOrCreateRow(sheet1, rowNum+3);
        ExcelHelper.setCellStringStyled(accountingTotalRow, 8, "Total Contabilidad", boldNormalCellStyle);
        ExcelHelper.setCellFormulaStyled(accountingTotalRow, 10, "SUM(" + ExcelHelper.toRangeAddress(6,11, rowNum-accounts.get(), 11) + ")", decimalStyle);

        file = ExcelHelper.writeWorkbookToFile(wb, file);
        // Hands the finished file to the system's default application.
        GuiUtils.openFile(file);
    }

}
