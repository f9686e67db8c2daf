/*
 * Builds an Excel template for recorded collections and imports a filled copy of it into
 * collection DTOs. createTemplate writes the header row to a temporary file and opens it.
 * importCobros reads the first sheet from the second row on, using the same column order. That
 * order has the exchange-rate column only when its flag matches the one the template was built
 * with. Each row is checked against the allowed applies-to values, the fixed accumulable list, the
 * SAT payment-form catalog, the known bank accounts and a running total that may not exceed the
 * CFDI total.
 */
package com.belnovio.cofac.util2;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class CobroRealizadoExcel {
    /**
     * importCobros reads columns by position in this order, so adding, removing or moving a header
     * needs the same change there. The temporary file is removed when the JVM exits.
     */
    public static void createTemplate(boolean withExchangeRate) {
        try {
            File file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
            Workbook workbook = ExcelHelper.createWorkbookForFile(file);
            Sheet sheet = ExcelHelper.createSheet(workbook, "Hoja 1");
            Font fontHeader = ExcelHelper.createFont(workbook, null, 10, true, false);
            CellStyle csHeader = workbook.createCellStyle();
            csHeader.setFont(fontHeader);
            Row row;
            int col;
            row = ExcelHelper.getOrCreateRow(sheet, 0);
            col = 0;
            ExcelHelper.setCellString(row, col++, "Concepto (opcional)").setCellStyle(csHeader);
            ExcelHelper.setCellString(row, col++, "Aplica Para (opcional)").setCellStyle(csHeader);
            ExcelHelper.setCellString(row, col++, "Acumulable por (opcional)").setCellStyle(csHeader);
            ExcelHelper.setCellString(row, col++, "Fecha de Pago").setCellStyle(csHeader);
            ExcelHelper.setCellString(row, col++, "Forma de Pago").setCellStyle(csHeader);
            ExcelHelper.setCellString(row, col++, "Monto").setCellStyle(csHeader);
            // Only with the flag does the template get a Tipo de Cambio column, which moves the
            // last three columns one place to the right.
            if (withExchangeRate) {
                ExcelHelper.setCellString(row, col++, "Tipo de Cambio (opcional)").setCellStyle(csHeader);
            }
            ExcelHelper.setCellString(row, col++, "Num Operacion (opcional)").setCellStyle(csHeader);
            ExcelHelper.setCellString(row, col++, "Cuenta Receptora (opcional)").setCellStyle(csHeader);
            ExcelHelper.setCellString(row, col++, "Comentarios (opcional)").setCellStyle(csHeader);
            GuiUtils.openFile(ExcelHelper.writeWorkbookToFile(workbook, file));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when the file chooser is canceled, and otherwise the DTOs of the rows read, in
     * sheet order. paidAmount seeds the running total, so earlier payments plus the new amounts
     * must stay at or below totalCfdi. Any validation or read failure is rethrown as a
     * RuntimeException that names the cell address.
     */
    public static List<CobroRealizadoDto> importCobros(Window window,
                                                       CatalogoDao catalogoDao,
                                                       List<String> candidates,
                                                       BigDecimal totalCfdi,
                                                       BigDecimal paidAmount,
                                                       String moneda,
                                                       BigDecimal tipoDefault,
                                                       String concepto,
                                                       boolean isPesos,
                                                       boolean hasExchangeRate) {
        File file = FileChooserHelper.chooseExcel(window);
        if (file == null)
            return null;
        // Only accounts with a null persona_id are loaded, keyed by account number; two accounts
        // with the same number make toMap throw IllegalStateException before the file is opened.
        final Map<String, Integer> cuentasMap = catalogoDao.findCuentasBancarias(
                CollectionUtils.toList(new Filter[]{FilterFactory.isNull("e.persona_id")}),
                CollectionUtils.toList(new Order[]{Order.asc("e.cuenta")}), -1, -1
        ).stream().collect(Collectors.toMap(CuentaBancariaDto::getCuenta, CuentaBancariaDto::getId));
        Workbook workbook = ExcelHelper.openWorkbookFile(file);
        Sheet sheet = ExcelHelper.getSheetByIndex(workbook, 0);
        int lastRowNum = sheet.getLastRowNum();
        // Row 0 is the header, so a last row index below 1 means there are no data rows.
        if (lastRowNum < 1)
            throw new RuntimeException("El archivo está vacío");
        List<CobroRealizadoDto> result = new ArrayList<>();
        // Example: with paidAmount 100 and totalCfdi 500, a first row of 300 brings partials to
        // 400. A second row of 250 is then refused, because 400 + 250 = 650 exceeds 500.
        BigDecimal partials = paidAmount;
        Row row = null;
        int rowIdx = 0;
        int colIdx = 0;
        try {
            // Recuperar la cabecera, que no se importa
            row = ExcelHelper.getOrCreateRow(sheet, 0);
            for (int k = 1; k <= lastRowNum; k++) {
                row = ExcelHelper.getOrCreateRow(sheet, k);
                rowIdx = k;
                colIdx = 0;
                // This runs before the row is read; the row that would push the total past
                // totalCfdi is refused once its amount is read.
                if (NumericUtils.gt(partials, totalCfdi)) {
                    colIdx++;
                    throw new RuntimeException("El cobro rebasa el total del CFDI");
                }

                // Concepto
                String concept = StringUtils.trimToNull(ExcelHelper.getCellText(row, colIdx++));
                if (concept == null)
                    concept = concepto;

                // Aplica Para
                String candidate = StringUtils.trimToNull(ExcelHelper.getCellText(row, colIdx++));
                if (candidate != null) {
                    if (!candidates.contains(candidate))
                        throw new RuntimeException("El aplica para no está configurado para este contribuyente: " + candidate);
                } else if (candidates.size() == 1) {
                    candidate = candidates.get(0);
                }

                // Acumulable
                String acumulable = StringUtils.trimToNull(ExcelHelper.getCellText(row, colIdx++));
                // Accumulable only applies together with an applies-to value: it defaults to
                // "Acumulable" there and must be blank otherwise.
                if (candidate != null) {
                    if (acumulable != null) {
                        if (!"Acumulable".equals(acumulable) &&
                                !"Ingresos Propios de la Actividad Nacional".equals(acumulable) &&
                                !"Ingresos Propios de la Actividad Extranjero".equals(acumulable) &&
                                !"Actividad Empresarial".equals(acumulable) &&
                                !"Servicios Profesionales".equals(acumulable) &&
                                !"Actividades AGAPES".equals(acumulable) &&
                                !"Enajenación de Activos Fijos y Terrenos Propios".equals(acumulable) &&
                                !"Uso o Goce Temporal de Bienes".equals(acumulable) &&
                                !"No Aplica".equals(acumulable)) {
                            throw new RuntimeException("El 'Acumulable' es inválido: " + acumulable);
                        }
                    } else {
                        acumulable = "Acumulable";
                    }
                } else if (acumulable != null) {
                    throw new RuntimeException("El 'Acumulable' no debe ser proporcionado pues tampoco se indico 'Aplica para'");
                }

                // Fecha de cobro
                Date paymentDate = ExcelHelper.getCellDate(row, colIdx++);
                // A row without a payment date ends the import and returns the rows read so far,
                // so blank rows after the data are not errors.
                if (paymentDate == null) {
                    return result;
                }

                // Forma de Cobro
                String paymentForm = StringUtils.trimToEmpty(ExcelHelper.getCellText(row, colIdx++));
                // After trimming, the cell must hold exactly two characters; the catalog entry
                // found for that code is then turned into the stored key.
                if (paymentForm.length() != 2)
                    throw new RuntimeException("La forma de pago debe ser el código del SAT de 2 dígitos");
                paymentForm = DescriptionCatalog.toKey(PaymentFormCatalog.catalog.find(paymentForm));

                // Cobro
                BigDecimal monto = ExcelHelper.getCellDecimal(row, colIdx++);
                // The amount is rounded to six decimals before the positivity and total checks, so
                // the amount stored is the amount that was checked.
                monto = NumericUtils.bgRound(monto, 6);
                if (NumericUtils.lteZero(monto))
                    throw new RuntimeException("El monto a cobrar es cero o negativo");
                if (NumericUtils.gt(NumericUtils.bgAdd(partials, monto), totalCfdi))
                    throw new RuntimeException("El cobro rebasa el total del CFDI");

                // Tipo de cambio
                BigDecimal tipoCambio = null;
                // A zero or negative rate counts as absent. Foreign-currency imports need a
                // positive rate and peso imports must have none. Without the column,
                // foreign-currency rows take tipoDefault.
                if (hasExchangeRate) {
                    tipoCambio = ExcelHelper.getCellDecimal(row, colIdx);
                    tipoCambio = NumericUtils.bgRound(tipoCambio, 6);
                    if (NumericUtils.lteZero(tipoCambio))
                        tipoCambio = null;
                    if (!isPesos && tipoCambio == null)
                        throw new RuntimeException("El tipo de cambio es cero o negativo");
                    if (isPesos && tipoCambio != null)
                        throw new RuntimeException("El tipo de cambio no debe existir para cuentas que son en pesos");
                    // The index moves past this column only when the column exists, which keeps
                    // the later columns lined up with the template.
                    colIdx++;
                } else if (!isPesos) {
                    tipoCambio = tipoDefault;
                }

                // Número de operación
                String numeroOperacion = StringUtils.trimToNull(ExcelHelper.getCellText(row, colIdx++));

                // Cuenta bancaria
                String cuentaBancaria = StringUtils.trimToNull(ExcelHelper.getCellDisplayText(row, colIdx++));
                int cuentReceptoraId = 0;
                if (cuentaBancaria != null) {
                    if (!cuentasMap.containsKey(cuentaBancaria))
                        throw new RuntimeException("La cuenta receptora no existe: " + cuentaBancaria);
                    cuentReceptoraId = cuentasMap.get(cuentaBancaria);
                }

                // Comentarios extra
                String comentarios = StringUtils.trimToEmpty(ExcelHelper.getCellText(row, colIdx++));

                CobroRealizadoDto dto = new CobroRealizadoDto();
                dto.setConcepto(concept);
                dto.setAplicaPara(candidate);
                dto.setAcumulable(acumulable);
                dto.setFechaPago(paymentDate);
                dto.setFormaPago(paymentForm);
                dto.setNumeroOperacion(numeroOperacion);
                dto.setMonto(monto);
                dto.setMoneda(moneda);
                dto.setTipoCambio(tipoCambio);
                // Peso imports store the amount itself as the MXN amount; otherwise the MXN amount
                // is the amount times the rate.
                dto.setMontoMxn(isPesos ? monto : NumericUtils.bgMuliply(monto, tipoCambio));
                dto.setCuentaReceptorId(cuentReceptoraId);
                dto.setComentarios(comentarios);
                result.add(dto);
                // The running total grows only after a row has passed every check and been added.
                partials = NumericUtils.bgAdd(partials, monto);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // colIdx was post-incremented past the cell being read, so colIdx - 1 points back at
            // it. For example, a bad payment form at index 4 leaves colIdx at 5, and the message
            // names column 4 of row rowIdx.
            throw new RuntimeException("Ocurrió un error al leer una celda, en la fila " +
                    ExcelHelper.toCellAddress(rowIdx, colIdx - 1) + ": " + e.getMessage());
        } finally {
            // The workbook is closed whether the import returns normally, returns early or fails
            // inside the try.
            ExcelHelper.closeWorkbook(workbook);
        }
    }
}
