package com.belnovio.cofac.cobranza2;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.ticket.mapper.tax.TaxBreakdown;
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

public class PagoPolizaPanel extends BaseReportPanel<PagoRealizadoDto> implements PropertyChangeListener {
    protected JComboBox yearCombo;
    protected JComboBox periodCombo;

    /**
     * Genera el reporte de pagos contra pólizas en un archivo XLSX temporal y lo abre.
     *
     * @param option
     */
    private void buildExcel(boolean option) {
        // Id -1 stands for "all years" in the combo. The report needs a single year.
        int year = ((NamedObject) yearCombo.getSelectedItem()).getId();
        if (year == -1) {
            throw new RuntimeException("El reporte no se puede generar para todos los años");
        }
        final Date[] dates = CofacUtils.getDateRange(yearCombo, periodCombo);

        // option is passed through unchanged to the report service.
        final JSONObject request = getReportService().buildPagosContabilidad(dates[0], dates[1], option);
        String tax = getParametros().getString("__229__");
        final Map taxes = CfdiTaxUtils.parseTaxesFromJson(tax);
        // Archivo temporal para el libro de Excel
        File tempFile;
        try {
            // The temp file is removed when the JVM exits, not when the spreadsheet is closed.
            tempFile = File.createTempFile("cofac", ".xlsx");
            tempFile.deleteOnExit();
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }

        // Crear el libro y hoja de trabajo con extensión XLSX
        final Workbook workbook = ExcelUtils.createWorkbook(tempFile);
        IndexedColorMap colorMap = ExcelUtils.getColorMap(workbook);

        Font headerFont = ExcelUtils.createFont(workbook, null, 10, false, false);
        Font headerFontRed = ExcelUtils.createFont(workbook, null, 10, false, false, IndexedColors.RED.getIndex());
        Font headerFontOrange = ExcelUtils.createFont(workbook, null, 10, false, false, IndexedColors.ORANGE.getIndex());
        Font headerFontPink = ExcelUtils.createFont(workbook, null, 10, false, false, IndexedColors.PINK.getIndex());
        Font labelsFont = ExcelUtils.createFont(workbook, null, 10, true, false);

        // Estilo de texto general alineado a la izquierda
        CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFont(headerFont);

        CellStyle headerStyleRed = workbook.createCellStyle();
        headerStyleRed.setFont(headerFontRed);

        CellStyle headerStyleOrange = workbook.createCellStyle();
        headerStyleOrange.setFont(headerFontOrange);

        CellStyle headerStylePink = workbook.createCellStyle();
        headerStylePink.setFont(headerFontPink);

        // Texto general centrado
        CellStyle centeredStyle = workbook.createCellStyle();
        centeredStyle.setFont(headerFont);
        centeredStyle.setAlignment(HorizontalAlignment.CENTER);

        // Etiquetas de la información general
        CellStyle labelStyle = workbook.createCellStyle();
        labelStyle.setFont(labelsFont);

        CellStyle valueStyle = workbook.createCellStyle();
        valueStyle.setFont(labelsFont);
        valueStyle.setAlignment(HorizontalAlignment.CENTER);

        // Estilo para el título de sección 1
        CellStyle header1Style = workbook.createCellStyle();
        header1Style.setFont(labelsFont);
        header1Style.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) header1Style).setFillForegroundColor(new XSSFColor(Color.decode("#A9E2F3"), colorMap));
        header1Style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // Estilo para el título de sección 2
        CellStyle header2Style = workbook.createCellStyle();
        header2Style.setFont(labelsFont);
        header2Style.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) header2Style).setFillForegroundColor(new XSSFColor(Color.decode("#F5DA81"), colorMap));
        header2Style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // Estilo con formato de fecha
        CellStyle longDateStyle = workbook.createCellStyle();
        longDateStyle.setFont(headerFont);
        // Built-in Excel formats: 14 is a short date, 1 is "0" (integer), 4 is "#,##0.00".
        longDateStyle.setDataFormat((short) 14);

        // Estilo con formato de número entero
        CellStyle intStyle = workbook.createCellStyle();
        intStyle.setFont(headerFont);
        intStyle.setDataFormat((short) 1);

        // Estilo con formato de número con centavos y separador de millares
        CellStyle moneyStyle = workbook.createCellStyle();
        moneyStyle.setFont(headerFont);
        moneyStyle.setDataFormat((short) 4);

        // Estilo con formato de número con centavos y separador de millares
        CellStyle moneyStyleRed = workbook.createCellStyle();
        moneyStyleRed.setFont(headerFontRed);
        moneyStyleRed.setDataFormat((short) 4);

        // Estilo con formato de número con centavos y separador de millares
        CellStyle moneyStyleOrange = workbook.createCellStyle();
        moneyStyleOrange.setFont(headerFontOrange);
        moneyStyleOrange.setDataFormat((short) 4);

        // Estilo con formato de número con centavos y separador de millares
        CellStyle moneyStylePink = workbook.createCellStyle();
        moneyStylePink.setFont(headerFontPink);
        moneyStylePink.setDataFormat((short) 4);

        // Crear hojas de Excel
        final Sheet sheet1 = ExcelUtils.createSheet(workbook, "Hoja 1");

        {
            // Labels go in column 1 with values in column 2. The skip of 2 puts the second label
            // in column 5 and its value in column 6.
            Row row0 = ExcelUtils.createRow(sheet1, 0);
            int colIndex = 1;
            ExcelUtils.setCellValue(row0, colIndex++, "Empresa", labelStyle);
            ExcelUtils.setCellValue(row0, colIndex++, request.getString("empresa"), headerStyle);
            colIndex += 2;
            ExcelUtils.setCellValue(row0, colIndex++, "Año", labelStyle);
            ExcelUtils.setCellValue(row0, colIndex++, year, headerStyle);
            Row row1 = ExcelUtils.createRow(sheet1, 1);
            colIndex = 1;
            ExcelUtils.setCellValue(row1, colIndex++, "RFC", labelStyle);
            ExcelUtils.setCellValue(row1, colIndex++, request.getString("rfc"), headerStyle);
            colIndex += 2;
            ExcelUtils.setCellValue(row1, colIndex++, "Periodo", labelStyle);
            ExcelUtils.setCellValue(row1, colIndex++, ((NamedObject) periodCombo.getSelectedItem()).getName(), headerStyle);
            Row row2 = ExcelUtils.createRow(sheet1, 4);
            // The merged title cells span columns 0-6 (the 7 payment headers) and 7-14 (the 8
            // posting headers). Keep them in step with the header row below.
            sheet1.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeReference(4, 0, 4, 6)));
            sheet1.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeReference(4, 7, 4, 14)));

            ExcelUtils.setCellValue(row2, 0, "Información del Egreso", header1Style);
            ExcelUtils.setCellValue(row2, 7, "Información de la Póliza", header2Style);
            AtomicInteger cIndex = new AtomicInteger(0);
            Row row3 = ExcelUtils.createRow(sheet1, 5);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Beneficiario", header1Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Deducible", header1Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Fecha", header1Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Forma de Pago", header1Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Concepto", header1Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Importe ISR", header1Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Moneda", header1Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Ejercicio", header2Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Periodo", header2Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Número", header2Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Fecha", header2Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Monto", header2Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Cuenta", header2Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Nombre", header2Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Referencia", header2Style);

            JSONArray data = request.getJSONArray("pagos-contabilidad");
            final int m = data.length();
            // Data starts below the title row (4) and the header row (5). Rows 2-3 stay empty.
            int rowNumber = 6;
            AtomicInteger countCuentas = new AtomicInteger(0);
            // Caches the option lookup per "aplicaPara" value so each regime's flag is read only
            // once. An unknown or missing regime falls to the default branch and is stored as
            // false.
            Map<String, Boolean> aplicas = new HashMap<>();
            for (int i = 0; i < m; i++) {
                JSONObject entry = data.getJSONObject(i);
                final int rowIndex = rowNumber;
                row0 = ExcelUtils.createRow(sheet1, rowIndex);
                cIndex.set(0);
                countCuentas.set(0);
                // Taxes are read from the MXN breakdown. getString throws if an entry lacks
                // "impuestosMxn".
                final TaxBreakdown tb = new TaxBreakdown(entry.getString("impuestosMxn"), taxes);
                BigDecimal total = null;
                BigDecimal gravadoNegativo = null;
                BigDecimal exentoNegativo = null;
                // Payroll: the amount shown counts only the deducted taxed amount, the deducted
                // exempt amount and PTU.
                if (tb.esNomina) {
                    // Incluir solo deducibles y exento deducible
                    total = CurrencyUtils.sumAmounts(tb.gravadoDeducido, new BigDecimal[]{tb.exentoDeducido, tb.ptu});

                    // Detalles del deducible negativo
                    if (NumericUtils.gtZero(tb.gravadoNeto) || NumericUtils.gtZero(tb.exentoNeto)) {
                        gravadoNegativo = CurrencyUtils.sumAmounts(tb.gravadoNeto, new BigDecimal[]{tb.exentoNeto});
                    }
                    exentoNegativo = CurrencyUtils.sumAmounts(tb.exentoDeducido, new BigDecimal[]{tb.exentoNeto});
                } else {
                    // Non-payroll: total tax plus IEPS, ISH and other taxes. IVA (including 8%) is
                    // added only when the regime's option allows it.
                    total = CurrencyUtils.sumAmounts(tb.impuestoTotal,
                            new BigDecimal[]{tb.iepsTrasladado, tb.ishTrasladado, tb.otrosImpuestos});
                    // Validar si aplica IVA o no (para el IVA 8 y efectivo)
                    if (!aplicas.containsKey(entry.optString("aplicaPara"))) {
                        boolean aplica = false;
                        switch (entry.optString("aplicaPara")) {
                            case "Actividad Empresarial" ->
                                    aplica = getOpciones().getBoolean("__347__");
                            case "Servicios Profesionales" ->
                                    aplica = getOpciones().getBoolean("__350__");
                            case "Arrendamiento" ->
                                    aplica = getOpciones().getBoolean("__348__");
                            case "Simplificado de Confianza" ->
                                    aplica = getOpciones().getBoolean("__352__");
                            case "Incorporación Fiscal" ->
                                    aplica = getOpciones().getBoolean("__349__");
                            case "Personas Morales" ->
                                    aplica = getOpciones().getBoolean("__351__");
                            default -> {
                            }
                        }
                        aplicas.put(entry.optString("aplicaPara"), aplica);
                    }
                    // Never null here: the key was always stored just above before this lookup.
                    if (aplicas.get(entry.optString("aplicaPara"))) {
                        total = CurrencyUtils.sumAmounts(total, new BigDecimal[]{tb.ivaTrasladado, tb.ivaOcho});
                    }
                }
                BigDecimal isrTasa;
                // The expected amount comes from the posting's expense total only when a posting
                // exists. Otherwise it is zero, so any nonzero payment without a posting shows
                // red.
                if (entry.has("pEjercicio") && entry.has("gastos")) {
                    isrTasa = entry.getJSONObject("gastos").getBigDecimal("total");
                } else {
                    isrTasa = NumericUtils.ZERO;
                }

                // Color priority per entry: "No Aplica" is orange and "No Deducible" is pink, even
                // when amounts differ. Otherwise red marks a mismatch between the payment amount
                // (plus any non-deductible amount) and the posting's expense total. Only the
                // amount cell and the account columns take this color.
                CellStyle vs, mSs;
                if ("No Aplica".equals(entry.optString("deducible"))) {
                    vs = headerStyleOrange;
                    mSs = moneyStyleOrange;
                } else if ("No Deducible".equals(entry.optString("deducible"))) {
                    vs = headerStylePink;
                    mSs = moneyStylePink;
                } else if (NumericUtils.ne(CurrencyUtils.sumAmounts(total, new BigDecimal[]{gravadoNegativo}), isrTasa)) {
                    vs = headerStyleRed;
                    mSs = moneyStyleRed;
                } else {
                    vs = headerStyle;
                    mSs = moneyStyle;
                }

                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), entry.optString("beneficiario"), headerStyle);
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), entry.optString("deducible"), headerStyle);
                // The payment date uses the full date-time-with-seconds format; the posting date
                // below uses the simple date format.
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(),
                        FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, entry.getString("fecha")), longDateStyle);
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), entry.getString("formaPago"), headerStyle);
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), entry.getString("concepto"), headerStyle);
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), total, mSs);
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), entry.optString("moneda"), headerStyle);
                // Datos negativos
                int deltaRow = 1;
                if (gravadoNegativo != null) {
                    Row dRow = ExcelUtils.createRow(sheet1, rowIndex + 1);
                    ExcelUtils.setCellValue(dRow, 5, gravadoNegativo, mSs);
                    ExcelUtils.setCellValue(dRow, 6, "No Deducible", headerStyle);
                    dRow = ExcelUtils.createRow(sheet1, rowIndex + 2);
                    ExcelUtils.setCellValue(dRow, 5, exentoNegativo, mSs);
                    ExcelUtils.setCellValue(dRow, 6, "Exento", headerStyle);
                    deltaRow += 2;
                }

                // Without a posting the posting columns stay blank and only the payment rows are
                // consumed.
                if (!entry.has("pEjercicio")) {
                    rowNumber += deltaRow;
                    continue;
                }
                // Pólizas
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), entry.getInt("pEjercicio"), intStyle);
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), entry.getInt("pPeriodo"), intStyle);
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), entry.getInt("pNumero"), intStyle);
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(),
                        FormatUtils.parse(FormatUtils.SimpleDateFormat, entry.getString("pFecha")), longDateStyle);

                // Writes one row per account starting at the entry's own row, so the first account
                // shares the entry row. Amount, account key, name and references go to cIndex
                // through cIndex+3, which is column 11 onward after the four posting fields.
                // Lambda state is kept in AtomicIntegers because captured locals must be
                // effectively final.
                Consumer<String> process = (value) -> {
                    if (entry.has(value)) {
                        JSONObject pDetails = entry.getJSONObject(value).getJSONObject("cuentas");
                        countCuentas.set(Math.max(countCuentas.get(), pDetails.length()));
                        int offset = 0;
                        for (String key : pDetails.keySet()) {
                            JSONObject crow = pDetails.getJSONObject(key);
                            Row accountRow = ExcelUtils.createRow(sheet1, rowIndex + offset++);
                            ExcelUtils.setCellValue(accountRow, cIndex.get(), crow.getBigDecimal("monto"), mSs);
                            ExcelUtils.setCellValue(accountRow, cIndex.get() + 1, key, vs);
                            ExcelUtils.setCellValue(accountRow, cIndex.get() + 2, crow.getString("nombre"), vs);
                            List<String> references = new ArrayList<>();
                            JSONArray ja = crow.getJSONArray("ref");
                            for (int idx = 0; idx < ja.length(); idx++) {
                                final String reference = ja.getString(idx);
                                // Empty references are dropped. Duplicates are removed keeping
                                // first-seen order, then joined with ", ".
                                if (reference.length() > 0) {
                                    references.add(ja.getString(idx));
                                }
                            }
                            ExcelUtils.setCellValue(accountRow, cIndex.get() + 3,
                                    references.stream().distinct().collect(Collectors.joining(", ")), vs);
                        }
                    }
                    cIndex.set(cIndex.get() + 2);
                };
                process.accept("gastos");
                // Advance by whichever block is taller, the payment rows (1 or 3) or the posting's
                // account rows, so the next entry never overlaps. Example: 1 payment row and 4
                // accounts advance 4 rows.
                rowNumber += Math.max(deltaRow, countCuentas.get());
            }
            // Totals sit two rows below the last used row, with the label in column 8 and the
            // formula in column 10.
            row0 = ExcelUtils.createRow(sheet1, rowNumber + 2);
            ExcelUtils.setCellValue(row0, 8, "Total Flujo de Efectivo", labelStyle);
            // Sums column 5 (Importe ISR) from row 6 up to rowNumber minus the account count of
            // the last processed entry. countCuentas is reset for every entry, so it holds only
            // the last one's value here.
            ExcelUtils.setCellFormula(row0, 10,
                    "SUM(" + ExcelUtils.rangeReference(6, 5, rowNumber - countCuentas.get(), 5) + ")", moneyStyle);
            row0 = ExcelUtils.createRow(sheet1, rowNumber + 3);
            ExcelUtils.setCellValue(row0, 8, "Total Contabilidad", labelStyle);
            // Same row span as the cash-flow total, but over column 11 (the posting's Monto).
            ExcelUtils.setCellFormula(row0, 10,
                    "SUM(" + ExcelUtils.rangeReference(6, 11, rowNumber - countCuentas.get(), 11) + ")", moneyStyle);
        }

        // Guardar el libro y abrir el archivo Excel automáticamente
        GuiUtils.openFile(ExcelUtils.saveWorkbook(workbook, tempFile));
    }
}
