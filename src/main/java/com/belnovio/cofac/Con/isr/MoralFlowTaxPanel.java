/*
 * Builds a Swing form that shows a cash-flow income tax calculation for a persona moral, month by
 * month, for a chosen year, and lets the user run it, save it, open a report for it and export it
 * to a spreadsheet. buildMonthlyTable makes one IsrMonthAction row object per month from the
 * stored yearly records. It lays that row's fields out in a grid of paired columns, one for the
 * month and one for the running total. calculateMonth fills a row from a direct calculation and
 * the manually typed fields, adds the previous month's accumulated values through carryForward,
 * and saves the row as JSON. The monthRows map is the state every step shares, and months are
 * calculated in calendar order because each accumulation builds on the month before.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.facade.reports.MonthlyTaxReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;

import static com.belnovio.cofac.util2.CatalogConstants.thirty;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgAmountOfPercent;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgDivide;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.bgRound;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.ltZero;
import static com.belnovio.common.util.NumericUtils.newBg;

/**
 * Extends AbstractFormPanel, whose hooks createFormContent and reloadData build and refresh the
 * form. The session, catalog DAO, record service and windows all come through inherited getters.
 * The package-private methods calculateMonth, showDetails, saveTaxPaid and exportExcel each act on
 * the current contents of monthRows and the year selected in yearCombo. The action objects built
 * in buildMonthlyTable receive this panel and a month row.
 */
public class MoralFlowTaxPanel extends AbstractFormPanel
{
    /**
     * Holds Integer years from 2017 up to the current year, newest first, and is declared raw.
     * Every calculation, export and report casts the selected item to Number to get the year.
     * Selecting another year rebuilds the grid through the item listener added in
     * createFormContent.
     */
    JComboBox yearCombo;
    /**
     * Its only child is either the monthly grid or the not-enabled message. Every rebuild calls
     * removeAll and resets a BorderLayout first, so the CENTER position never holds a stale
     * component.
     */
    JPanel contentPanel;
    /**
     * Wraps the two header rows of buttons and month labels. Both scrollbars are turned off, so it
     * moves only when syncTopScroll copies the value grid's horizontal offset into it.
     */
    JScrollPane isrScroll;
    /**
     * Wraps the fixed column of row labels and operator signs. Both scrollbars are turned off, and
     * syncLeftScroll moves it vertically in step with the value grid.
     */
    JScrollPane labelScroll;
    /**
     * The only one of the three scroll panes that shows scrollbars. Its two adjustment listeners
     * drive the header and label panes.
     */
    JScrollPane valueScroll;
    /**
     * One row object per month, refilled by buildMonthlyTable, where put replaces any earlier
     * entry for the same month. HashMap order is never used: every loop walks Month.values() and
     * looks rows up by key. calculateMonth, saveTaxPaid and carryForward read the previous month's
     * row from here to chain running totals.
     */
    Map < Month, IsrMonthAction > monthRows = new HashMap<>();
    
    @Override public String getTitle() {
        return "Impuestos » Persona Moral con Flujo de Efectivo";
    }
    
    @Override public String getDescription() {
        return "Cálculo directo de ingresos/egresos para persona moral utilizando flujo de efectivo";
    }
    
