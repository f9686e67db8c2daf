/*
 * Builds a Swing form for choosing a fiscal year, a month range, an account level and a movement
 * filter, then writes an accumulated trial balance to an Excel file and opens it.
 * createFormContent fills the combos, lays them out and fills the end-month combo through
 * refreshMesFinal. reloadData enables the controls only while a company is selected.
 * generateReport asks the report service for each month separately, merges the accounts seen in
 * any month, and writes one row per account with the initial balance plus a charges, credits and
 * current-balance block for each month.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.jasper.CuentaBalanzaComprobacion;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

public class BalanzaAcumuladaPanel extends AbstractFormPanel {

    /**
     * ejercicioCombo holds Integer years; selectedEjercicioCombo holds the start month and
     * mesFinalCombo the end month as NamedObject items.
     */
    JComboBox ejercicioCombo;
    JComboBox selectedEjercicioCombo;
    JComboBox mesFinalCombo;
    JComboBox nivelCombo;
    JComboBox movementTypeCombo;

    public BalanzaAcumuladaPanel() {
    }

    @Override
    public String getTitle() {
        return "Reportes » Balanza de Comprobación Acumulada";
    }

    @Override
    public String getDescription() {
        return "Generar la balanza de comprobación acumulada de diferentes meses del ejercicio";
    }

    @Override
    protected JComponent createFormContent() {
        this.ejercicioCombo = GuiUtils.createAutocompletionComboBox();
        this.selectedEjercicioCombo = GuiUtils.createAutocompletionComboBox();
        this.mesFinalCombo = GuiUtils.createAutocompletionComboBox();
        this.nivelCombo = GuiUtils.createComboBox();
        this.movementTypeCombo = GuiUtils.createComboBox();

        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(new Date());

        // Years run from 2014 through the current year, and the last item, the current year, is
        // preselected.
        for (int i = 2014; i <= calendar.get(Calendar.YEAR); i++) {
            this.ejercicioCombo.addItem(i);
        }
        this.ejercicioCombo.setSelectedIndex(this.ejercicioCombo.getItemCount() - 1);

        CatalogConstants.fillMonthComboFixed(this.selectedEjercicioCombo);
        this.selectedEjercicioCombo.setSelectedIndex(0);

        // The NamedObject ids 1 to 4 here and 1 to 5 below are passed unchanged to the report
        // service as the level and movement filter.
        this.nivelCombo.addItem(new NamedObject(1, "Todas"));
        this.nivelCombo.addItem(new NamedObject(2, "Cuentas de Mayor"));
        this.nivelCombo.addItem(new NamedObject(3, "Cuentas de Mayor y sus Subcuentas de Primer Nivel"));
        this.nivelCombo.addItem(new NamedObject(4, "Cuentas de Mayor y sus Subcuentas Afectables"));

        this.movementTypeCombo.addItem(new NamedObject(1, "Todas"));
        this.movementTypeCombo.addItem(new NamedObject(2, "Con movimientos"));
        this.movementTypeCombo.addItem(new NamedObject(3, "Saldo actual no igual a cero"));
        this.movementTypeCombo.addItem(new NamedObject(4, "Movimientos y saldo no cero"));
        this.movementTypeCombo.addItem(new NamedObject(5, "Movimientos o saldo no cero"));
        // Index 4 preselects "Movimientos o saldo no cero", whose id is 5.
        this.movementTypeCombo.setSelectedIndex(4);

        // One label column, two fixed 120-pixel columns for the month pair, and a last column.
        JPanel p = new JPanel(new MigLayout("insets 10", "[][120!][120!][]"));
        p.add(DefaultComponentFactory.getInstance().createSeparator("Indique las opciones para la generación del reporte"), "span, width 100%, growx, wrap");
        p.add(GuiUtils.createSimpleLabel("Ejercicio"), "align right");
        p.add(this.ejercicioCombo, "gapleft 10, growx, wrap");

        p.add(GuiUtils.createSimpleLabel("Rango de Meses"), "align right");
        p.add(this.selectedEjercicioCombo, "gapleft 10, growx");
        p.add(this.mesFinalCombo, "growx, wrap");

        p.add(GuiUtils.createSimpleLabel("Nivel Hasta"), "align right");
        p.add(this.nivelCombo, "gapleft 10, span 2, growx, wrap");

        p.add(GuiUtils.createSimpleLabel("Tipo de Movimiento"), "align right");
        p.add(this.movementTypeCombo, "gapleft 10, span 2, growx, wrap 30px");

        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerateAction2(this))), "span 3, align right");

        // The listener is added only after the start month was preselected, so that selection
        // fires no event; the end-month combo is therefore filled explicitly on the next line.
        this.selectedEjercicioCombo.addActionListener(new UpdateFieldsListener(this));

        refreshMesFinal();
        return p;
    }

    /**
     * Refills the end-month combo with the months from the start month's selected index (not its
     * item id) through index 11. For example, start index 3 yields nine items with ids 3 to 11,
     * and the first is selected, so the end month defaults to the start month.
     */
    final void refreshMesFinal() {
        this.mesFinalCombo.removeAllItems();

        int mesInicial = this.selectedEjercicioCombo.getSelectedIndex();
        for (int i = mesInicial; i <= 11; i++) {
            this.mesFinalCombo.addItem(new NamedObject(i, CatalogConstants.monthNameByIndex(i)));
        }
        this.mesFinalCombo.setSelectedIndex(0);
    }

    @Override
    protected void reloadData() {
        this.ejercicioCombo.setEnabled(getContext().isEmpresaSelected());
        this.selectedEjercicioCombo.setEnabled(getContext().isEmpresaSelected());
        this.mesFinalCombo.setEnabled(getContext().isEmpresaSelected());

        this.nivelCombo.setEnabled(getContext().isEmpresaSelected());
        this.movementTypeCombo.setEnabled(getContext().isEmpresaSelected());
    }

    /**
     * Every combo must have a selection, since each selected item is cast and dereferenced. The
     * month ids bound both loops below and index the per-month map.
     */
    void generateReport(ActionEvent event) {
        int ejercicio = ((Number) this.ejercicioCombo.getSelectedItem()).intValue();
        // Meses
        int inicio = ((NamedObject) this.selectedEjercicioCombo.getSelectedItem()).getId();
        int fin = ((NamedObject) this.mesFinalCombo.getSelectedItem()).getId();

        int nivel = ((NamedObject) this.nivelCombo.getSelectedItem()).getId();
        int tipoMovimiento = ((NamedObject) this.movementTypeCombo.getSelectedItem()).getId();

        Map<Integer, Map<String, CuentaBalanzaComprobacion>> map = new HashMap<>();

        Map<String, CuentaContableDto> cuentasContables = new HashMap<>();

        // Each month is queried with the same start and end, so each inner map, keyed by account
        // code, holds that month's figures alone. cuentasContables keeps the first-seen name,
        // nature and major flag per account, so an account that appears in any month gets a row.
        for (int i = inicio; i <= fin; i++) {
            Map<String, Object> map1 = getReportService().getMapaTotales(ejercicio, i, i, 1, nivel, tipoMovimiento);
            // The result must hold a List of CuentaBalanzaComprobacion under "movs"; if it does
            // not, the cast or the forEach below fails.
            List<CuentaBalanzaComprobacion> movs = (List<CuentaBalanzaComprobacion>) map1.get("movs");

            Map<String, CuentaBalanzaComprobacion> map2 = new HashMap<>();
            movs.forEach((cuenta) -> {
                map2.put(cuenta.getCuenta(), cuenta);
                if (!cuentasContables.containsKey(cuenta.getCuenta())) {
                    CuentaContableDto c = new CuentaContableDto();
                    c.setCuenta(cuenta.getCuenta());
                    c.setNombre(cuenta.getNombre());
                    c.setNaturaleza(cuenta.getNaturaleza());
                    c.setMayor(cuenta.isMayor());
                    cuentasContables.put(cuenta.getCuenta(), c);
                }
            });
            map.put(i, map2);
        }

        // Account codes are sorted as plain strings, so "1000" comes before "200".
        List<String> cuentas = cuentasContables.keySet().stream().collect(Collectors.toList());
        Collections.sort(cuentas);

        EmpresaDto empresa = getCompanyService().findEmpresa(getContext().getEmpresaId());
        Workbook workbook;
        File file;
        try {
            // The temporary file is marked for deletion when the JVM exits, so the report outlives
            // this method only until the application closes.
            file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        workbook = ExcelHelper.createWorkbookForFile(file);

        Sheet sheet = ExcelHelper.createSheet(workbook, "Hoja 1");

        Font fontTitulo = ExcelHelper.createFont(workbook, null, 12, true, false);
        Font fontEncabezado = ExcelHelper.createFont(workbook, null, 10, true, false);
        Font fontTexto = ExcelHelper.createFont(workbook, null, 10, false, false);
        CellStyle styleTitulo = workbook.createCellStyle();
        styleTitulo.setFont(fontTitulo);
        CellStyle styleTituloCentrado = workbook.createCellStyle();
        styleTituloCentrado.setFont(fontTitulo);
        styleTituloCentrado.setAlignment(HorizontalAlignment.CENTER);

        CellStyle styleEncabezado = workbook.createCellStyle();
        styleEncabezado.setFont(fontEncabezado);
        CellStyle styleCantidad = workbook.createCellStyle();
        styleCantidad.setFont(fontEncabezado);
        // Built-in Excel number format 4 shows amounts with thousands separators and two decimals;
        // this bold variant is used for major accounts.
        styleCantidad.setDataFormat((short) 4);

        CellStyle styleCantidad_ = workbook.createCellStyle();
        styleCantidad_.setFont(fontTexto);
        styleCantidad_.setDataFormat((short) 4);

        // Rows 0 to 2 carry company name, RFC, year and month range; row 3 stays blank before the
        // headers.
        int rowNum = 0;
        Row row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
        ExcelHelper.setCellStringStyled(row, 0, "Empresa", styleTitulo);
        ExcelHelper.setCellString(row, 1, empresa.getNombre());
        row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
        ExcelHelper.setCellStringStyled(row, 0, "RFC", styleTitulo);
        ExcelHelper.setCellString(row, 1, empresa.getRfc());

        row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
        ExcelHelper.setCellStringStyled(row, 0, "Ejercicio", styleTitulo);
        ExcelHelper.setCellDouble(row, 1, ejercicio);
        ExcelHelper.setCellStringStyled(row, 2, "Mes Inicial", styleTitulo);
        ExcelHelper.setCellString(row, 3, CatalogConstants.monthNameByIndex(inicio));
        ExcelHelper.setCellStringStyled(row, 4, "Mes Final", styleTitulo);
        ExcelHelper.setCellString(row, 5, CatalogConstants.monthNameByIndex(fin));

        // Row 4 holds the month names and row 5 the column titles. Columns 0 to 3 are fixed, then
        // each month takes three columns; with months 0 to 2 the blocks sit at columns 4–6, 7–9
        // and 10–12.
        int columna = 0;
        rowNum = 4;
        Row headerRow = ExcelHelper.getOrCreateRow(sheet, rowNum++);
        Row headerRow2 = ExcelHelper.getOrCreateRow(sheet, rowNum++);
        ExcelHelper.setCellStringStyled(headerRow2, columna++, "Naturaleza", styleTitulo);
        ExcelHelper.setCellStringStyled(headerRow2, columna++, "Cuenta", styleTitulo);
        ExcelHelper.setCellStringStyled(headerRow2, columna++, "Nombre", styleTitulo);
        ExcelHelper.setCellStringStyled(headerRow2, columna++, "Saldo Inicial", styleTitulo);

        for (int i = inicio; i <= fin; i++) {
            // The merge covers the three columns of this month before columna advances past them
            // below.
            sheet.addMergedRegion(new CellRangeAddress(headerRow.getRowNum(), headerRow.getRowNum(), columna, columna + 2));
            Cell cell2 = headerRow.createCell(columna);
            cell2.setCellValue(CatalogConstants.monthNameByIndex(i));
            cell2.setCellStyle(styleTituloCentrado);

            ExcelHelper.setCellStringStyled(headerRow2, columna++, "Cargos", styleTituloCentrado);
            ExcelHelper.setCellStringStyled(headerRow2, columna++, "Abonos", styleTituloCentrado);
            ExcelHelper.setCellStringStyled(headerRow2, columna++, "Saldo Actual", styleTituloCentrado);
        }
        // Account rows start at row 6, right after the two header rows.
        rowNum = 6;
        // The initial balance comes only from the first month of the range; an account absent from
        // that month shows zero.
        Map<String, CuentaBalanzaComprobacion> map1 = map.get(inicio);
        for (String cuenta : cuentas) {
            CuentaContableDto account = cuentasContables.get(cuenta);

            Row rowC = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            columna = 0;
            CuentaBalanzaComprobacion c1 = map1.get(cuenta);
            // Major accounts are written in bold styles and subaccounts with default cell
            // formatting.
            if (account.isMayor()) {
                ExcelHelper.setCellStringStyled(rowC, columna++, account.getNaturaleza(), styleEncabezado);
                ExcelHelper.setCellStringStyled(rowC, columna++, account.getCuenta(), styleEncabezado);
                ExcelHelper.setCellStringStyled(rowC, columna++, account.getNombre(), styleEncabezado);
                ExcelHelper.setCellDecimalStyled(rowC, columna++, c1 != null ? c1.getSaldoInicial() : NumericUtils.ZERO, styleCantidad);
            } else {

                ExcelHelper.setCellString(rowC, columna++, account.getNaturaleza());
                ExcelHelper.setCellString(rowC, columna++, account.getCuenta());
                ExcelHelper.setCellString(rowC, columna++, account.getNombre());
                ExcelHelper.setCellDecimal(rowC, columna++, c1 != null ? c1.getSaldoInicial() : NumericUtils.ZERO);
            }

            for (int i = inicio; i <= fin; i++) {
                // map.get(i) is present for every month in the range because each was stored
                // above; the account lookup is null when the account had no data that month, and
                // zeros are written instead.
                c1 = map.get(i).get(cuenta);
                if (account.isMayor()) {
                    ExcelHelper.setCellDecimalStyled(rowC, columna++, c1 != null ? c1.getCargos() : NumericUtils.ZERO, styleCantidad);
                    ExcelHelper.setCellDecimalStyled(rowC, columna++, c1 != null ? c1.getAbonos() : NumericUtils.ZERO, styleCantidad);
                    ExcelHelper.setCellDecimalStyled(rowC, columna++, c1 != null ? c1.getSaldoActual() : NumericUtils.ZERO, styleCantidad);
                } else {
                    ExcelHelper.setCellDecimal(rowC, columna++, c1 != null ? c1.getCargos() : NumericUtils.ZERO);
                    ExcelHelper.setCellDecimal(rowC, columna++, c1 != null ? c1.getAbonos() : NumericUtils.ZERO);
                    ExcelHelper.setCellDecimal(rowC, columna++, c1 != null ? c1.getSaldoActual() : NumericUtils.ZERO);
                }
            }
        }

        // The stream is closed in finally whether or not writing succeeded; a failure while
        // closing is ignored, while a write failure is rethrown unchecked.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            workbook.write(fos);
            file.deleteOnExit();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {
                }
            }
        }
        // The finished file is handed to GuiUtils.openFile only after the stream is closed.
        GuiUtils.openFile(file);
    }
}
