/*
 * Provides a report panel for bank accounts where the user picks an account and a period, then
 * either opens a Jasper ledger report for that date range or builds a yearly Excel comparison
 * workbook. reloadData fills the account picker from the catalog. Both report methods read the
 * picker and combos, and throw a RuntimeException with a user-facing message when the account or
 * year is missing. The Excel path writes a month-by-month section comparing CoFac balances with
 * manually captured balances, shown in red where they disagree. An optional second section
 * compares CoFac with accounting balances, and the workbook is then written to a temporary file
 * and opened.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CentradoMovimientosBancariosDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SaldoDtoSupport;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.facade.reports.LedgerReportData;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * The three widgets below are the panel's shared state: reloadData fills and enables them, and
 * generateDetailedReport and exportExcel read their current selections.
 */
public class BankMovementsReport extends AbstractFormPanel {
    /**
     * Account picker showing the cuenta and bancoNombre columns; reloadData replaces its items
     * wholesale.
     */
    AutoCompletePanel<CuentaBancariaDto> accountTable;
    /**
     * Raw combo whose items are NamedObject entries; exportExcel treats a null selection or an id
     * of -1 as no year chosen.
     */
    JComboBox yearCombo;
    JComboBox monthCombo;


    @Override
    public String getTitle() {
        return "Reportes » Movimientos Bancarios";
    }

    @Override
    public String getDescription() {
        return "Imprimir una lista de todos los depósitos y retiros de una cuenta de banco seleccionada";
    }

    @Override
    protected JComponent createFormContent() {
        // The picker starts with an empty item list, and reloadData supplies the accounts.
        this.accountTable = new AutoCompletePanel<>(CuentaBancariaDto.class, new ArrayList<>(),
                new PojoColumn[]{
                        new DefaultPojoColumn("cuenta", "Cuenta").setSize("120"),
                        new DefaultPojoColumn("bancoNombre", "Banco").setSize("120")},
                new BankAccountTextFormatter(this)
        );
        this.yearCombo = GuiUtils.createAutocompletionComboBox();
        this.monthCombo = GuiUtils.createAutocompletionComboBox();
        // The start combo gets years and the end combo gets month periods. exportExcel reads only
        // the year from the start combo, while generateDetailedReport passes both combos to
        // FormUtils.selectedDates.
        FormUtils.fillYears(yearCombo, false);
        FormUtils.fillMonthPeriods(monthCombo, true);


        // Five MigLayout columns: the label column sizes to its content, the next three are fixed
        // at 80, 100 and 100 pixels (the ! suffix), and the last is unsized, with 5-pixel gaps
        // between them.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[80!]5[100!]5[100!]5[]"));
        panel.add(GuiUtils.createSimpleLabel("Cuenta Bancaria"), "al r");
        // Spanning three columns places the picker over the width of both combos; wrap starts the
        // next label on a new row.
        panel.add(accountTable, "span 3, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Periodo de Tiempo"), "al r");
        panel.add(yearCombo, "growx");
        // The month combo spans the two 100-pixel columns, so it is wider than the year combo.
        panel.add(monthCombo, "span 2, growx, wrap");


        // A separate zero-inset panel keeps the two buttons 20 pixels apart, independent of the
        // form's columns.
        JPanel horizontalPanel = new JPanel(new MigLayout("insets 0", "[]20[]"));

        horizontalPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerateDetailedAction(this))));
        horizontalPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ConcentradoMensualAction(this))));
        // The button row spans four columns and is right-aligned under the form fields.
        panel.add(horizontalPanel, "span 4, al r");
        return panel;
    }


    @Override
    protected void reloadData() {
        // Without a company in the session all three widgets are disabled, and the else branch
        // below empties the picker's items.
        this.accountTable.setEnabled(getSession().hasCompany());
        this.yearCombo.setEnabled(getSession().hasCompany());
        this.monthCombo.setEnabled(getSession().hasCompany());
        if (getSession().hasCompany()) {
            // Only accounts whose persona_id is null are loaded, sorted by cuenta ascending.
            List<CuentaBancariaDto> cuentas = getCatalogoDao().findCuentasBancarias(CollectionUtils.toList(
                    FilterFactory.isNull("e.persona_id")
            ), CollectionUtils.toList(
                    Order.asc("e.cuenta")
            ), -1, -1);
            // Clearing before addAll replaces the list rather than appending, so repeated reloads
            // don't duplicate accounts.
            this.accountTable.getItems().clear();
            this.accountTable.getItems().addAll(cuentas);
            // With exactly one account it is preselected; with zero or several the selection is
            // reset to null, so the user must choose.
            this.accountTable.select(cuentas.size() == 1 ? cuentas.get(0) : null);
        } else {
            this.accountTable.getItems().clear();
        }
    }


    /**
     * Validates the account, then passes cuentaId, desde and hasta to JasperReportService, which
     * shows the LedgerReportData report.
     */
    final void generateDetailedReport() {
        CuentaBancariaDto seleccionada = this.accountTable.getValue();
        if (seleccionada == null) {
            throw new RuntimeException("Seleccione una cuenta bancaria");
        }
        // Both combos go into selectedDates; index 0 is used as the start and index 1 as the end,
        // each converted to LocalDateTime before being stored.
        Date[] range = FormUtils.selectedDates(this.yearCombo, this.monthCombo);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("cuentaId", seleccionada.getId());
        parameters.put("desde", LocalDateUtils.toLocalDateTime(range[0]));
        parameters.put("hasta", LocalDateUtils.toLocalDateTime(range[1]));
        getBean(JasperReportService.class).showAwt(LedgerReportData.class, parameters);
    }


    /**
     * Builds a one-sheet workbook of monthly balances for the selected account and year, reading
     * only the year combo. currentRow is the single write cursor; every header, data and totals
     * row advances it.
     */
    final void exportExcel() {
        CuentaBancariaDto selectedAccount = this.accountTable.getValue();
        if (selectedAccount == null) {
            throw new RuntimeException("Seleccione una cuenta bancaria");
        }
        NamedObject yearObject = (NamedObject) this.yearCombo.getSelectedItem();
        // The year's id is also the numeric year passed to getCentradoMovimientos and printed in
        // the sheet title.
        if (yearObject == null || yearObject.getId() == -1) {
            throw new RuntimeException("El año es inválido");
        }
        // data carries per-month lists: getFlujo sets the row count, getBanco is read at the same
        // index, and getConta may be null.
        CentradoMovimientosBancariosDto data = this.getReportService().getCentradoMovimientos(selectedAccount.getId(), yearObject.getId());
        File targetFile = null;
        // createTempFile's checked IOException is rethrown unchecked; deleteOnExit removes the
        // file only when the JVM exits, so it stays on disk for openFile at the end.
        try {
            targetFile = File.createTempFile("cofac", ".xlsx");
            targetFile.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Workbook workbook = ExcelHelper.createWorkbookForFile(targetFile);
        // titleFont and regularFont differ only in the first boolean flag; redFont matches
        // regularFont apart from its red colour.
        Font titleFont = ExcelHelper.createFont(workbook, null, 10, true, false);
        Font regularFont = ExcelHelper.createFont(workbook, null, 10, false, false);
        Font redFont = ExcelHelper.createFont(workbook, null, 10, false, false);
        redFont.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());

        CellStyle titleStyle = workbook.createCellStyle();
        titleStyle.setFont(titleFont);

        CellStyle regularStyle = workbook.createCellStyle();
        regularStyle.setFont(regularFont);

        // The three decimal styles share data format index 4 and differ only by font: regular for
        // plain values, red for mismatches, and the title font for totals.
        CellStyle regularDecimalStyle = workbook.createCellStyle();
        regularDecimalStyle.setFont(regularFont);
        regularDecimalStyle.setDataFormat((short) 4);

        CellStyle dangerStyle = workbook.createCellStyle();
        dangerStyle.setFont(redFont);
        dangerStyle.setDataFormat((short) 4);

        CellStyle totalDecimalStyle = workbook.createCellStyle();
        totalDecimalStyle.setFont(titleFont);
        totalDecimalStyle.setDataFormat((short) 4);

        // The active company is looked up so writeReportHeader can print it above the title and
        // account lines.
        EmpresaDto empresaActiva = getCompanyService().findEmpresa(getSession().getCompanyId());
        Sheet mainSheet = ExcelHelper.createSheet(workbook, "Hoja 1");


        ExcelHelper.writeReportHeader(workbook, mainSheet, empresaActiva,
                "Concentrado Mensual de Movimientos Bancarios del " + yearObject.getId(),
                "Cuenta: " + selectedAccount.getCuenta() + " (" + selectedAccount.getBancoNombre() + ")"
        );
        // POI column widths are in units of 1/256 of a character, so 256 * 10 is ten characters.
        // Columns 0, 6 and 11 keep the default width and separate the CoFac, comparison and
        // difference blocks.
        mainSheet.setColumnWidth(1, 256 * 10);
        mainSheet.setColumnWidth(2, 256 * 15);

        mainSheet.setColumnWidth(3, 256 * 12);
        mainSheet.setColumnWidth(4, 256 * 12);
        mainSheet.setColumnWidth(5, 256 * 15);

        mainSheet.setColumnWidth(7, 256 * 15);
        mainSheet.setColumnWidth(8, 256 * 12);
        mainSheet.setColumnWidth(9, 256 * 12);
        mainSheet.setColumnWidth(10, 256 * 15);

        mainSheet.setColumnWidth(12, 256 * 12);
        mainSheet.setColumnWidth(13, 256 * 12);


        // Writing starts at zero-based row 5; three header rows take rows 5, 6 and 7, so the first
        // month lands on row 8.
        int currentRow = 5;
        Row sectionHeader1 = ExcelHelper.getOrCreateRow(mainSheet, currentRow++);
        ExcelHelper.setCellStringStyled(sectionHeader1, 2, "Saldos obtenidos de los ingresos/egresos en CoFac", titleStyle);

        ExcelHelper.setCellStringStyled(sectionHeader1, 7, "Saldos capturados manualmente en la cuenta", titleStyle);

        ExcelHelper.setCellStringStyled(sectionHeader1, 12, "(fines informativos)", titleStyle);

        // Saldo Anterior and Saldo sit above columns 2 and 5, framing the Depósitos and Retiros
        // labels placed in columns 3 and 4 on the next row; the same frame repeats over columns 7
        // to 10.
        Row topHeaderRow = ExcelHelper.getOrCreateRow(mainSheet, currentRow++);
        ExcelHelper.setCellStringStyled(topHeaderRow, 2, "Saldo Anterior", titleStyle);
        ExcelHelper.setCellStringStyled(topHeaderRow, 5, "Saldo", titleStyle);

        ExcelHelper.setCellStringStyled(topHeaderRow, 7, "Saldo Anterior", titleStyle);
        ExcelHelper.setCellStringStyled(topHeaderRow, 10, "Saldo", titleStyle);

        ExcelHelper.setCellStringStyled(topHeaderRow, 12, "Diferencias", titleStyle);

        Row row3 = ExcelHelper.getOrCreateRow(mainSheet, currentRow++);
        ExcelHelper.setCellStringStyled(row3, 1, "Mes", titleStyle);

        //Cofac
        ExcelHelper.setCellStringStyled(row3, 3, "Depósitos", titleStyle);
        ExcelHelper.setCellStringStyled(row3, 4, "Retiros", titleStyle);
        //Real
        ExcelHelper.setCellStringStyled(row3, 8, "Depósitos", titleStyle);
        ExcelHelper.setCellStringStyled(row3, 9, "Retiros", titleStyle);
        //Diferencias
        ExcelHelper.setCellStringStyled(row3, 12, "Depósitos", titleStyle);
        ExcelHelper.setCellStringStyled(row3, 13, "Retiros", titleStyle);

        // Returns the red dangerStyle when NumericUtils.eq reports the CoFac value and the
        // comparison value as different, otherwise the plain decimal style; both sections reuse
        // it.
        BiFunction<BigDecimal, BigDecimal, CellStyle> cellStyleBiFunction = (cofac, real) -> {
            if (NumericUtils.eq(cofac, real))
                return regularDecimalStyle;
            else
                return dangerStyle;
        };
        // Loops by index over getFlujo and reads getBanco at the same index, so the bank list must
        // be at least as long as the flow list.
        for (int i = 0; i < data.getFlujo().size(); i++) {
            Row row = ExcelHelper.getOrCreateRow(mainSheet, currentRow++);
            SaldoDtoSupport cofac = data.getFlujo().get(i);
            SaldoDtoSupport banco = data.getBanco().get(i);
            ExcelHelper.setCellStringStyled(row, 1, cofac.getNombre(), regularStyle);
            //col 2
            ExcelHelper.setCellDecimalStyled(row, 2, cofac.getSaldoInicial(), banco == null ? regularDecimalStyle : cellStyleBiFunction.apply(cofac.getSaldoInicial(), banco.getSaldoInicial()));
            //col 3
            ExcelHelper.setCellDecimalStyled(row, 3, cofac.getEntradas(), banco == null ? regularDecimalStyle : cellStyleBiFunction.apply(cofac.getEntradas(), banco.getEntradas()));
            //col 4
            ExcelHelper.setCellDecimalStyled(row, 4, cofac.getSalidas(), banco == null ? regularDecimalStyle : cellStyleBiFunction.apply(cofac.getSalidas(), banco.getSalidas()));
            //col 5
            ExcelHelper.setCellDecimalStyled(row, 5, cofac.getSaldoActual(), banco == null ? regularDecimalStyle : cellStyleBiFunction.apply(cofac.getSaldoActual(), banco.getSaldoActual()));

            // Columns 7 to 10 mirror CoFac's columns 2 to 5. With a null bank entry, the row keeps
            // only the month name and the CoFac values in plain style.
            if (banco != null) {
                ExcelHelper.setCellDecimalStyled(row, 7, banco.getSaldoInicial(), regularDecimalStyle);
                ExcelHelper.setCellDecimalStyled(row, 8, banco.getEntradas(), regularDecimalStyle);
                ExcelHelper.setCellDecimalStyled(row, 9, banco.getSalidas(), regularDecimalStyle);
                ExcelHelper.setCellDecimalStyled(row, 10, banco.getSaldoActual(), regularDecimalStyle);
                //Diferencia Dépositos
                ExcelHelper.setCellFormulaStyled(row, 12, String.format("%s-%s",
                                ExcelHelper.toCellAddress(row.getRowNum(), 3),
                                ExcelHelper.toCellAddress(row.getRowNum(), 8)),
                        regularDecimalStyle);
                // Columns 12 and 13 hold live formulas on the same row: deposits as column 3 minus
                // column 8, and withdrawals as column 4 minus column 9. Changing either value in
                // the sheet updates the difference.
                ExcelHelper.setCellFormulaStyled(row, 13, String.format("%s-%s",
                                ExcelHelper.toCellAddress(row.getRowNum(), 4),
                                ExcelHelper.toCellAddress(row.getRowNum(), 9)),
                        regularDecimalStyle);
            }
        }

        // Añadir fila de totales
        currentRow++; // Una fila en blanco
        // After the loop, currentRow is one past the last month; the increment above leaves that
        // row blank, and the totals go on the next row.
        Row totalRow = ExcelHelper.getOrCreateRow(mainSheet, currentRow);

        // Each sum runs from currentRow - 13 to currentRow - 2, a fixed window of twelve rows
        // ending just above the blank row. With twelve months, data fills rows 8 to 19, row 20 is
        // blank and totals land on 21, so the window is 8 to 19. Only deposit and withdrawal
        // columns are totalled.
        ExcelHelper.setCellFormulaStyled(totalRow, 3, "sum(" + ExcelHelper.toRangeAddress(currentRow - 13, 3, currentRow - 2, 3) + ")", totalDecimalStyle);
        ExcelHelper.setCellFormulaStyled(totalRow, 4, "sum(" + ExcelHelper.toRangeAddress(currentRow - 13, 4, currentRow - 2, 4) + ")", totalDecimalStyle);

        ExcelHelper.setCellFormulaStyled(totalRow, 8, "sum(" + ExcelHelper.toRangeAddress(currentRow - 13, 8, currentRow - 2, 8) + ")", totalDecimalStyle);
        ExcelHelper.setCellFormulaStyled(totalRow, 9, "sum(" + ExcelHelper.toRangeAddress(currentRow - 13, 9, currentRow - 2, 9) + ")", totalDecimalStyle);

        // When getConta is null the second section is skipped entirely, and the sheet ends at the
        // first totals row.
        if (data.getConta() != null) {
            // Jumping three rows from the totals row leaves two empty rows before the second
            // section's header.
            currentRow += 3; // Dejar espacios entre las secciones
            Row sectionHeaderConta1 = ExcelHelper.getOrCreateRow(mainSheet, currentRow++);
            ExcelHelper.setCellStringStyled(sectionHeaderConta1, 2, "Saldos obtenidos de los ingresos/egresos en CoFac", titleStyle);
            ExcelHelper.setCellStringStyled(sectionHeaderConta1, 7, "Saldos obtenidos de la Contabilidad (pólizas)", titleStyle);
            ExcelHelper.setCellStringStyled(sectionHeaderConta1, 12, "(fines informativos)", titleStyle);

            Row topHeaderRowConta = ExcelHelper.getOrCreateRow(mainSheet, currentRow++);
            ExcelHelper.setCellStringStyled(topHeaderRowConta, 2, "Saldo Anterior", titleStyle);
            ExcelHelper.setCellStringStyled(topHeaderRowConta, 5, "Saldo", titleStyle);

            ExcelHelper.setCellStringStyled(topHeaderRowConta, 7, "Saldo Anterior", titleStyle);
            ExcelHelper.setCellStringStyled(topHeaderRowConta, 10, "Saldo", titleStyle);
            ExcelHelper.setCellStringStyled(topHeaderRowConta, 12, "Diferencias", titleStyle);

            Row header2Conta = ExcelHelper.getOrCreateRow(mainSheet, currentRow++);
            ExcelHelper.setCellStringStyled(header2Conta, 1, "Mes", titleStyle);

            //Cofac
            ExcelHelper.setCellStringStyled(header2Conta, 3, "Depósitos", titleStyle);
            ExcelHelper.setCellStringStyled(header2Conta, 4, "Retiros", titleStyle);

            //Real
            ExcelHelper.setCellStringStyled(header2Conta, 8, "Depósitos", titleStyle);
            ExcelHelper.setCellStringStyled(header2Conta, 9, "Retiros", titleStyle);

            //Diferencias
            ExcelHelper.setCellStringStyled(header2Conta, 12, "Depósitos", titleStyle);
            ExcelHelper.setCellStringStyled(header2Conta, 13, "Retiros", titleStyle);

            // Same layout as the first section, with the conta entry at each flow index in place
            // of the bank entry, continuing down the sheet from currentRow.
            for (int i = 0; i < data.getFlujo().size(); i++) {
                Row row = ExcelHelper.getOrCreateRow(mainSheet, currentRow++);
                SaldoDtoSupport cofac = data.getFlujo().get(i);
                SaldoDtoSupport conta = data.getConta().get(i);

                ExcelHelper.setCellStringStyled(row, 1, cofac.getNombre(), regularStyle);
                // Columna Saldo Anterior (Cofac - Conta)
                ExcelHelper.setCellDecimalStyled(row, 2, cofac.getSaldoInicial(), conta == null ? regularDecimalStyle : cellStyleBiFunction.apply(cofac.getSaldoInicial(), conta.getSaldoInicial()));
                ExcelHelper.setCellDecimalStyled(row, 3, cofac.getEntradas(), conta == null ? regularDecimalStyle : cellStyleBiFunction.apply(cofac.getEntradas(), conta.getEntradas()));
                ExcelHelper.setCellDecimalStyled(row, 4, cofac.getSalidas(), conta == null ? regularDecimalStyle : cellStyleBiFunction.apply(cofac.getSalidas(), conta.getSalidas()));
                ExcelHelper.setCellDecimalStyled(row, 5, cofac.getSaldoActual(), conta == null ? regularDecimalStyle : cellStyleBiFunction.apply(cofac.getSaldoActual(), conta.getSaldoActual()));

                // A null conta entry leaves that month with only the CoFac columns, as in the
                // first section.
                if (conta != null) {
                    ExcelHelper.setCellDecimalStyled(row, 7, conta.getSaldoInicial(), regularDecimalStyle);
                    ExcelHelper.setCellDecimalStyled(row, 8, conta.getEntradas(), regularDecimalStyle);
                    ExcelHelper.setCellDecimalStyled(row, 9, conta.getSalidas(), regularDecimalStyle);
                    ExcelHelper.setCellDecimalStyled(row, 10, conta.getSaldoActual(), regularDecimalStyle);
                    ExcelHelper.setCellFormulaStyled(row, 12, String.format("%s-%s",
                                    ExcelHelper.toCellAddress(row.getRowNum(), 3),
                                    ExcelHelper.toCellAddress(row.getRowNum(), 8)),
                            regularDecimalStyle
                    );
                    ExcelHelper.setCellFormulaStyled(row, 13, String.format("%s-%s",
                                    ExcelHelper.toCellAddress(row.getRowNum(), 4),
                                    ExcelHelper.toCellAddress(row.getRowNum(), 9)),
                            regularDecimalStyle
                    );
                }
            }
            // Same blank-row-then-totals step. With twelve months and the first totals at row T,
            // headers fill T+3 to T+5, months fill T+6 to T+17 and totals land on T+19. The window
            // T+19 - 13 to T+19 - 2 then covers T+6 to T+17.
            currentRow++;
            Row totalRowConta = ExcelHelper.getOrCreateRow(mainSheet, currentRow);

            ExcelHelper.setCellFormulaStyled(totalRowConta, 3, "sum(" + ExcelHelper.toRangeAddress(currentRow - 13, 3, currentRow - 2, 3) + ")", totalDecimalStyle);
            ExcelHelper.setCellFormulaStyled(totalRowConta, 4, "sum(" + ExcelHelper.toRangeAddress(currentRow - 13, 4, currentRow - 2, 4) + ")", totalDecimalStyle);

            ExcelHelper.setCellFormulaStyled(totalRowConta, 8, "sum(" + ExcelHelper.toRangeAddress(currentRow - 13, 8, currentRow - 2, 8) + ")", totalDecimalStyle);
            ExcelHelper.setCellFormulaStyled(totalRowConta, 9, "sum(" + ExcelHelper.toRangeAddress(currentRow - 13, 9, currentRow - 2, 9) + ")", totalDecimalStyle);
        }

        // The workbook is written only after every row is built, and openFile is then called on
        // that same temporary file.
        ExcelHelper.writeWorkbookToFile(workbook, targetFile);
        GuiUtils.openFile(targetFile);
    }
}