    @Override protected JComponent createFormContent() {
        yearCombo = GuiUtils.createAutocompletionComboBox();
        YearMonth month = YearMonth.now();
        // range excludes its upper bound, so the +1 includes the current year. In 2024 it yields
        // the eight years 2017 to 2024, and reverseOrder puts 2024 at index 0.
        IntStream.range(2017, month.getYear() + 1).boxed().sorted(Comparator.reverseOrder())
                .forEach(integer -> yearCombo.addItem(integer));
        // Index 0 is the current year and index 1 the year before, so in January the previous year
        // is preselected. This happens before the item listener is attached, so no rebuild fires
        // here, and the first grid is built by reloadData.
        yearCombo.setSelectedIndex(month.getMonth() == Month.JANUARY ? 1 : 0);
        // Three columns hold the year combo, the export button and a growing column for the note.
        // The second row grows to take contentPanel, which spans the full width.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[]15[]15[fill,grow]", "[]10[fill,grow]"));
        panel.add(yearCombo);
        // The export button's action receives this panel. The wrapper from GuiUtils.reporteForm is
        // what is placed in the form.
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportCalcAction(this))));
        panel.add(GuiUtils.createBoldLabel(
                "NOTA*: para guardar el impuesto efectivamente pagado, capture la cantidad y presione ENTER"),
                "wrap");
        contentPanel = new JPanel(new BorderLayout());
        panel.add(contentPanel, "span, grow");
        // A JComboBox selection change fires DESELECTED for the old item as well as SELECTED for
        // the new one, so the check keeps the grid from being rebuilt twice. monthRows is not
        // cleared here, but buildMonthlyTable overwrites every month's entry with put.
        yearCombo.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                try {
                    // The old content is removed before the new content is built. If building
                    // throws, the dialog below is shown and contentPanel stays empty until another
                    // year is chosen or the panel reloads.
                    contentPanel.removeAll();
                    contentPanel.setLayout(new BorderLayout());
                    contentPanel.add(buildContentOrMessage(), BorderLayout.CENTER);
                    // updateUI reinstalls the panel's UI delegate, which also revalidates and
                    // repaints it so the swapped child is laid out and shown.
                    contentPanel.updateUI();
                }
                catch (Exception e) {
                    // The stack trace is printed and the user gets CatalogConstants.errorMessage
                    // text in an error dialog. The exception is not rethrown, so the combo stays
                    // on the new year.
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(e), "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        return panel;
    }
    
    @Override protected void reloadData() {
        // The combo is usable only while the session context reports it is available. Without a
        // session it is disabled and the grid is not built.
        yearCombo.setEnabled(getSessionContext().isAvailable());
        // Old month rows are dropped before rebuilding. When no session is available the map stays
        // empty, and later calls that look up months get null rows.
        monthRows.clear();
        contentPanel.removeAll();
        contentPanel.setLayout(new BorderLayout());
        if (getSessionContext().isAvailable()) {
            // Only an available session gets content. Otherwise contentPanel is left empty and
            // updateUI just repaints the blank area.
            contentPanel.add(buildContentOrMessage(), BorderLayout.CENTER);
        }
        contentPanel.updateUI();
    }
    
    private JPanel buildContentOrMessage() {
        // Two catalog keys must both exist for the grid to be built. If either lookup fails, the
        // message panel is returned instead and monthRows is left untouched.
        boolean hasIva = getCatalogoDao().existePorClave("__334__");
        boolean hasIeps = getCatalogoDao().existePorClave("__344__");
        if (hasIva && hasIeps) {
            return buildMonthlyTable();
        }
        // Fallback shown when the catalog does not enable the calculation. It holds only a large
        // bold label offset 50 pixels from the left and top.
        JPanel messagePanel = new JPanel(new MigLayout());
        messagePanel.add(GuiUtils.createBoldSizedLabel(
                "El cálculo provisional para personas morales en base a flujo no está habilitado", 20),
                "gapleft 50, gaptop 50");
        return messagePanel;
    }
    
    private JPanel buildMonthlyTable() {
        // The selected item is cast to Number, so the combo must have a selection. A null
        // selection throws NullPointerException here, before anything is built.
        int anio = ((Number)yearCombo.getSelectedItem()).intValue();
        // Only the first element of the status list for the year is used, so the list must hold at
        // least one element or get(0) throws IndexOutOfBoundsException. The resulting map, built
        // with the "Cerrado" status text, is passed unchanged to every month row.
        Map auto = CfdiReportUtils.monthStatusByMonth(getRecordService().listStatusEjercicio(anio, 1).get(0),
                "Cerrado");
        // These three flags decide which optional tax rows appear. The IVA row appears when its
        // key exists, while the IEPS and ISH rows appear when their keys are absent. exportExcel
        // reads the same three keys, so the sheet carries the same rows as the screen.
        boolean hasIva = getCatalogoDao().existePorClave("__351__");
        // The date read from the catalog is handed to each month row unchanged. In calculateMonth,
        // only a non-null fechaDeMes on the row allows an income projection.
        LocalDate cutoffDate = getCatalogoDao().fechaHoraLocalPorClave("__343__");
        boolean hasIeps = getCatalogoDao().existePorClave("__323__");
        boolean hasIsh = getCatalogoDao().existePorClave("__324__");
        // The licence is fetched once per build and shared by all twelve calculate buttons.
        LicenciaDto licencia = getLicenseService().getLicencia();
        // Stored calculations for this year are filtered by type and by the persona moral group,
        // then keyed by their periodicidad text. Collectors.toMap throws IllegalStateException if
        // two records share the same period, so at most one record per month is expected.
        Map < String, CalculoImpuestosDto > calculosPorPeriodicidad = getCatalogoDao().calcularImpuestos(CollectionUtils.toList(
                        FilterFactory.eq("e.tipo", "P"),
                        FilterFactory.eq("e.aplicapara", "Personas Morales"),
                        FilterFactory.eq("e.anio", (Object)anio)
                ))
                .stream()
                .collect(Collectors.toMap(c -> (c).getPeriodicidad(), Function.identity()));
        // The header grid has twelve pairs of fixed 85-pixel columns, 2 pixels apart inside a pair
        // and 15 between pairs, followed by a 30-pixel column. panel2 uses the same twelve pairs,
        // so header cells sit directly over value cells.
        JPanel panel = new JPanel(new MigLayout("insets 0 5 0 0", "[85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!][30!]"));
        // The label grid has a 140-pixel label column and a 20-pixel operator column. wrap 2
        // starts a new row after every label and operator pair.
        JPanel panel1 = new JPanel(new MigLayout("insets 5, wrap 2", "[140!]0[20!]"));
        // The value grid is laid out independently of the label grid. Its rows line up with panel1
        // only because both get the same row sequence and matching wrap gaps.
        JPanel panel2 = new JPanel(new MigLayout("insets 5", "[85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!]"));
        // First header row: each month gets a calculate button and a print button. DECEMBER adds
        // the wrap that ends the row after the twelfth pair.
        for (Month month : Month.values()) {
            // Stored records are matched by the month's catalog name. A month with no record gets
            // id 0 and an empty JSON object, which the rest of the panel treats as not yet
            // calculated.
            CalculoImpuestosDto calculo = calculosPorPeriodicidad.get(CatalogConstants.monthNameByMonth(month));
            int id = (calculo != null) ? calculo.getId() : 0;
            JSONObject valores = VentaJsonUtils.parseJsonOrEmpty((calculo != null) ? calculo.getValores() : null);
            // The IVA flag is passed as read, while the IEPS and ISH flags are passed negated.
            // These are the same flags that decide the optional rows built further down.
            IsrMonthAction monthAction = new IsrMonthAction(this,
                    month, auto, id, cutoffDate, valores, hasIva, !hasIeps, !hasIsh);
            // Centred alignment keeps each button in the middle of its 85-pixel column.
            panel.add(GuiUtils.createButton(new CalculateMonthAction(this, monthAction, licencia)), "al c");
            panel.add(GuiUtils.createButton(new PrintConfigAction(this, monthAction)),
                    "al c" + ((month == Month.DECEMBER) ? ", wrap" : ""));
            // The row is stored here so the later loops can place its fields. calculateMonth also
            // finds the previous month's row here.
            monthRows.put(month, monthAction);
        }
        // Second header row: each month label sits over the month column and its accumulated label
        // over the next one.
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel.add(monthAction.monthLabel, "align c");
            panel.add(monthAction.accumulatedLabel, "align c" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        // Every block below adds one label and operator to panel1 and one field pair per month to
        // panel2. Rows must be added to both panels in the same order and number, or the labels
        // drift away from their values.
        panel1.add(GuiUtils.createSimpleLabel("Ingresos Clientes"));
        panel1.add(createOperatorLabel("+"), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            // Fields wrapped in setReadOnly are filled only by calculateMonth or carryForward. The
            // fields added without it are the inputs the user types into.
            panel2.add(GuiUtils.setReadOnly(monthAction.isrIngresosClientes), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrIngresosClientesAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Ingresos Público"));
        panel1.add(createOperatorLabel("+"), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.isrIngresosPublico), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrIngresosPublicoAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Otros Ingresos"));
        panel1.add(createOperatorLabel("+"), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            // Otros Ingresos is one of the ten manual inputs calculateMonth reads and forces to
            // zero when empty. Only its accumulated column is read-only.
            panel2.add(monthAction.isrOtrosIngresos, "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrOtrosIngresosAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Ingresos Exentos"));
        panel1.add(createOperatorLabel("-"), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            // Ingresos Exentos is typed by the user and subtracted from income in calculateMonth.
            // Its running total is computed.
            panel2.add(monthAction.isrIngresosExentos, "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrIngresosExentosAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createBoldLabel("Total Ingresos"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            // The total-income fields hold clients plus public plus other income minus exempt
            // income, as computed in calculateMonth.
            panel2.add(GuiUtils.setReadOnly(monthAction.isrTotalIngresos), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrTotalIngresosAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Egresos"));
        panel1.add(createOperatorLabel("+"), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.isrEgresos), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrEgresosAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        // Each optional row is added to both panels inside the same condition. A hidden row
        // therefore leaves no gap in either panel and keeps the two grids aligned.
        if (hasIva) {
            panel1.add(GuiUtils.createSimpleLabel("IVA Pagado"));
            panel1.add(createOperatorLabel("+"), "w 15!");
            for (Month month : Month.values()) {
                IsrMonthAction monthAction = monthRows.get(month);
                panel2.add(GuiUtils.setReadOnly(monthAction.isrEgresosIvaPagado), "growx");
                panel2.add(GuiUtils.setReadOnly(monthAction.isrEgresosIvaPagadoAcum),
                        "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
            }
        }
        // Shown only when the IEPS catalog key is absent, the negation of the flag read above.
        if (!hasIeps) {
            panel1.add(GuiUtils.createSimpleLabel("IEPS Pagado"));
            panel1.add(createOperatorLabel("+"), "w 15!");
            for (Month month : Month.values()) {
                IsrMonthAction monthAction = monthRows.get(month);
                panel2.add(GuiUtils.setReadOnly(monthAction.isrEgresosIepsPagado), "growx");
                panel2.add(GuiUtils.setReadOnly(monthAction.isrEgresosIepsPagadoAcum),
                        "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
            }
        }
        // Shown only when the ISH catalog key is absent, following the same pattern as the IEPS
        // row.
        if (!hasIsh) {
            panel1.add(GuiUtils.createSimpleLabel("ISH Pagado"));
            panel1.add(createOperatorLabel("+"), "w 15!");
            for (Month month : Month.values()) {
                IsrMonthAction monthAction = monthRows.get(month);
                panel2.add(GuiUtils.setReadOnly(monthAction.isrEgresosIshPagado), "growx");
                panel2.add(GuiUtils.setReadOnly(monthAction.isrEgresosIshPagadoAcum),
                        "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
            }
        }
        panel1.add(GuiUtils.createSimpleLabel("Otros Impuestos Pagado"));
        panel1.add(createOperatorLabel("+"), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.isrEgresosOtrosImpuestosPagado), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrEgresosOtrosImpuestosPagadoAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Gastos de Nómina"));
        panel1.add(createOperatorLabel("+"), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.isrGastosNomina), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrGastosNominaAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createBoldLabel("Total Gastos y Compras"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            // Total spending adds expenses, payroll and other taxes, plus any of the IVA, IEPS and
            // ISH amounts the row's flags enable.
            panel2.add(GuiUtils.setReadOnly(monthAction.isrTotalEgresos), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrTotalEgresosAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Ded Inversiones (CoFac)"));
        panel1.add(createOperatorLabel("+"), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.isrInversiones), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrInversionesAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Ded Inversiones (Manual)"));
        panel1.add(createOperatorLabel("+"), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            // Manual investment deduction, typed by the user, is subtracted alongside the computed
            // investments when profit is derived.
            panel2.add(monthAction.isrInversionesManual, "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrInversionesManualAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Estímulos Deducibles"));
        panel1.add(createOperatorLabel("+"), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            // Deductible incentives are a manual input, also subtracted before the profit figure.
            panel2.add(monthAction.isrEstimulosPorDisminuir, "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrEstimulosPorDisminuirAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createBoldLabel("Utilidad Fiscal"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.isrUtilidad), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrUtilidadAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Pago de PTU"));
        panel1.add(createOperatorLabel("-"), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.isrPtu), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrPtuAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Pérdidas Fiscales"));
        panel1.add(createOperatorLabel("-"), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            // Tax losses are typed by the user and subtracted from profit to give net profit.
            panel2.add(monthAction.isrPerdidasFiscales, "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrPerdidasFiscalesAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Otras Deducciones"));
        panel1.add(createOperatorLabel("-"), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            // Other deductions are manual and are subtracted in the same step as tax losses.
            panel2.add(monthAction.isrOtrasDeducciones, "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrOtrasDeduccionesAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createBoldLabel("Utilidad Fiscal Neta"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.isrUtilidadNeta), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrUtilidadNetaAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createBoldLabel("Base Gravable"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            // skip 1 leaves the first column of each month's pair empty, so the value lands under
            // the accumulated header. exportExcel mirrors this by advancing nColumn once before
            // writing.
            panel2.add(GuiUtils.setReadOnly(monthRows.get(month).isrBaseGravable), "skip 1, growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        // The label embeds the rate constant formatted without decimals, so the text follows
        // whatever value thirty holds.
        panel1.add(GuiUtils.createSimpleLabel("Tasa de Impuesto " + 
                FormatUtils.MillionNoDecimalsFormat.format(CatalogConstants.thirty) + "%"));
        panel1.add(createOperatorLabel("x"), "w 15!");
        for (Month month : Month.values()) {
            panel2.add(GuiUtils.setReadOnly(monthRows.get(month).isrTasaImpuesto), "skip 1, growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createBoldLabel("ISR Determinado"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            panel2.add(GuiUtils.setReadOnly(monthRows.get(month).isrDeterminado), "skip 1, growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Pago Prov Anteriores"));
        panel1.add(createOperatorLabel("-"), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            // Provisional payments already made are typed per month. calculateMonth subtracts
            // their accumulated total, which includes this month's entry, from the determined tax.
            panel2.add(monthAction.isrPagoProvisional, "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrPagoProvisionalAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Compensaciones de ISR"));
        panel1.add(createOperatorLabel("-"), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            // Compensations are a manual input handled like provisional payments: their
            // accumulated value is subtracted from the determined tax.
            panel2.add(monthAction.isrCompensaciones, "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrCompensacionesAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Otros Acreditamientos"));
        panel1.add(createOperatorLabel("-"), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            // Other credits are typed per month and subtracted from the determined tax through
            // their accumulated total.
            panel2.add(monthAction.isrOtrosAcreditamientos, "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrOtrosAcreditamientosAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Sub. al Empleo"));
        panel1.add(createOperatorLabel("-"), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            // The employment subsidy applied is a manual input. Its accumulated value is the last
            // amount subtracted before the result is floored at zero.
            panel2.add(monthAction.isrSubsidioEmpleo, "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrSubsidioEmpleoAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createBoldLabel("ISR por Pagar"));
        // wrap 15 leaves a 15-pixel gap after this row. The value grid uses the same gap after
        // December, so the informational rows below stay level with their labels.
        panel1.add(createOperatorLabel("="), "w 15!, wrap 15");
        for (Month month : Month.values()) {
            panel2.add(GuiUtils.setReadOnly(monthRows.get(month).isrPorPagar), "skip 1, growx" + ((month == Month.DECEMBER) ? ", wrap 15" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Proy de Ingresos al Año"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            // Only one value per month is shown, in the accumulated column. It is filled only when
            // the row has a fechaDeMes.
            panel2.add(GuiUtils.setReadOnly(monthRows.get(month).proyeccionIngresos), "skip 1, growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("ISR Que Retuve"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            // The payroll-related rows that follow take their values straight from the direct
            // calculation, unrounded, and their accumulations come from carryForward.
            panel2.add(GuiUtils.setReadOnly(monthAction.isrQueRetuve), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrQueRetuveAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Ret de ISR por Sueldos"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.isrSueldos), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrSueldosAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Reintegro de ISR"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.isrReintegrado), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrReintegradoAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Compensación de ISR"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.isrCompensado), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrCompensadoAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createBoldLabel("ISR por Sueldos Neto"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            // The net wage withholding is withheld tax minus refunded and compensated tax, worked
            // out in calculateMonth.
            panel2.add(GuiUtils.setReadOnly(monthAction.isrSueldosNeto), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.isrSueldosNetoAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Subsidio al Empleo"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.subsidioEmpleo), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.subsidioEmpleoAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Retención de IMSS"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.imss), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.imssAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Retención de Infonavit"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.infonavit), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.infonavitAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Retención de Fonacot"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.fonacot), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.fonacotAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Per. Exentas"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.perExentasTrabajador), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.perExentasTrabajadorAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Per. Exentas Ded. al 47%"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.perExentasTrabajadorDedAl47), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.perExentasTrabajadorDedAl47Acum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("Per. Exentas Ded. al 53%"));
        panel1.add(createOperatorLabel("="), "w 15!");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            panel2.add(GuiUtils.setReadOnly(monthAction.perExentasTrabajadorDedAl53), "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.perExentasTrabajadorDedAl53Acum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap" : ""));
        }
        panel1.add(GuiUtils.createSimpleLabel("ISR Efectivamente Pagado"));
        // wrap 47 closes the label grid with a bottom gap after the last row.
        panel1.add(createOperatorLabel("="), "w 15!, wrap 47");
        for (Month month : Month.values()) {
            IsrMonthAction monthAction = monthRows.get(month);
            // The tax actually paid is the only editable field after the tax result. The form's
            // note asks the user to type it and press ENTER, and saveTaxPaid stores it together
            // with its running total.
            panel2.add(monthAction.impuestoPagado, "growx");
            panel2.add(GuiUtils.setReadOnly(monthAction.impuestoPagadoAcum),
                    "growx" + ((month == Month.DECEMBER) ? ", wrap 10" : ""));
        }
        // Empty borders remove the default insets so the header and value grids keep the same
        // horizontal offsets.
        panel.setBorder(BorderFactory.createEmptyBorder());
        panel2.setBorder(BorderFactory.createEmptyBorder());
        // The header has no scrollbars of its own. Its horizontal position is set only by
        // syncTopScroll.
        this.isrScroll = GuiUtils.createNoBorderScroll(panel);
        this.isrScroll.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.isrScroll.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        // The label column likewise has no scrollbars. Its vertical position is set only by
        // syncLeftScroll.
        labelScroll = GuiUtils.createNoBorderScroll(panel1);
        labelScroll.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        labelScroll.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        valueScroll = GuiUtils.createNoBorderScroll(panel2);
        // Each arrow click or wheel step moves the value grid 16 pixels instead of the default
        // small increment.
        valueScroll.getVerticalScrollBar().setUnitIncrement(16);
        // The 160-pixel first column holds the ISR title above and the row labels below. The
        // growing second column holds the header and the scrollable values.
        JPanel panel3 = new JPanel(new MigLayout("insets 0", "[160!][fill,grow]"));
        panel3.add(GuiUtils.createBoldSizedLabel("ISR", 24));
        // The header pane is fixed at 45 pixels, enough for its button row and label row. Only the
        // value pane below scrolls freely.
        panel3.add(this.isrScroll, "h 45!, wrap");
        panel3.add(labelScroll, "top");
        panel3.add(valueScroll, "top, grow");
        // Both listeners receive this panel. The header and label panes have no scrollbars, so
        // syncTopScroll and syncLeftScroll are the only code here that moves them.
        valueScroll.getHorizontalScrollBar().addAdjustmentListener(new ColumnScrollListener(this));
        valueScroll.getVerticalScrollBar().addAdjustmentListener(new ImpuestosScrollListener(this));
        return panel3;
    }
    
    private JComponent createOperatorLabel(String operator) {
        // A one-column text field shows the +, -, = or x sign beside each label. It is made
        // unfocusable and read-only so tabbing skips it and it cannot be edited.
        JTextField operatorField = GuiUtils.createTextField();
        operatorField.setText(operator);
        operatorField.setColumns(1);
        GuiUtils.setNotFocusable(operatorField);
        return GuiUtils.setReadOnly(operatorField);
    }
    
    /**
     * Copies the value viewport's horizontal offset into the header viewport with y fixed at 0.
     * For example, after the values are scrolled right by 370 pixels the header view also starts
     * at x 370, keeping each month heading over its column.
     */
    final void syncTopScroll() {
        Point viewPosition = valueScroll.getViewport().getViewPosition();
        Point point = new Point(viewPosition.x, 0);
        isrScroll.getViewport().setViewPosition(point);
    }
    
    /**
     * Copies the value viewport's vertical offset into the label viewport with x fixed at 0.
     * Scrolling the values down by 200 pixels shows labels from y 200, so each label stays beside
     * its row.
     */
    final void syncLeftScroll() {
        Point viewPosition = valueScroll.getViewport().getViewPosition();
        Point point = new Point(0, viewPosition.y);
        labelScroll.getViewport().setViewPosition(point);
    }
    
    /**
     * Writes the values currently in the grid's fields to a temporary .xlsx file and opens it,
     * without recalculating anything. Manual entries that were typed but never calculated or saved
     * are exported as typed.
     */
    void exportExcel(final ActionEvent event) {
        File file;
        try {
            // The temporary file gets a generated name with the given prefix and suffix, and
            // deleteOnExit removes it when the JVM exits. If it cannot be created, the IOException
            // is printed and rethrown as a RuntimeException.
            file = File.createTempFile("cofac_pmfe", ".xlsx");
            file.deleteOnExit();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // The same three catalog keys buildMonthlyTable reads are read again, so the sheet
        // includes the same optional rows as the screen as long as the catalog has not changed in
        // between.
        boolean tieneIva = getCatalogoDao().existePorClave("__351__");
        boolean tieneIEPS = getCatalogoDao().existePorClave("__323__");
        boolean tieneISH = getCatalogoDao().existePorClave("__324__");
        int anio = ((Number)this.yearCombo.getSelectedItem()).intValue();
        // The company record for the session's company is passed to the report header written
        // below.
        EmpresaDto empresa = this.getCompanyService().findEmpresa(this.getSessionContext().getEmpresaId());

        try {
            Workbook workbook = ExcelHelper.createWorkbookForFile(file);
            // Blue, red, green and dark-yellow fonts built here feed the total-row styles and the
            // three header colours.
            Font fontRowAzulBold = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
            fontRowAzulBold.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
            Font fontRowAzul = ExcelHelper.createFont(workbook, "Arial", 10, false, false);
            fontRowAzul.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
            Font fontRowRojoBold = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
            fontRowRojoBold.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
            Font fontRowGreenBold = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
            fontRowGreenBold.setColor(HSSFColor.HSSFColorPredefined.GREEN.getIndex());
            Font fontRowDarkYellowBold = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
            fontRowDarkYellowBold.setColor(HSSFColor.HSSFColorPredefined.DARK_YELLOW.getIndex());
            CellStyle cellStyleRowBold = workbook.createCellStyle();
            cellStyleRowBold.setFont(ExcelHelper.createFont(workbook, "Arial", 10, true, false));
            cellStyleRowBold.setAlignment(HorizontalAlignment.CENTER);
            CellStyle cellStyleRowRojoBold = workbook.createCellStyle();
            cellStyleRowRojoBold.setFont(fontRowRojoBold);
            cellStyleRowRojoBold.setAlignment(HorizontalAlignment.CENTER);
            CellStyle cellStyleRowGreenBol = workbook.createCellStyle();
            cellStyleRowGreenBol.setFont(fontRowGreenBold);
            cellStyleRowGreenBol.setAlignment(HorizontalAlignment.CENTER);
            CellStyle cellStyleRowDarkYellowBold = workbook.createCellStyle();
            cellStyleRowDarkYellowBold.setFont(fontRowDarkYellowBold);
            cellStyleRowDarkYellowBold.setAlignment(HorizontalAlignment.CENTER);
            CellStyle cellStyleBold = workbook.createCellStyle();
            cellStyleBold.setFont(ExcelHelper.createFont(workbook, "Arial", 10, true, false));
            CellStyle cellStyle = workbook.createCellStyle();
            cellStyle.setFont(ExcelHelper.createFont(workbook, "Arial", 10, false, false));
            CellStyle cellStyleRowOperation = workbook.createCellStyle();
            cellStyleRowOperation.setFont(ExcelHelper.createFont(workbook, "Arial", 10, false, false));
            cellStyleRowOperation.setAlignment(HorizontalAlignment.CENTER);
            // Numeric cells use built-in data format index 6, set through a short. The plain, bold
            // and blue number styles all share it.
            CellStyle cellStyleNumber = workbook.createCellStyle();
            cellStyleNumber.setDataFormat((short)6);
            cellStyleNumber.setFont(ExcelHelper.createFont(workbook, "Arial", 10, false, false));
            CellStyle cellStyleBoldNumber = workbook.createCellStyle();
            cellStyleBoldNumber.setDataFormat((short)6);
            cellStyleBoldNumber.setFont(ExcelHelper.createFont(workbook, "Arial", 10, true, false));
            // Total rows use this style, which combines format 6 with the regular blue font.
            CellStyle leftBorderCellStyle = workbook.createCellStyle();
            leftBorderCellStyle.setDataFormat((short)6);
            leftBorderCellStyle.setFont(fontRowAzul);
            CellStyle leftBorderBoldCellStyle = workbook.createCellStyle();
            leftBorderBoldCellStyle.setDataFormat((short)6);
            leftBorderBoldCellStyle.setFont(fontRowAzulBold);
            Sheet sheet = ExcelHelper.createSheet(workbook, "ISR");
            // POI column widths are in 1/256 of a character. Column 0, the labels, is 22
            // characters wide, and column 1, the operator sign, is 512 units, or two characters.
            sheet.setColumnWidth(0, 256 * 22);
            sheet.setColumnWidth(1, 512);

            // Columns 2 to 25 hold twelve month and accumulated pairs, 24 columns in all, each 11
            // characters wide.
            for(int nColumn=2;nColumn < 26;++nColumn) {
                sheet.setColumnWidth(nColumn, 256 * 11);
            }

            ExcelHelper.writeReportHeader(workbook, sheet, empresa, "Persona Moral Flujo Efectivo",
                    "Cálculo de Impuestos para el año " + anio);
            // Data begins at zero-based row index 6, after the report header. nColumn starts at 2
            // because columns 0 and 1 hold the label and operator.
            int nRow = 6;
            int nColumn = 2;
            Row row = ExcelHelper.getOrCreateRow(sheet, nRow++);

            // Header color: red = not calculated, green/yellow = calculated, depending on the month's flag
            CellStyle headerCellStyle;
            for(Month month : Month.values()) {
                IsrMonthAction monthAction = monthRows.get(month);
                // The green or yellow choice comes from the row's lockedByMonth value for its own
                // month, used directly as a condition. A calculated row therefore needs an entry
                // for that month.
                if (monthAction.id > 0) {
                    if (monthAction.lockedByMonth.get(month)) {
                        headerCellStyle = cellStyleRowGreenBol;
                    } else {
                        headerCellStyle = cellStyleRowDarkYellowBold;
                    }
                } else {
                    headerCellStyle = cellStyleRowRojoBold;
                }
                // Each month writes two header cells, the month name and "Acumulado", in the same
                // colour, so January occupies columns 2 and 3 and December columns 24 and 25.
                ExcelHelper.setCellStringStyled(row, nColumn++, monthAction.getMonthName(), headerCellStyle);
                ExcelHelper.setCellStringStyled(row, nColumn++, "Acumulado", headerCellStyle);
            }
            // Every data row resets nColumn to 0 and takes the next row index from nRow, so rows
            // follow the order in which the blocks below run.
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Ingresos Clientes", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "+", cellStyleRowOperation);

            // acum is reused for both the monthly and the accumulated value of each pair, whatever
            // its name suggests.
            BigDecimal acum;
            for(Month month : Month.values()) {
                // Each field value passes through NumericUtils.safeBg before it is written as a
                // decimal cell.
                acum = NumericUtils.safeBg(monthRows.get(month).isrIngresosClientes.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrIngresosClientesAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Ingresos Público", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "+", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrIngresosPublico.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrIngresosPublicoAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Otros Ingresos", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "+", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrOtrosIngresos.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrOtrosIngresosAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Ingresos Exentos", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "-", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrIngresosExentos.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrIngresosExentosAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Total Ingresos", cellStyleBold);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowBold);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrTotalIngresos.getValue());
                // Total rows use the blue leftBorderCellStyle for both columns of every pair,
                // which sets them apart from the plain input and detail rows.
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, leftBorderCellStyle);
                acum = NumericUtils.safeBg(monthRows.get(month).isrTotalIngresosAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, leftBorderCellStyle);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Egresos", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "+", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrEgresos.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrEgresosAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            // The optional IVA, IEPS and ISH rows use the same conditions as on screen, so the
            // sheet rows below them shift up when one is absent.
            if (tieneIva) {
                nColumn = 0;
                row = ExcelHelper.getOrCreateRow(sheet, nRow++);
                ExcelHelper.setCellStringStyled(row, nColumn++, "IVA Pagado", cellStyle);
                ExcelHelper.setCellStringStyled(row, nColumn++, "+", cellStyleRowOperation);

                for(Month month : Month.values()) {
                    acum = NumericUtils.safeBg(monthRows.get(month).isrEgresosIvaPagado.getValue());
                    ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                    acum = NumericUtils.safeBg(monthRows.get(month).isrEgresosIvaPagadoAcum.getValue());
                    ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                }
            }
            if (!tieneIEPS) {
                nColumn = 0;
                row = ExcelHelper.getOrCreateRow(sheet, nRow++);
                ExcelHelper.setCellStringStyled(row, nColumn++, "IEPS Pagado", cellStyle);
                ExcelHelper.setCellStringStyled(row, nColumn++, "+", cellStyleRowOperation);

                for(Month month : Month.values()) {
                    acum = NumericUtils.safeBg(monthRows.get(month).isrEgresosIepsPagado.getValue());
                    ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                    acum = NumericUtils.safeBg(monthRows.get(month).isrEgresosIepsPagadoAcum.getValue());
                    ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                }
            }
            if (!tieneISH) {
                nColumn = 0;
                row = ExcelHelper.getOrCreateRow(sheet, nRow++);
                ExcelHelper.setCellStringStyled(row, nColumn++, "ISH Pagado", cellStyle);
                ExcelHelper.setCellStringStyled(row, nColumn++, "+", cellStyleRowOperation);

                for(Month month : Month.values()) {
                    acum = NumericUtils.safeBg(monthRows.get(month).isrEgresosIshPagado.getValue());
                    ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                    acum = NumericUtils.safeBg(monthRows.get(month).isrEgresosIshPagadoAcum.getValue());
                    ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                }
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Otros Impuestos Pagado", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "+", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrEgresosOtrosImpuestosPagado.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrEgresosOtrosImpuestosPagadoAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Gastos de Nómina", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "+", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrGastosNomina.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrGastosNominaAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Total Gastos y Compras", cellStyleBold);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowBold);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrTotalEgresos.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, leftBorderCellStyle);
                acum = NumericUtils.safeBg(monthRows.get(month).isrTotalEgresosAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, leftBorderCellStyle);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Ded Inversiones (CoFac)", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "+", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrInversiones.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrInversionesAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Ded Inversiones (Manual)", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "+", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrInversionesManual.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrInversionesManualAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Estímulos Deducibles", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "+", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrEstimulosPorDisminuir.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrEstimulosPorDisminuirAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Utilidad Fiscal", cellStyleBold);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowBold);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrUtilidad.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, leftBorderCellStyle);
                acum = NumericUtils.safeBg(monthRows.get(month).isrUtilidadAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, leftBorderCellStyle);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            // This row carries the isrPtu fields, the same figure shown on screen as Pago de PTU.
            ExcelHelper.setCellStringStyled(row, nColumn++, "PTU", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "-", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrPtu.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrPtuAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Pérdidas Fiscales", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "-", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrPerdidasFiscales.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrPerdidasFiscalesAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Otras Deducciones", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "-", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrOtrasDeducciones.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrOtrasDeduccionesAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Utilidad Fiscal Neta", cellStyleBold);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowBold);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrUtilidadNeta.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, leftBorderCellStyle);
                acum = NumericUtils.safeBg(monthRows.get(month).isrUtilidadNetaAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, leftBorderCellStyle);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Base Gravable", cellStyleBold);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowBold);

            for(Month month : Month.values()) {
                // The pre-increment skips the monthly column so the single value lands in the
                // accumulated column. For example, January's base goes to column 3 and December's
                // to column 25.
                ++nColumn;
                acum = NumericUtils.safeBg(monthRows.get(month).isrBaseGravable.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, leftBorderCellStyle);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Tasa de Impuesto ", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "x", cellStyleRowOperation);

            for(Month month : Month.values()) {
                ++nColumn;
                acum = NumericUtils.safeBg(monthRows.get(month).isrTasaImpuesto.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "ISR Determinado", cellStyleBold);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowBold);

            for(Month month : Month.values()) {
                ++nColumn;
                acum = NumericUtils.safeBg(monthRows.get(month).isrDeterminado.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, leftBorderCellStyle);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Pago Prov Anteriores", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "-", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrPagoProvisional.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrPagoProvisionalAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Compensaciones de ISR", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "-", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrCompensaciones.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrCompensacionesAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Otros Acreditamientos", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "-", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrOtrosAcreditamientos.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrOtrosAcreditamientosAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Sub. al Empleo", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "-", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrSubsidioEmpleo.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrSubsidioEmpleoAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "ISR por Pagar", cellStyleBold);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowBold);

            for(Month month : Month.values()) {
                ++nColumn;
                acum = NumericUtils.safeBg(monthRows.get(month).isrPorPagar.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, leftBorderCellStyle);
            }
            // nRow already points past the tax-due row, so adding 3 leaves three blank rows before
            // the informational rows.
            nRow += 3;
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Proy de Ingresos al Año", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowOperation);

            for(Month month : Month.values()) {
                // Like the other single-value rows, the projection skips the monthly column of
                // each pair.
                ++nColumn;
                acum = NumericUtils.safeBg(monthRows.get(month).proyeccionIngresos.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "ISR Que Retuve", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrQueRetuve.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrQueRetuveAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Ret de ISR por Sueldos", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrSueldos.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrSueldosAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Reintegro de ISR", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrReintegrado.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrReintegradoAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Compensación de ISR", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrCompensado.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).isrCompensadoAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "ISR por Sueldos Neto", cellStyleBold);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowBold);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).isrSueldosNeto.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, leftBorderCellStyle);
                acum = NumericUtils.safeBg(monthRows.get(month).isrSueldosNetoAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, leftBorderCellStyle);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Subsidio al Empleo", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).subsidioEmpleo.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).subsidioEmpleoAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Retención de IMSS", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).imss.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).imssAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Retención de Infonavit", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).infonavit.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).infonavitAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Retención de Fonacot", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).fonacot.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).fonacotAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Percepciones Exentas", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).perExentasTrabajador.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).perExentasTrabajadorAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Percepciones Exentas Ded. al 47%", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).perExentasTrabajadorDedAl47.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).perExentasTrabajadorDedAl47Acum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "Percepciones Exentas Ded. al 53%", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).perExentasTrabajadorDedAl53.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).perExentasTrabajadorDedAl53Acum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            nColumn = 0;
            row = ExcelHelper.getOrCreateRow(sheet, nRow++);
            ExcelHelper.setCellStringStyled(row, nColumn++, "ISR Efectivamente Pagado", cellStyle);
            ExcelHelper.setCellStringStyled(row, nColumn++, "=", cellStyleRowOperation);

            for(Month month : Month.values()) {
                acum = NumericUtils.safeBg(monthRows.get(month).impuestoPagado.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
                acum = NumericUtils.safeBg(monthRows.get(month).impuestoPagadoAcum.getValue());
                ExcelHelper.setCellDecimalStyled(row, nColumn++, acum, cellStyleNumber);
            }
            // The workbook is written to the temporary file through a stream closed in the finally
            // block. A write failure is rethrown, while a failure on close is ignored.
            FileOutputStream stream = null;

            try {
                stream = new FileOutputStream(file);
                workbook.write(stream);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }

            }

            // The file is opened only after the stream is closed, so the viewer gets a complete
            // workbook.
            GuiUtils.openFile(file);
        } catch (Exception e) {
            // Any failure while building or writing the sheet is printed and rethrown as a
            // RuntimeException, so no file is opened.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Recomputes one month from the direct calculation and the typed inputs, updates its running
     * totals from the previous month, and stores the row. Errors are thrown as RuntimeException
     * with a message for the user. Later months are not touched, so they must be recalculated in
     * order to pick up changed totals.
     */
    void calculateMonth(IsrMonthAction monthAction) {
        int anio = ((Number) yearCombo.getSelectedItem()).intValue();

        // A month whose accounting range the DAO reports as closed cannot be recalculated. The
        // exception is thrown before any field is changed.
        if (getCatalogoDao().validarRangoPoliza(anio, monthAction.month.getValue()))
            throw new RuntimeException("El mes '" + monthAction.getMonthName() + "' ha sido cerrado");

        // Every month after January needs a stored calculation for the month before, which the
        // previous row shows as an id other than 0, because carryForward adds that row's
        // accumulated values.
        if (monthAction.month.getValue() > Month.JANUARY.getValue()) {
            IsrMonthAction prevAction = monthRows.get(monthAction.month.minus(1L));

            if (prevAction.id == 0)
                throw new RuntimeException("El cálculo del mes anterior no ha sido realizado");
        }
        // A month that already has a record asks before recalculating. Cancelling or closing the
        // dialog returns with no field changed and nothing saved.
        if (monthAction.id > 0) {
            int opt = JOptionPane.showConfirmDialog(getWindow(),
                    "¿Desea recalcular el mes seleccionado?",
                    "Confirmación",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);

            if (opt != JOptionPane.OK_OPTION) return;
        }

        // Empty manual inputs are set to ZERO in the field itself. The sums and the JSON then hold
        // zeros instead of nulls, and the user sees the zeros.
        Consumer<BigDecimalTextField> bgNotNull = f -> { if (f.getValue() == null) f.setValue(ZERO); };

        bgNotNull.accept(monthAction.isrOtrosIngresos);
        bgNotNull.accept(monthAction.isrIngresosExentos);
        bgNotNull.accept(monthAction.isrInversionesManual);
        bgNotNull.accept(monthAction.isrEstimulosPorDisminuir);
        bgNotNull.accept(monthAction.isrPerdidasFiscales);
        bgNotNull.accept(monthAction.isrOtrasDeducciones);
        bgNotNull.accept(monthAction.isrPagoProvisional);
        bgNotNull.accept(monthAction.isrCompensaciones);
        bgNotNull.accept(monthAction.isrOtrosAcreditamientos);
        bgNotNull.accept(monthAction.isrSubsidioEmpleo);

        // The direct calculation for this year and month supplies all computed income, expense,
        // tax and payroll amounts, with the flag passed as false.
        CalculoDirectoDto calculo = getCatalogoDao().calcularDirectoMesMas(YearMonth.of(anio, monthAction.month), false);

        // Income, expense and tax amounts taken from the calculation are rounded to scale 0. The
        // payroll values set further down are used as returned.
        BigDecimal ingresosClientes = bgRound(calculo.getIngresos(), 0);
        BigDecimal ingresosPublico = bgRound(calculo.getPublico(), 0);
        BigDecimal otrosIngresos = CfdiReportUtils.readFieldAmount(monthAction.isrOtrosIngresos);
        BigDecimal ingresosExentos = CfdiReportUtils.readFieldAmount(monthAction.isrIngresosExentos);
        // Total income is clients plus public plus other income, minus exempt income. For example,
        // 50,000 + 20,000 + 1,000 - 500 = 70,500.
        BigDecimal totalIngresos = CfdiReportUtils.subtractAmounts(CfdiReportUtils.sumAmounts(ingresosClientes, new BigDecimal[] { ingresosPublico, otrosIngresos }), new BigDecimal[] { ingresosExentos });
        BigDecimal egresos = bgRound(calculo.getEgresos(), 0);
        // Paid IVA is the sum of the two IVA amounts in the calculation, rounded after adding. For
        // example, 1,600.40 + 80.30 = 1,680.70, which rounds to 1,681.
        BigDecimal ivaPagado = bgRound(CfdiReportUtils.sumAmounts(calculo.getIva16Pagado(), new BigDecimal[] { calculo.getIva8Pagado() }), 0);
        BigDecimal iepsPagado = bgRound(calculo.getIepsPagado(), 0);
        BigDecimal ishPagado = bgRound(calculo.getIshPagado(), 0);
        BigDecimal otrosImpuestosPagados = bgRound(calculo.getOtrosImpuestosPagado(), 0);
        BigDecimal gastosNomina = bgRound(calculo.getGastosNomina(), 0);
        // Total spending always includes expenses, payroll and other taxes, and adds IVA, IEPS and
        // ISH only when the row's flag is set. For example, 30,000 + 8,000 + 500 + 1,681 = 40,181
        // with only IVA enabled.
        BigDecimal totalEgresos = CfdiReportUtils.sumAmounts(egresos, new BigDecimal[] { gastosNomina, otrosImpuestosPagados });
        if (monthAction.hasIva) totalEgresos = bgAdd(totalEgresos, ivaPagado);
        if (monthAction.hasIeps) totalEgresos = bgAdd(totalEgresos, iepsPagado);
        if (monthAction.hasIsh) totalEgresos = bgAdd(totalEgresos, ishPagado);
        BigDecimal inversiones = bgRound(calculo.getInversiones(), 0);
        BigDecimal inversionesManual = CfdiReportUtils.readFieldAmount(monthAction.isrInversionesManual);
        // Profit before PTU is total income minus total spending, computed investments, manual
        // investments and deductible incentives. For example, 70,500 - 40,181 - 2,000 - 0 - 319 =
        // 28,000.
        BigDecimal utilidadFiscalAntesPtu = CfdiReportUtils.subtractAmounts(totalIngresos, new BigDecimal[] { totalEgresos, inversiones, inversionesManual, CfdiReportUtils.readFieldAmount(monthAction.isrEstimulosPorDisminuir) });
        // Despite its name, this variable holds the calculation's PTU amount, rounded. It is shown
        // in the PTU row and subtracted next.
        BigDecimal utilidadFiscal = bgRound(calculo.getPtu(), 0);
        BigDecimal perdidasFiscales = CfdiReportUtils.readFieldAmount(monthAction.isrPerdidasFiscales);
        BigDecimal otrasDeducciones = CfdiReportUtils.readFieldAmount(monthAction.isrOtrasDeducciones);
        // Net profit is profit before PTU minus PTU, tax losses and other deductions. For example,
        // 28,000 - 3,000 - 5,000 - 0 = 20,000.
        BigDecimal utilidadFiscalNeta = CfdiReportUtils.subtractAmounts(utilidadFiscalAntesPtu, new BigDecimal[] { utilidadFiscal, perdidasFiscales, otrasDeducciones });

        // Monthly values are written into the fields before carryForward runs, because
        // carryForward reads this month's fields to build the accumulations.
        monthAction.isrIngresosClientes.setValue(ingresosClientes);
        monthAction.isrIngresosPublico.setValue(ingresosPublico);
        monthAction.isrTotalIngresos.setValue(totalIngresos);
        monthAction.isrEgresos.setValue(egresos);
        // When a flag is off, the optional field and its running total are left as they were,
        // matching the row that is hidden on screen.
        if (monthAction.hasIva) monthAction.isrEgresosIvaPagado.setValue(ivaPagado);
        if (monthAction.hasIeps) monthAction.isrEgresosIepsPagado.setValue(iepsPagado);
        if (monthAction.hasIsh) monthAction.isrEgresosIshPagado.setValue(ishPagado);
        monthAction.isrEgresosOtrosImpuestosPagado.setValue(otrosImpuestosPagados);
        monthAction.isrGastosNomina.setValue(gastosNomina);
        monthAction.isrTotalEgresos.setValue(totalEgresos);
        monthAction.isrInversiones.setValue(inversiones);
        monthAction.isrUtilidad.setValue(utilidadFiscalAntesPtu);
        monthAction.isrPtu.setValue(utilidadFiscal);
        monthAction.isrUtilidadNeta.setValue(utilidadFiscalNeta);
        monthAction.isrQueRetuve.setValue(calculo.getIsrQueRetuve());
        monthAction.isrSueldos.setValue(calculo.getIsrRetenidoSueldos());
        monthAction.isrReintegrado.setValue(calculo.getIsrReintegrado());
        monthAction.isrCompensado.setValue(calculo.getIsrCompensado());
        // Net wage withholding is withheld tax minus refunded and compensated tax. For example,
        // 12,000 - 500 - 1,000 = 10,500.
        monthAction.isrSueldosNeto.setValue(CfdiReportUtils.subtractAmounts(calculo.getIsrRetenidoSueldos(), new BigDecimal[] { calculo.getIsrReintegrado(), calculo.getIsrCompensado() }));
        monthAction.subsidioEmpleo.setValue(calculo.getSubsidioEmpleo());
        monthAction.imss.setValue(calculo.getImss());
        monthAction.infonavit.setValue(calculo.getInfonavit());
        monthAction.fonacot.setValue(calculo.getFonacot());
        monthAction.perExentasTrabajador.setValue(calculo.getNominaExento());
        monthAction.perExentasTrabajadorDedAl47.setValue(calculo.getNominaExentoAl47());
        monthAction.perExentasTrabajadorDedAl53.setValue(calculo.getNominaExentoAl53());

        // January gets null as the previous row, so its running totals equal its own monthly
        // values.
        carryForward(monthAction.month == Month.JANUARY ? null : monthRows.get(monthAction.month.minus(1L)), monthAction);

        // The taxable base is the accumulated net profit since January, not this month's. A
        // negative total such as -4,000 becomes a base of 0.
        BigDecimal baseGravable = monthAction.isrUtilidadNetaAcum.getValue();

        if (ltZero(baseGravable)) baseGravable = ZERO;

        monthAction.isrBaseGravable.setValue(baseGravable);

        BigDecimal isrDeterminado = ZERO;
        BigDecimal porPagar = ZERO;

        // Tax is only computed on a positive base. isrDeterminado is the base times the thirty
        // percentage. The accumulated provisional payments, compensations, other credits and
        // employment subsidy are then subtracted. With a rate of 30, a base of 100,000 gives
        // 30,000. Subtracting 12,000, no compensations, 1,000 and 500 leaves 16,500 to pay.
        if (gtZero(baseGravable)) {
            isrDeterminado = bgAmountOfPercent(baseGravable, thirty);

            BigDecimal pagoProvAcum = CfdiReportUtils.readFieldAmount(monthAction.isrPagoProvisionalAcum);
            BigDecimal compensacionesAcum = CfdiReportUtils.readFieldAmount(monthAction.isrCompensacionesAcum);
            BigDecimal otrosAcreditAcum =CfdiReportUtils.readFieldAmount(monthAction.isrOtrosAcreditamientosAcum);
            BigDecimal subsidioEmpleoAcum = CfdiReportUtils.readFieldAmount(monthAction.isrSubsidioEmpleoAcum);
            porPagar = bgDel(isrDeterminado, pagoProvAcum, compensacionesAcum, otrosAcreditAcum, subsidioEmpleoAcum);
        }

        // Floors the result at zero, so credits larger than the determined tax never produce a
        // negative amount due.
        if (ltZero(porPagar)) porPagar = ZERO;

        // A non-positive base leaves both the determined tax and the amount due at ZERO, but the
        // rate field is always filled.
        monthAction.isrDeterminado.setValue(isrDeterminado);
        monthAction.isrTasaImpuesto.setValue(thirty);
        monthAction.isrPorPagar.setValue(porPagar);

        BigDecimal proyeccionIngresos = ZERO;

        // Without a fechaDeMes on the row, the projection field keeps whatever value it already
        // held.
        if (monthAction.fechaDeMes != null) {
            LocalDate fechaInicio = LocalDate.of(anio, Month.JANUARY, 1);
            // DAYS.between excludes its end date, hence the +1. For March in a non-leap year,
            // January 1 to March 31 is 89 + 1 = 90 days. An accumulated income of 90,000 is 1,000 a
            // day, which projects to 365,000 for the year, rounded to 2 decimals. The dividend is
            // isrTotalIngresosAcum, the income accumulated since January.
            LocalDate fechaFin = YearMonth.of(anio, monthAction.month).atEndOfMonth();

            // Daily income average since January 1st, annualized to 365 days
            proyeccionIngresos = bgRound(bgMuliply(
                    bgDivide(CfdiReportUtils.readFieldAmount(monthAction.isrTotalIngresosAcum), newBg(ChronoUnit.DAYS.between(fechaInicio, fechaFin) + 1L)),
                    newBg(365)), 2);

            monthAction.proyeccionIngresos.setValue(proyeccionIngresos);
        }

        // The row is serialized after every field, including the accumulations and the projection,
        // has been set, so the stored JSON matches what the grid now shows.
        JSONObject json = monthAction.toJson();

        // A row with id 0 has no stored record, so one is created for this year and month name and
        // its id kept on the row. A row with a positive id updates its existing record with the
        // same JSON.
        if (monthAction.id == 0)
            monthAction.updateStatus(
                    getRecordService().saveEjercicioCodigo("P", "Personas Morales",
                            anio, monthAction.getMonthName(), null, json.toString()));
        else
            getRecordService().setEjercicioNota(monthAction.id, json.toString());

        // The confirmation appears only after the save calls return. A failure in them propagates
        // as an exception instead.
        JOptionPane.showMessageDialog(getWindow(),
                "El cálculo ha terminado",
                "Información",
                JOptionPane.INFORMATION_MESSAGE);

    }
    
    /**
     * Sets each accumulated field to the previous month's accumulated value plus this month's
     * value. With a null previous row, it copies this month's value instead. Only the given month
     * changes, and impuestoPagadoAcum is handled separately in saveTaxPaid.
     */
    private void carryForward(IsrMonthAction prevAction, IsrMonthAction monthAction) {
        // For example, January's accumulated client income of 50,000 plus February's 45,000 gives
        // February an accumulated 95,000.
        monthAction.isrIngresosClientesAcum.setValue(sumFields(prevAction != null ? prevAction.isrIngresosClientesAcum : null, monthAction.isrIngresosClientes));
        monthAction.isrIngresosPublicoAcum.setValue(sumFields(prevAction != null ? prevAction.isrIngresosPublicoAcum : null, monthAction.isrIngresosPublico));
        monthAction.isrOtrosIngresosAcum.setValue(sumFields(prevAction != null ? prevAction.isrOtrosIngresosAcum : null, monthAction.isrOtrosIngresos));
        monthAction.isrIngresosExentosAcum.setValue(sumFields(prevAction != null ? prevAction.isrIngresosExentosAcum : null, monthAction.isrIngresosExentos));
        monthAction.isrTotalIngresosAcum.setValue(sumFields(prevAction != null ? prevAction.isrTotalIngresosAcum : null, monthAction.isrTotalIngresos));
        monthAction.isrEgresosAcum.setValue(sumFields(prevAction != null ? prevAction.isrEgresosAcum : null, monthAction.isrEgresos));
        // The optional accumulations follow the same flags as the monthly values, so a disabled
        // tax keeps its previous running total.
        if (monthAction.hasIva) monthAction.isrEgresosIvaPagadoAcum.setValue(sumFields(prevAction != null ? prevAction.isrEgresosIvaPagadoAcum : null, monthAction.isrEgresosIvaPagado));
        if (monthAction.hasIeps) monthAction.isrEgresosIepsPagadoAcum.setValue(sumFields(prevAction != null ? prevAction.isrEgresosIepsPagadoAcum : null, monthAction.isrEgresosIepsPagado));
        if (monthAction.hasIsh) monthAction.isrEgresosIshPagadoAcum.setValue(sumFields(prevAction != null ? prevAction.isrEgresosIshPagadoAcum : null, monthAction.isrEgresosIshPagado));
        monthAction.isrEgresosOtrosImpuestosPagadoAcum.setValue(sumFields(prevAction != null ? prevAction.isrEgresosOtrosImpuestosPagadoAcum : null, monthAction.isrEgresosOtrosImpuestosPagado));
        monthAction.isrGastosNominaAcum.setValue(sumFields(prevAction != null ? prevAction.isrGastosNominaAcum : null, monthAction.isrGastosNomina));
        monthAction.isrTotalEgresosAcum.setValue(sumFields(prevAction != null ? prevAction.isrTotalEgresosAcum : null, monthAction.isrTotalEgresos));
        monthAction.isrInversionesAcum.setValue(sumFields(prevAction != null ? prevAction.isrInversionesAcum : null, monthAction.isrInversiones));
        monthAction.isrInversionesManualAcum.setValue(sumFields(prevAction != null ? prevAction.isrInversionesManualAcum : null, monthAction.isrInversionesManual));
        monthAction.isrEstimulosPorDisminuirAcum.setValue(sumFields(prevAction != null ? prevAction.isrEstimulosPorDisminuirAcum : null, monthAction.isrEstimulosPorDisminuir));
        monthAction.isrUtilidadAcum.setValue(sumFields(prevAction != null ? prevAction.isrUtilidadAcum : null, monthAction.isrUtilidad));
        monthAction.isrPtuAcum.setValue(sumFields(prevAction != null ? prevAction.isrPtuAcum : null, monthAction.isrPtu));
        monthAction.isrPerdidasFiscalesAcum.setValue(sumFields(prevAction != null ? prevAction.isrPerdidasFiscalesAcum : null, monthAction.isrPerdidasFiscales));
        monthAction.isrOtrasDeduccionesAcum.setValue(sumFields(prevAction != null ? prevAction.isrOtrasDeduccionesAcum : null, monthAction.isrOtrasDeducciones));
        // This accumulation is the taxable base calculateMonth reads right after this method
        // returns.
        monthAction.isrUtilidadNetaAcum.setValue(sumFields(prevAction != null ? prevAction.isrUtilidadNetaAcum : null, monthAction.isrUtilidadNeta));
        // The payment and credit accumulations include this month's typed entries. calculateMonth
        // subtracts these totals from the determined tax.
        monthAction.isrPagoProvisionalAcum.setValue(sumFields(prevAction != null ? prevAction.isrPagoProvisionalAcum : null, monthAction.isrPagoProvisional));
        monthAction.isrCompensacionesAcum.setValue(sumFields(prevAction != null ? prevAction.isrCompensacionesAcum : null, monthAction.isrCompensaciones));
        monthAction.isrOtrosAcreditamientosAcum.setValue(sumFields(prevAction != null ? prevAction.isrOtrosAcreditamientosAcum : null, monthAction.isrOtrosAcreditamientos));
        monthAction.isrSubsidioEmpleoAcum.setValue(sumFields(prevAction != null ? prevAction.isrSubsidioEmpleoAcum : null, monthAction.isrSubsidioEmpleo));
        monthAction.isrQueRetuveAcum.setValue(sumFields(prevAction != null ? prevAction.isrQueRetuveAcum : null, monthAction.isrQueRetuve));
        monthAction.isrSueldosAcum.setValue(sumFields(prevAction != null ? prevAction.isrSueldosAcum : null, monthAction.isrSueldos));
        monthAction.isrReintegradoAcum.setValue(sumFields(prevAction != null ? prevAction.isrReintegradoAcum : null, monthAction.isrReintegrado));
        monthAction.isrCompensadoAcum.setValue(sumFields(prevAction != null ? prevAction.isrCompensadoAcum : null, monthAction.isrCompensado));
        monthAction.isrSueldosNetoAcum.setValue(sumFields(prevAction != null ? prevAction.isrSueldosNetoAcum : null, monthAction.isrSueldosNeto));
        monthAction.subsidioEmpleoAcum.setValue(sumFields(prevAction != null ? prevAction.subsidioEmpleoAcum : null, monthAction.subsidioEmpleo));
        monthAction.imssAcum.setValue(sumFields(prevAction != null ? prevAction.imssAcum : null, monthAction.imss));
        monthAction.infonavitAcum.setValue(sumFields(prevAction != null ? prevAction.infonavitAcum : null, monthAction.infonavit));
        monthAction.fonacotAcum.setValue(sumFields(prevAction != null ? prevAction.fonacotAcum : null, monthAction.fonacot));
        monthAction.perExentasTrabajadorAcum.setValue(sumFields(prevAction != null ? prevAction.perExentasTrabajadorAcum : null, monthAction.perExentasTrabajador));
        monthAction.perExentasTrabajadorDedAl47Acum.setValue(sumFields(prevAction != null ? prevAction.perExentasTrabajadorDedAl47Acum : null, monthAction.perExentasTrabajadorDedAl47));
        monthAction.perExentasTrabajadorDedAl53Acum.setValue(sumFields(prevAction != null ? prevAction.perExentasTrabajadorDedAl53Acum : null, monthAction.perExentasTrabajadorDedAl53));
    }
    
    /**
     * Returns the second field's value as it is when the first field is null, which is the January
     * case, and otherwise adds the two values with bgAdd. For example, 10,000 + 2,500 = 12,500.
     */
    private BigDecimal sumFields(BigDecimalTextField field1, BigDecimalTextField field2) {
        return (field1 == null) ? field2.getValue() : bgAdd(field1.getValue(), field2.getValue());
    }
    
    /**
     * Opens the monthly tax report for a month that has been calculated. A row with id 0 throws
     * before any parameters are built.
     */
    void showDetails(IsrMonthAction monthAction) {
        if (monthAction.id == 0)
            throw new RuntimeException("No se ha realizado el cálculo del periodo");

        int anio = ((Number) yearCombo.getSelectedItem()).intValue();
        Map < String, Object > parametros = new HashMap<>();

        // The report receives the persona moral group, the flujoefectivo type and the month as a
        // YearMonth built from the selected year.
        parametros.put("aplicaPara", "Personas Morales");
        parametros.put("tipo", "flujoefectivo");
        parametros.put("mes", YearMonth.of(anio, monthAction.month));

        // The JasperReportService bean shows the MonthlyTaxReport with these parameters through
        // its AWT viewer.
        getBean(JasperReportService.class).showAwt(MonthlyTaxReport.class, parametros);
    }
    
    /**
     * Stores the tax actually paid for a month that has already been calculated, together with its
     * running total. Later months' running totals are not updated.
     */
    void saveTaxPaid(IsrMonthAction monthAction) {
        if (monthAction.id == 0)
            throw new RuntimeException("El cálculo no ha sido realizado, no puede guardar el impuesto efectivamente pagado");

        IsrMonthAction prevAction = null;

        // January has no previous row, so its accumulated paid tax is just its own amount.
        if (monthAction.month.getValue() > Month.JANUARY.getValue()) {
            prevAction = monthRows.get(monthAction.month.minus(1L));
        }
        // For example, January's accumulated 8,000 plus February's 3,000 makes February's
        // accumulated paid tax 11,000.
        monthAction.impuestoPagadoAcum.setValue(sumFields(prevAction != null ? prevAction.impuestoPagadoAcum : null, monthAction.impuestoPagado));

        JSONObject json = monthAction.toJson();

        // Only an existing record is updated, since the id check above rules out creating one. The
        // other fields in the JSON keep their current grid values.
        getRecordService().setEjercicioNota(monthAction.id, json.toString());
        JOptionPane.showMessageDialog(getWindow(),
                "El cálculo ha sido guardado",
                "Información",
                JOptionPane.INFORMATION_MESSAGE);

    }
}
