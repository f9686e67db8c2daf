package com.belnovio.cofac.ui.cobros.pagos;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

public class PaymentsView extends PojoPagedPanel<PagoRealizadoDto> implements PropertyChangeListener {
    protected JComboBox yearCombo;
    protected JComboBox periodCombo;

    private void generateReport(boolean soloPagados) {
        int year = ((NamedObject) this.yearCombo.getSelectedItem()).getId();
        // -1 is the "all years" entry. A report must cover a single year.
        if (year == -1) {
            throw new RuntimeException("El reporte no se puede generar para todos los a\u00f1os");
        }
        Date[] fechas = FormUtils.selectedDates(this.yearCombo, this.periodCombo);
        JSONObject pagos = getPaymentsService().getIsrReviewData(fechas[0], fechas[1], soloPagados);
        final Map impuestos = TaxUtils.parseTaxListJson(getCompanyService().getParameter("__229__"));

        File xlsxFile;
        try {
            // The workbook is written to this temporary file and then opened. The file is removed
            // when the JVM exits.
            xlsxFile = File.createTempFile("cofac", ".xlsx");
            xlsxFile.deleteOnExit();
        } catch (Exception err) {
            throw new RuntimeException(err);
        }
        Workbook book = ExcelHelper.createWorkbookForFile(xlsxFile);
        IndexedColorMap colorMap = ExcelHelper.getIndexedColorMap(book);
        // Fuentes
        Font standardFont = ExcelHelper.createFont(book, null, 10, false, false);
        Font redFont = ExcelHelper.createColoredFont(book, null, 10, false, false, IndexedColors.RED.getIndex());
        Font ambarFont = ExcelHelper.createColoredFont(book, null, 10, false, false, IndexedColors.ORANGE.getIndex());
        Font rosaFont = ExcelHelper.createColoredFont(book, null, 10, false, false, IndexedColors.PINK.getIndex());
        Font boldFont = ExcelHelper.createFont(book, null, 10, true, false);
        // Estilos de celdas
        CellStyle globalStyle = book.createCellStyle();
        globalStyle.setFont(standardFont);
        CellStyle globalRedStyle = book.createCellStyle();
        globalRedStyle.setFont(redFont);
        CellStyle globalAmberStyle = book.createCellStyle();
        globalAmberStyle.setFont(ambarFont);
        CellStyle globalPinkStyle = book.createCellStyle();
        globalPinkStyle.setFont(rosaFont);
        CellStyle centeredGlobalStyle = book.createCellStyle();
        centeredGlobalStyle.setFont(standardFont);
        centeredGlobalStyle.setAlignment(HorizontalAlignment.CENTER);
        // Estilos de cabecera
        CellStyle boldStyle = book.createCellStyle();
        boldStyle.setFont(boldFont);
        CellStyle boldCentered = book.createCellStyle();
        boldCentered.setFont(boldFont);
        boldCentered.setAlignment(HorizontalAlignment.CENTER);
        CellStyle backHead = book.createCellStyle();
        backHead.setFont(boldFont);
        backHead.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) backHead).setFillForegroundColor(new XSSFColor(Color.decode("#A9E2F3"), colorMap));
        backHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        CellStyle backHeadYellow = book.createCellStyle();
        backHeadYellow.setFont(boldFont);
        backHeadYellow.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) backHeadYellow).setFillForegroundColor(new XSSFColor(Color.decode("#F5DA81"), colorMap));
        backHeadYellow.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // Estilos para datos
        CellStyle dateStyle = book.createCellStyle();
        dateStyle.setFont(standardFont);
        // These are built-in Excel format indexes: 14 is a short date, 1 is an integer, and 4 is
        // "#,##0.00".
        dateStyle.setDataFormat((short) 14);
        CellStyle numberStyle = book.createCellStyle();
        numberStyle.setFont(standardFont);
        numberStyle.setDataFormat((short) 1);
        CellStyle numberDecimal = book.createCellStyle();
        numberDecimal.setFont(standardFont);
        numberDecimal.setDataFormat((short) 4);
        CellStyle redNumberDecimal = book.createCellStyle();
        redNumberDecimal.setFont(redFont);
        redNumberDecimal.setDataFormat((short) 4);
        CellStyle ambarNumberDecimal = book.createCellStyle();
        ambarNumberDecimal.setFont(ambarFont);
        ambarNumberDecimal.setDataFormat((short) 4);
        CellStyle pinkNumberDecimal = book.createCellStyle();
        pinkNumberDecimal.setFont(rosaFont);
        pinkNumberDecimal.setDataFormat((short) 4);
        Sheet hojaDePagos = ExcelHelper.createSheet(book, "Hoja 1");
        // Cabecera global
        EmpresaDto emisor = new EmpresaDto();
        emisor.setNombre(pagos.getString("empresa"));
        emisor.setRfc(pagos.getString("rfc"));
        String periodo = ((NamedObject) this.periodCombo.getSelectedItem()).getName();
        ExcelHelper.writeReportHeader(book, hojaDePagos, emisor,
                "Revisión Contable-Fiscal para ISR",
                String.format("Periodo %s del %s", periodo, year));
        // Separa las dos secciones
        hojaDePagos.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(6, 0, 6, 6)));
        hojaDePagos.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(6, 7, 6, 14)));
        Row head0 = ExcelHelper.getOrCreateRow(hojaDePagos, 6);
        ExcelHelper.setCellStringStyled(head0, 0, "Información del Egreso", backHead);
        ExcelHelper.setCellStringStyled(head0, 7, "Información de la Póliza", backHeadYellow);
        // Cabecera de datos
        AtomicInteger iCol = new AtomicInteger(0);
        Row head1 = ExcelHelper.getOrCreateRow(hojaDePagos, 7);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Beneficiario", backHead);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Deducible", backHead);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Fecha", backHead);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Forma de Pago", backHead);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Concepto", backHead);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Importe ISR", backHead);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Moneda", backHead);
        // Datos de la contabilidad
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Ejercicio", backHeadYellow);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Periodo", backHeadYellow);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Número", backHeadYellow);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Fecha", backHeadYellow);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Monto", backHeadYellow);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Cuenta", backHeadYellow);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Nombre", backHeadYellow);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Referencia", backHeadYellow);
        JSONArray listaDePagos = pagos.getJSONArray("pagos-contabilidad");
        int nPagos = listaDePagos.length();
        // Data starts below the section row (6) and the column header row (7).
        int iRow = 8;
        AtomicInteger maxPolizas = new AtomicInteger(0);
        // Imprime las lineas de pagos-contabilidad
        Map<String, Boolean> aplica = new HashMap<>();
        for (int i = 0; i < nPagos; i++) {
            JSONObject pago = listaDePagos.getJSONObject(i);
            int rowOffset = iRow;
            Row row = ExcelHelper.getOrCreateRow(hojaDePagos, rowOffset);
            // The column counter and account count are reset for each payment, since the lambda
            // moved them.
            iCol.set(0);
            maxPolizas.set(0);
            TaxAmounts impuestosMap = new TaxAmounts(pago.getString("impuestosMxn"), impuestos);
            BigDecimal subsimp = null;
            BigDecimal importeExento = null;
            BigDecimal importeDeducible;
            // In the gravado branch the deductible is gross taxable + gross exempt + profit
            // sharing. Example: 800 + 150 + 50 = 1000.
            if (impuestosMap.usesGravadoDeduction) {
                importeDeducible = CfdiReportUtils.sumAmounts(impuestosMap.taxableGross, impuestosMap.exemptGross, impuestosMap.profitSharing);
                // subsimp stays null unless a net amount is positive. Null suppresses the two
                // extra sub-rows below.
                if (NumericUtils.gtZero(impuestosMap.taxableNet) || NumericUtils.gtZero(impuestosMap.exemptNet)) {
                    subsimp = CfdiReportUtils.sumAmounts(impuestosMap.taxableNet, impuestosMap.exemptNet);
                }
                importeExento = CfdiReportUtils.sumAmounts(impuestosMap.exemptGross, impuestosMap.exemptNet);
            } else {
                importeDeducible = CfdiReportUtils.sumAmounts(impuestosMap.getNetTax(), impuestosMap.iepsTotal, impuestosMap.ishTotal, impuestosMap.otherTaxTotal);
                // Caches one settings lookup per "aplicaPara" value. A missing field (optString
                // gives "") or an unlisted value is cached as false, so it never adds the extra
                // IVA.
                if (!aplica.containsKey(pago.optString("aplicaPara"))) {
                    boolean debeAplicar = false;
                    switch (pago.optString("aplicaPara")) {
                        case "Actividad Empresarial":
                            debeAplicar = getSettingsService().isEnabled("__347__");
                            break;
                        case "Servicios Profesionales":
                            debeAplicar = getSettingsService().isEnabled("__350__");
                            break;
                        case "Arrendamiento":
                            debeAplicar = getSettingsService().isEnabled("__348__");
                            break;
                        case "Simplificado de Confianza":
                            debeAplicar = getSettingsService().isEnabled("__352__");
                            break;
                        case "Incorporación Fiscal":
                            debeAplicar = getSettingsService().isEnabled("__349__");
                            break;
                        case "Personas Morales":
                            debeAplicar = getSettingsService().isEnabled("__351__");
                            break;
                    }
                    aplica.put(pago.optString("aplicaPara"), debeAplicar);
                }
                if (aplica.get(pago.optString("aplicaPara"))) {
                    importeDeducible = CfdiReportUtils.sumAmounts(importeDeducible, impuestosMap.ivaOther, impuestosMap.iva8);
                }
            }
            // The account total is read only when the payment has a póliza.
            BigDecimal calculaMontoCuenta = pago.has("pEjercicio") && pago.has("gastos") ? pago.getJSONObject("gastos").getBigDecimal("total") : NumericUtils.ZERO;
            CellStyle stRegular;
            CellStyle stImporte;
            // Red marks a payment whose deductible amount plus the non-deductible net differs from
            // the total of its "gastos" entry. Without "pEjercicio" or "gastos" the comparison is
            // against zero, so any nonzero amount turns red. Example: 1000 deducible + 200 net
            // against a total of 1200 stays plain; against 1000 it turns red.
            boolean alertaDuplicado = NumericUtils.ne(CfdiReportUtils.sumAmounts(importeDeducible, subsimp), calculaMontoCuenta);
            // The mismatch check comes before the "No Aplica" and "No Deducible" colors, so red
            // wins over both.
            if (alertaDuplicado) {
                stRegular = globalRedStyle;
                stImporte = redNumberDecimal;
            } else if ("No Aplica".equals(pago.optString("deducible"))) {
                stRegular = globalAmberStyle;
                stImporte = ambarNumberDecimal;
            } else if ("No Deducible".equals(pago.optString("deducible"))) {
                stRegular = globalPinkStyle;
                stImporte = pinkNumberDecimal;
            } else {
                stRegular = globalStyle;
                stImporte = numberDecimal;
            }
            // Beneficiary and text columns always use the plain style. Only amounts and póliza
            // account cells take the alert color.
            ExcelHelper.setCellStringStyled(row, iCol.getAndIncrement(), pago.optString("beneficiario"), globalStyle);
            ExcelHelper.setCellStringStyled(row, iCol.getAndIncrement(), pago.optString("deducible"), globalStyle);
            // Fields read with getString/getInt are required and throw if absent. optString fields
            // fall back to "".
            ExcelHelper.setCellDateStyled(row, iCol.getAndIncrement(), FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, pago.getString("fecha")), dateStyle);
            ExcelHelper.setCellStringStyled(row, iCol.getAndIncrement(), pago.getString("formaPago"), globalStyle);
            ExcelHelper.setCellStringStyled(row, iCol.getAndIncrement(), pago.getString("concepto"), globalStyle);
            ExcelHelper.setCellDecimalStyled(row, iCol.getAndIncrement(), importeDeducible, stImporte);
            ExcelHelper.setCellStringStyled(row, iCol.getAndIncrement(), pago.optString("moneda"), globalStyle);
            int maxlines = 1;
            // The sub-rows use only columns 5 and 6, so póliza accounts written into later rows of
            // the same block (columns 11 to 14) never overwrite them. maxlines grows from 1 to 3.
            if (subsimp != null) {
                Row rowBenef = ExcelHelper.getOrCreateRow(hojaDePagos, rowOffset + 1);
                ExcelHelper.setCellDecimalStyled(rowBenef, 5, subsimp, stImporte);
                ExcelHelper.setCellStringStyled(rowBenef, 6, "No Deducible", globalStyle);
                Row rowExento = ExcelHelper.getOrCreateRow(hojaDePagos, rowOffset + 2);
                ExcelHelper.setCellDecimalStyled(rowExento, 5, importeExento, stImporte);
                ExcelHelper.setCellStringStyled(rowExento, 6, "Exento", globalStyle);
                maxlines += 2;
            }
            if (!pago.has("pEjercicio")) {
                iRow += maxlines;
            } else {
                ExcelHelper.setCellDoubleStyled(row, iCol.getAndIncrement(), pago.getInt("pEjercicio"), numberStyle);
                ExcelHelper.setCellDoubleStyled(row, iCol.getAndIncrement(), pago.getInt("pPeriodo"), numberStyle);
                ExcelHelper.setCellDoubleStyled(row, iCol.getAndIncrement(), pago.getInt("pNumero"), numberStyle);
                ExcelHelper.setCellDateStyled(row, iCol.getAndIncrement(), FormatUtils.parse(FormatUtils.SimpleDateFormat, pago.getString("pFecha")), dateStyle);
                // The first account shares the payment's own row and later accounts go into the
                // rows below it. maxPolizas records how many rows this needed.
                Consumer<String> cuentas = key -> {
                    if (pago.has(key)) {
                        JSONObject cuentasJ = pago.getJSONObject(key).getJSONObject("cuentas");
                        maxPolizas.set(Math.max(maxPolizas.get(), cuentasJ.length()));
                        int polCount = 0;
                        // Row order follows the JSONObject key set, not the order the accounts had
                        // in the source text.
                        for (String cta : cuentasJ.keySet()) {
                            JSONObject pJson = cuentasJ.getJSONObject(cta);
                            Row polizaRow = ExcelHelper.getOrCreateRow(hojaDePagos, rowOffset + polCount++);
                            // iCol is read, not advanced, here, so every account of one key fills
                            // the same four columns. When "gastos" is accepted, iCol is 11: four
                            // póliza cells start at 7.
                            ExcelHelper.setCellDecimalStyled(polizaRow, iCol.get(), pJson.getBigDecimal("monto"), stImporte);
                            ExcelHelper.setCellStringStyled(polizaRow, iCol.get() + 1, cta, stRegular);
                            ExcelHelper.setCellStringStyled(polizaRow, iCol.get() + 2, pJson.getString("nombre"), stRegular);
                            // elimina posibles duplicados en las referencias
                            List<String> refs = new ArrayList<>();
                            JSONArray refJ = pJson.getJSONArray("ref");
                            for (int rIndex = 0; rIndex < refJ.length(); rIndex++) {
                                if (refJ.getString(rIndex).length() > 0) {
                                    refs.add(refJ.getString(rIndex));
                                }
                            }
                            // Empty references are dropped first. distinct() keeps the first
                            // occurrence of each, in order.
                            ExcelHelper.setCellStringStyled(polizaRow, iCol.get() + 3, refs.stream().distinct().collect(Collectors.joining(", ")), stRegular);
                        }
                    }
                    // This runs even when the key is absent, so any further key would start two
                    // columns to the right.
                    iCol.set(iCol.get() + 2);
                };
                cuentas.accept("gastos");
                // The block takes the taller of the payment's own lines and its account lines, so
                // the next payment never overlaps either.
                iRow += Math.max(maxlines, maxPolizas.get());
            }
        }
        // The totals sit two rows below the last data block, labels in column 8 and formulas in
        // column 10.
        Row ffJo = ExcelHelper.getOrCreateRow(hojaDePagos, iRow + 2);
        ExcelHelper.setCellStringStyled(ffJo, 8, "Total Flujo de Efectivo", boldStyle);
        // The ranges start at the section header row. SUM skips the text headers, so only amounts
        // are added, including the No Deducible and Exento sub-rows of column 5. maxPolizas here
        // holds the value left by the last payment.
        String tFlujo = "SUM(" + ExcelHelper.toRangeAddress(6, 5, iRow - maxPolizas.get(), 5) + ")";
        ExcelHelper.setCellFormulaStyled(ffJo, 10, tFlujo, numberDecimal);
        Row conJo = ExcelHelper.getOrCreateRow(hojaDePagos, iRow + 3);
        ExcelHelper.setCellStringStyled(conJo, 8, "Total Contabilidad", boldStyle);
        String tCon = "SUM(" + ExcelHelper.toRangeAddress(6, 11, iRow - maxPolizas.get(), 11) + ")";
        ExcelHelper.setCellFormulaStyled(conJo, 10, tCon, numberDecimal);
        GuiUtils.openFile(ExcelHelper.writeWorkbookToFile(book, xlsxFile));
    }

}
