package com.belnovio.cofac.cobranza2;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.helpers.ExcelHelper;
import com.belnovio.cofac.helpers.NumberHelper;
import com.belnovio.cofac.helpers.TaxHelper;
import com.belnovio.cofac.model.contabilidad.polizas.impuestos.desglose.ImpuestosDesglose;
import com.belnovio.cofac.util.CofacUtils;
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

    private void buildExcelReport(boolean divEmisor) {
        final int selectedYear = ((NamedObject) yearCombo.getSelectedItem()).getId();
        // An id of -1 in the year combo stands for "all years". The report needs a single year, so
        // it refuses that choice.
        if (selectedYear == -1) {
            throw new RuntimeException("El reporte no se puede generar para todos los años");
        }
        final Date[] dateRange = CofacUtils.getDateRange(yearCombo, periodCombo);

        final JSONObject resp = getService().reportePagosContabilidad(dateRange[0], dateRange[1], divEmisor);

        final Map banksTaxesInfo = TaxHelper.parseTaxesFromJson(getConfig().getValue("__229__"));

        File file;
        try {
            file = File.createTempFile("cofac", ".xlsx");
            // The workbook goes to a temp file that is removed when the JVM exits. It stays on
            // disk only long enough for the external viewer to open it.
            file.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        final Workbook workbook = ExcelHelper.createWorkbook(file);

        final IndexedColorMap indexedColorMap = ExcelHelper.createColorMap(workbook);

        final Font normalFont = ExcelHelper.createFont(workbook, null, 10, false, false);
        final Font normalColorFont = ExcelHelper.createFont(workbook, null, 10, false, false, IndexedColors.RED.getIndex());
        final Font noApliColorFont = ExcelHelper.createFont(workbook, null, 10, false, false, IndexedColors.ORANGE.getIndex());
        final Font noDeducColorFont = ExcelHelper.createFont(workbook, null, 10, false, false, IndexedColors.PINK.getIndex());
        final Font boldFont = ExcelHelper.createFont(workbook, null, 10, true, false);

        // Normal styles
        final CellStyle normalStyle = workbook.createCellStyle();
        normalStyle.setFont(normalFont);
        final CellStyle normalColorStyle = workbook.createCellStyle();
        normalColorStyle.setFont(normalColorFont);
        final CellStyle noApliColorStyle = workbook.createCellStyle();
        noApliColorStyle.setFont(noApliColorFont);
        final CellStyle noDeducColorStyle = workbook.createCellStyle();
        noDeducColorStyle.setFont(noDeducColorFont);
        final CellStyle centeredNormalStyle = workbook.createCellStyle();
        centeredNormalStyle.setFont(normalFont);
        centeredNormalStyle.setAlignment(HorizontalAlignment.CENTER);
        // Bold headers styles
        final CellStyle boldStyle = workbook.createCellStyle();
        boldStyle.setFont(boldFont);
        final CellStyle centeredBoldStyle = workbook.createCellStyle();
        centeredBoldStyle.setFont(boldFont);
        centeredBoldStyle.setAlignment(HorizontalAlignment.CENTER);
        final CellStyle payoCellStyle = workbook.createCellStyle();
        payoCellStyle.setFont(boldFont);
        payoCellStyle.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) payoCellStyle).setFillForegroundColor(new XSSFColor(Color.decode("#A9E2F3"), indexedColorMap));
        payoCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        final CellStyle polizaCellStyle = workbook.createCellStyle();
        polizaCellStyle.setFont(boldFont);
        polizaCellStyle.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) polizaCellStyle).setFillForegroundColor(new XSSFColor(Color.decode("#F5DA81"), indexedColorMap));
        polizaCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // Formatted style
        final CellStyle dateStyle = workbook.createCellStyle();
        dateStyle.setFont(normalFont);
        // These are Excel built-in format indexes: 14 is a short date, 1 is a plain integer ("0")
        // and 4 is "#,##0.00".
        dateStyle.setDataFormat((short) 14);
        final CellStyle integerStyle = workbook.createCellStyle();
        integerStyle.setFont(normalFont);
        integerStyle.setDataFormat((short) 1);
        final CellStyle currencyStyle = workbook.createCellStyle();
        currencyStyle.setFont(normalFont);
        currencyStyle.setDataFormat((short) 4);
        final CellStyle normRedCurrStyle = workbook.createCellStyle();
        normRedCurrStyle.setFont(normalColorFont);
        normRedCurrStyle.setDataFormat((short) 4);
        final CellStyle noApliColorCurrStyle = workbook.createCellStyle();
        noApliColorCurrStyle.setFont(noApliColorFont);
        noApliColorCurrStyle.setDataFormat((short) 4);
        final CellStyle noDeducColorCurrStyle = workbook.createCellStyle();
        noDeducColorCurrStyle.setFont(noDeducColorFont);
        noDeducColorCurrStyle.setDataFormat((short) 4);

        final Sheet sheet = ExcelHelper.createSheet(workbook, "Hoja 1");
        Row row = ExcelHelper.createRow(sheet, 0);
        ExcelHelper.setCell(row, 1, "Empresa", boldStyle);
        ExcelHelper.setCell(row, 2, resp.getString("empresa"), normalStyle);

        ExcelHelper.setCell(row, 5, "Año", boldStyle);
        ExcelHelper.setCell(row, 6, selectedYear, normalStyle);

        row = ExcelHelper.createRow(sheet, 1);
        ExcelHelper.setCell(row, 1, "RFC", boldStyle);
        ExcelHelper.setCell(row, 2, resp.getString("rfc"), normalStyle);

        ExcelHelper.setCell(row, 5, "Periodo", boldStyle);
        ExcelHelper.setCell(row, 6, ((NamedObject) periodCombo.getSelectedItem()).getName(), normalStyle);

        row = ExcelHelper.createRow(sheet, 4);
        // The merged titles span columns 0–6 and 7–14. They must stay aligned with the seven
        // payment headers and eight policy headers written into row 5.
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.cellRange(4, 0, 4, 6)));
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.cellRange(4, 7, 4, 14)));
        ExcelHelper.setCell(row, 0, "Información del Egreso", payoCellStyle);
        ExcelHelper.setCell(row, 7, "Información de la Póliza", polizaCellStyle);

        // Atomic counters are used because the lambda below needs mutable state, and captured
        // locals must be effectively final.
        final AtomicInteger col = new AtomicInteger(0);
        row = ExcelHelper.createRow(sheet, 5);

        ExcelHelper.setCell(row, col.getAndIncrement(), "Beneficiario", payoCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Deducible", payoCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Fecha", payoCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Forma de Pago", payoCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Concepto", payoCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Importe IVA", payoCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Moneda", payoCellStyle);

        ExcelHelper.setCell(row, col.getAndIncrement(), "Ejercicio", polizaCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Periodo", polizaCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Número", polizaCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Fecha", polizaCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Monto", polizaCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Cuenta", polizaCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Nombre", polizaCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Referencia", polizaCellStyle);

        final JSONArray ja = resp.getJSONArray("pagos-contabilidad");
        final int len = ja.length();
        // Data starts on row 6, right after the column headers on row 5.
        int rowIndx = 5 + 1;

        final AtomicInteger maxAccounts = new AtomicInteger(0);
        for (int i = 0; i < len; i++) {
            final JSONObject jo = ja.getJSONObject(i);
            final int beginIndex = rowIndx;
            row = ExcelHelper.createRow(sheet, beginIndex);

            col.set(0);
            // maxAccounts is reset for each payment, so after the loop it holds only the last
            // payment's account count. It is 0 when there are no payments.
            maxAccounts.set(0);

            final ImpuestosDesglose tax = new ImpuestosDesglose(jo.getString("impuestosMxn"), banksTaxesInfo);

            // The shown tax is IVA plus additional IVA. For example, 160.00 + 16.00 = 176.00.
            final BigDecimal taxTotal = NumberHelper.sumAmounts(tax.importeIva, new BigDecimal[]{tax.importeIvaAdicional});

            // If there is no policy, or the policy has no "iva" entry, the expected tax is zero.
            // Any nonzero payment tax then counts as a mismatch.
            final BigDecimal pagoTotalTaxes = jo.has("pEjercicio") && jo.has("iva")
                    ? jo.getJSONObject("iva").getBigDecimal("total") : NumericUtils.ZERO;

            final CellStyle contentstyle;
            final CellStyle contentCurstyle;
            // The deductibility labels take precedence. A "No Aplica" or "No Deducible" payment
            // gets its own colour even when its taxes do not match.
            if ("No Aplica".equals(jo.optString("deducible"))) {
                contentstyle = noApliColorStyle;
                contentCurstyle = noApliColorCurrStyle;
            } else if ("No Deducible".equals(jo.optString("deducible"))) {
                contentstyle = noDeducColorStyle;
                contentCurstyle = noDeducColorCurrStyle;
            } else if (NumericUtils.ne(taxTotal, pagoTotalTaxes)) {
                contentstyle = normalColorStyle;
                contentCurstyle = normRedCurrStyle;
            } else {
                contentstyle = normalStyle;
                contentCurstyle = currencyStyle;
            }

            // Only the tax amount and the account cells take the colour-coded styles. Descriptive
            // columns always use the plain style.
            ExcelHelper.setCell(row, col.getAndIncrement(), jo.optString("beneficiario"), normalStyle);
            ExcelHelper.setCell(row, col.getAndIncrement(), jo.optString("deducible"), normalStyle);
            ExcelHelper.setCell(row, col.getAndIncrement(), FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, jo.getString("fecha")), dateStyle);
            ExcelHelper.setCell(row, col.getAndIncrement(), jo.getString("formaPago"), normalStyle);
            ExcelHelper.setCell(row, col.getAndIncrement(), jo.getString("concepto"), normalStyle);
            ExcelHelper.setCell(row, col.getAndIncrement(), taxTotal, contentCurstyle);
            ExcelHelper.setCell(row, col.getAndIncrement(), jo.optString("moneda"), normalStyle);

            // A payment with no policy takes exactly one row, and its policy columns stay empty.
            if (!jo.has("pEjercicio")) {
                rowIndx++;
            } else {
                ExcelHelper.setCell(row, col.getAndIncrement(), jo.getInt("pEjercicio"), integerStyle);
                ExcelHelper.setCell(row, col.getAndIncrement(), jo.getInt("pPeriodo"), integerStyle);
                ExcelHelper.setCell(row, col.getAndIncrement(), jo.getInt("pNumero"), integerStyle);
                ExcelHelper.setCell(row, col.getAndIncrement(), FormatUtils.parse(FormatUtils.SimpleDateFormat, jo.getString("pFecha")), dateStyle);
                // One row per account of the tax, starting at the payment's row
                ((Consumer<String>) ui -> {
                    if (jo.has(ui)) {
                        final JSONObject jso = jo.getJSONObject(ui).getJSONObject("cuentas");
                        maxAccounts.set(Math.max(maxAccounts.get(), jso.length()));
                        int accIndx = 0;
                        // Accounts are written in keySet order, which this code does not sort.
                        for (final String keyAcc : jso.keySet()) {
                            final JSONObject acc = jso.getJSONObject(keyAcc);
                            // The first account lands on beginIndex, the same row index as the
                            // payment itself. Further accounts go on the rows below it.
                            final Row accRow = ExcelHelper.createRow(sheet, beginIndex + (accIndx++));
                            ExcelHelper.setCell(accRow, col.get(), acc.getBigDecimal("monto"), contentCurstyle);
                            ExcelHelper.setCell(accRow, col.get() + 1, keyAcc, contentstyle);
                            ExcelHelper.setCell(accRow, col.get() + 2, acc.getString("nombre"), contentstyle);
                            final List<String> lista = new ArrayList<>();
                            final JSONArray refer = acc.getJSONArray("ref");
                            for (int indx = 0; indx < refer.length(); indx++) {
                                // Empty references are dropped. Duplicates are collapsed by
                                // distinct(), which keeps the first occurrence in its original
                                // order.
                                if (refer.getString(indx).length() > 0) {
                                    lista.add(refer.getString(indx));
                                }
                            }
                            ExcelHelper.setCell(accRow, col.get() + 3, lista.stream().distinct().collect(Collectors.joining(", ")), contentstyle);
                        }
                    }
                    col.set(col.get() + 2);
                }).accept("iva");
                // The next payment starts below this payment's last account row. At least one row
                // is always taken, even when "iva" is missing or has no accounts. For example,
                // three accounts on row 6 put the next payment on row 9.
                rowIndx += Math.max(maxAccounts.get(), 1);
            }
        }

        row = ExcelHelper.createRow(sheet, rowIndx + 2);
        ExcelHelper.setCell(row, 8, "Total Flujo de Efectivo", boldStyle);
        // The sum spans column 5 ("Importe IVA") from the first data row. Its end row is rowIndx
        // minus the last payment's account count.
        ExcelHelper.setFormula(row, 10, "SUM(" + ExcelHelper.cellRange(6, 5, rowIndx - maxAccounts.get(), 5) + ")", currencyStyle);

        row = ExcelHelper.createRow(sheet, rowIndx + 3);
        ExcelHelper.setCell(row, 8, "Total Contabilidad", boldStyle);
        // This total uses column 11 ("Monto"), so it includes every account amount of each policy.
        ExcelHelper.setFormula(row, 10, "SUM(" + ExcelHelper.cellRange(6, 11, rowIndx - maxAccounts.get(), 11) + ")", currencyStyle);

        final File theFile = ExcelHelper.saveWorkbook(workbook, file);
        GuiUtils.openFile(theFile);
    }

}
