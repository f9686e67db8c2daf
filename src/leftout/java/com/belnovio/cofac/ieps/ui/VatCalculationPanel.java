/*
 * Shows a whole year of IVA figures as a grid: one column per month, a final totals column, and
 * one row per figure, for the year picked in a combo box. Each month's fields live in a
 * VatSummaryAction stored in rowsByMonth, and totalsRow holds the column sums. refreshView
 * rebuilds the grid through buildContent, which builds the table only when the calculation service
 * reports the needed settings. calculateMonth fetches a month's direct totals, derives the balance
 * figures, stores them as JSON and reruns recalculateTotals. openMonthReport and saveTax require a
 * month with a stored calculation, and exportExcel writes the same rows to a temporary workbook
 * and opens it.
 */
package com.belnovio.cofac.ieps.ui;

import com.belnovio.cofac.reports.definition.CalculoImpuestosDirectoReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIvaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.BorderLayout;
import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Month;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

import static com.belnovio.common.querier.FilterFactory.eq;
import static com.belnovio.common.util.GuiUtils.createBoldLabel;
import static com.belnovio.common.util.GuiUtils.setReadOnly;
import static com.belnovio.common.util.NumericUtils.ZERO;

/**
 * Relies on the base class for the calculation, exercise and company services, the session, the
 * app context and the parent window. buildComponent creates the fixed controls and the empty
 * content area. refreshView fills that area with the grid.
 */
public class VatCalculationPanel extends ReportPanelBase {

    /**
     * Holds Integer years; every year-dependent method reads the selected item and casts it to
     * Number.
     */
    JComboBox periodCombo;
    /**
     * Emptied and refilled on each refreshView, so nothing in it survives a year change or an IVA
     * toggle.
     */
    JPanel contentPanel;
    /**
     * Header pane with the per-month buttons and status labels; both its scroll bars are hidden
     * and it only moves when syncLabelScroll copies the grid's horizontal offset into it.
     */
    JScrollPane mainScroll;
    /**
     * Row-label pane beside the grid; its scroll bars are hidden too and syncDataScroll moves it
     * to the grid's vertical offset.
     */
    JScrollPane labelScroll;
    /**
     * The only pane with working scroll bars; the other two follow its viewport position.
     */
    JScrollPane dataScroll;
    /**
     * Month entries whose ids the code treats as zero-based: it adds 1 to build a YearMonth and
     * wraps layout rows after id 11.
     */
    List<NamedObject> months = MonthNames.getMonths(new ArrayList<>());
    /**
     * Keyed by month id, cleared in refreshView and refilled by buildTable; every later lookup
     * assumes each id in months has an entry, so the grid must be built before any calculation,
     * totals or export call.
     */
    Map<Integer, VatSummaryAction> rowsByMonth = new HashMap<>();
    /**
     * Built with a null period, null statuses and no stored values; its fields are written only by
     * recalculateTotals.
     */
    VatSummaryAction totalsRow;

    @Override
    public String getTitle() {
        return "Impuestos » Cálculo de IVA";
    }

    @Override
    public String getDescription() {
        return "Cálculo directo de los CFDI's de IVA (Impuesto al Valor Agregado)";
    }

    @Override
    protected JComponent buildComponent() {
        // Lists years from 2014 through the current one, newest first; range excludes its end,
        // hence the 1 + year. Example: in 2024 the items run 2024, 2023, …, 2014, so index 0 is
        // 2024.
        periodCombo = GuiUtils.createAutocompletionComboBox();
        YearMonth month = YearMonth.now();
        IntStream.range(2014, 1 + month.getYear())
                .boxed()
                .sorted(Comparator.reverseOrder())
                .forEach(integer -> {
                    periodCombo.addItem(integer);
                });
        // In January, index 1 selects the previous year (2023 in the example above); in any other
        // month, index 0 selects the current year.
        periodCombo.setSelectedIndex(month.getMonth() == Month.JANUARY ? 1 : 0);

        // First row holds the year combo, the export button and the note; the second row gives the
        // content panel all remaining space.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[]15[]15[fill,grow]", "[]10[fill,grow]"));

        panel.add(periodCombo);
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportListener(this))));
        panel.add(createBoldLabel("NOTA*: para guardar el impuesto efectivamente pagado, capture la cantidad y presione ENTER"), "wrap");

        contentPanel = new JPanel(new BorderLayout());
        panel.add(contentPanel, "span, grow");

        // Added after the initial selection, so setSelectedIndex above does not fire a period
        // change during construction.
        periodCombo.addActionListener(new PeriodChangeListener(this));

        return panel;
    }

    @Override
    protected void refreshView() {
        // Disabling the combo when IVA is off stops year changes from rebuilding a grid that would
        // stay empty anyway.
        periodCombo.setEnabled(this.session().isIvaEnabled());

        // Clearing the map first discards the previous year's month actions before buildTable
        // registers new ones.
        rowsByMonth.clear();
        contentPanel.removeAll();
        contentPanel.setLayout(new BorderLayout());
        // With IVA disabled the content panel is left empty, so no table and no configuration
        // message appear.
        if (this.session().isIvaEnabled()) {
            contentPanel.add(buildContent(), BorderLayout.CENTER);
        }
        // Needed after removeAll and add so the rebuilt children are laid out and repainted.
        contentPanel.updateUI();
    }

    final JPanel buildContent() {

        // The four income flags ask whether any of these calculation codes is configured; only
        // their combined truth value matters below.
        boolean isIvaExcentoConfigured = calculoService().isConfigured("__322__");
        boolean isIvaTasa0Configured = calculoService().isConfigured("__321__");
        boolean isIvaTasaGralConfigured = calculoService().isConfigured("__320__");
        boolean isIvaImportacionConfigured = calculoService().isConfigured("__325__");
        // Each of the five activity flags is true only when its first code is configured and its
        // paired code is not.
        boolean hasIvaExcentoOverISR = calculoService().isConfigured("__331__") && !calculoService().isConfigured("__347__");
        boolean hasIvaTasaGralOverISR = calculoService().isConfigured("__335__") && !calculoService().isConfigured("__350__");
        boolean hasIvaExcentoHonorariumsOverISR = calculoService().isConfigured("__333__") && !calculoService().isConfigured("__348__");
        boolean hasIvaTasaGralHonorariumsOverISR = calculoService().isConfigured("__336__") && !calculoService().isConfigured("__352__");
        boolean hasIvaTasaGralEstimOverISR = calculoService().isConfigured("__334__") && !calculoService().isConfigured("__351__");

        // the table needs an IVA income configuration and at least one activity whose IVA is not used for ISR
        if ((isIvaExcentoConfigured || isIvaTasa0Configured || isIvaTasaGralConfigured || isIvaImportacionConfigured)
                && (hasIvaExcentoOverISR || hasIvaTasaGralOverISR || hasIvaExcentoHonorariumsOverISR
                || hasIvaTasaGralHonorariumsOverISR || hasIvaTasaGralEstimOverISR)) {
            // buildTable also reads the selected year and the stored calculations, so it runs only
            // on this branch.
            return this.buildTable();
        } else {
            // The fallback panel only shows messages; rowsByMonth stays empty and totalsRow keeps
            // whatever object it held before.
            JPanel panel = new JPanel(new MigLayout());
            panel.add(GuiUtils.createBoldSizedLabel("El impuesto de IVA no está configurado", 24), "gapleft 50, gaptop 50, wrap");
            panel.add(GuiUtils.createBoldSizedLabel("Calcular directo de los CFDIs", 24), "gapleft 50, gaptop 50, wrap");
            panel.add(GuiUtils.createBoldSizedLabel("Debe tener ingresos por act empresarial, servicios profesionales, arrendamiento o persona moral directo de CFDI's", 24), "gapleft 50, gaptop 10, wrap");
            panel.add(GuiUtils.createBoldSizedLabel("El IVA por éstas actividades no debe estar marcado para utilizarse en ISR", 24), "gapleft 50, gaptop 10");
            return panel;
        }
    }

    private JPanel buildTable() {

        // The year comes from the combo, so the grid always reflects the selection made at refresh
        // time.
        int anio = ((Number) periodCombo.getSelectedItem()).intValue();
        // Takes the first exercise returned for the year; the list must not be empty, or get(0)
        // throws before any part of the grid exists.
        StatusEjercicioDto ejercicio = (StatusEjercicioDto) ejercicioService().findEjercicios(anio, 1).get(0);

        // Built once and shared by all twelve month actions; the totals action receives null
        // instead.
        Map statuses = CurrencyUtils.buildStatusMap(ejercicio, "Cerrado");

        // These two flags are passed unchanged to every month action and to the totals action.
        boolean isIvaExcentoConfigured = this.calculoService().isConfigured("__322__");
        boolean isIvaTasa0Configured = this.calculoService().isConfigured("__321__");

        LicenseInfo license = appContext().getLicense();
        // Loads every stored IVA calculation for the year, whatever its month.
        List<CalculoImpuestosDto> calculos = this.calculoService().findCalculos(FilterFactory.toList(eq("e.aplicapara", "IVA"), eq("e.anio", anio)));
        Map<String, CalculoImpuestosDto> calcPeriodos = new HashMap<>();
        // Indexes calculations by periodicity text; if two share a value, the later one in the
        // list wins. The lookup below uses the month name, which matches the name calculateMonth
        // passes when it saves a new calculation.
        for (CalculoImpuestosDto calculo: calculos) {
            calcPeriodos.put(calculo.getPeriodicidad(), calculo);
        }

        // Thirteen 85-pixel columns (twelve months and the totals) plus a 30-pixel tail, matching
        // the thirteen 85-pixel columns of the data grid so the header lines up with it.
        JPanel infoPanel = new JPanel(new MigLayout("insets 0 5 0 0", "[85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] " +
                "15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!][30!]"));
        // Two columns per row: a 170-pixel label and a 20-pixel sign field. wrap 2 starts a new
        // row after each pair.
        JPanel labelPanel = new JPanel(new MigLayout("insets 5, wrap 2", "[170!]0[20!]"));
        // Must keep the same column count and widths as infoPanel, because the two panes are
        // aligned only by geometry.
        JPanel tablePanel = new JPanel(new MigLayout("insets 5",
                "[85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] " +
                        "15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!]"));

        for (NamedObject period : months) {
            CalculoImpuestosDto calc = calcPeriodos.get(period.getName());
            // An id of 0 stands for no stored calculation. Elsewhere calcStatus 0 means not
            // calculated, and a non-zero calcStatus is passed to updateCalculo as the calculation
            // id.
            int calculoId = calc != null ? calc.getId() : 0;
            // When no calculation exists, null is handed to the parser, so the action starts from
            // whatever that yields for missing values.
            JSONObject values = ExtraJsonParser.parseValues(calc != null ? calc.getValores() : null);
            VatSummaryAction action = new VatSummaryAction(this, period, statuses, calculoId,
                    values, isIvaExcentoConfigured, isIvaTasa0Configured);
            // First header row: a calculate button per month, wrapping after the last month (id
            // 11), so this row has no cell under the totals column.
            infoPanel.add(GuiUtils.createButton(new MonthCalcListener(this, action, license)),
                    "align c" + (period.getId() == 11 ? ", wrap" : ""));
            // The action must be registered here because the next two loops fetch it by month id
            // rather than creating new ones.
            this.rowsByMonth.put(period.getId(), action);
        }

        // Built after the month loop so that it exists before the status row and value rows
        // reference it.
        this.totalsRow = new VatSummaryAction(this, null, null, 0, null, isIvaExcentoConfigured, isIvaTasa0Configured);

        // Second header row: a detail button per month sharing the same action objects as the
        // calculate buttons.
        for (NamedObject period : months) {
            VatSummaryAction action = this.rowsByMonth.get(period.getId());
            infoPanel.add(GuiUtils.createButton(new MonthDetailListener(this, action)),
                    "align c" + (period.getId() == 11 ? ", wrap" : ""));
        }

        // Third header row: month status labels, then the totals label, which ends the row with
        // wrap.
        for (NamedObject period : months) {
            infoPanel.add(rowsByMonth.get(period.getId()).statusLabel, "align c");
        }
        infoPanel.add(this.totalsRow.statusLabel, "align c, wrap");

        //Ingresos Tasa 16%
        labelPanel.add(GuiUtils.createSimpleLabel("Ingresos Tasa 16%"));
        // Each figure adds one label pair to labelPanel and one thirteen-cell row to tablePanel;
        // both panels must add rows in the same order, or labels will sit beside the wrong
        // figures.
        labelPanel.add(createReadOnlyField("+"), "w 15!");
        for (NamedObject period : months) {
            // Each row adds twelve month fields, then the totals field with wrap; dropping that
            // wrap would run two figures into one row.
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).incomeGeneralRate), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.incomeGeneralRate), "growx, wrap");

        //Ingresos Tasa 8%
        labelPanel.add(GuiUtils.createSimpleLabel("Ingresos Tasa 8%"));
        labelPanel.add(createReadOnlyField("+"), "w 15!");
        for (NamedObject period : months) {
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).incomeRate8), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.incomeRate8), "growx, wrap");

        //Ingresos Tasa 0%
        labelPanel.add(GuiUtils.createSimpleLabel("Ingresos Tasa 0%"));
        labelPanel.add(createReadOnlyField("+"), "w 15!");
        for (NamedObject period : months) {
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).incomeZeroRate), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.incomeZeroRate), "growx, wrap");

        //Ingresos Exentos
        labelPanel.add(GuiUtils.createSimpleLabel("Ingresos Exentos"));
        labelPanel.add(createReadOnlyField("+"), "w 15!");
        for (NamedObject period : months) {
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).incomeExempt), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.incomeExempt), "growx, wrap");

        //Ingresos Total
        labelPanel.add(GuiUtils.createBoldLabel("Ingresos Total"));
        labelPanel.add(createReadOnlyField("="), "w 15!");
        for (NamedObject period : months) {
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).incomeTotal), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.incomeTotal), "growx, wrap");

        //IVA Cobrado
        labelPanel.add(GuiUtils.createBoldLabel("IVA Cobrado"));
        labelPanel.add(createReadOnlyField("="), "w 15!");
        for (NamedObject period : months) {
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).vatCollected), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.vatCollected), "growx, wrap");

        //Egresos Tasa 16%
        labelPanel.add(GuiUtils.createSimpleLabel("Egresos Tasa 16%"));
        labelPanel.add(createReadOnlyField("+"), "w 15!");
        for (NamedObject period : months) {
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).expenseGeneralRate), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.expenseGeneralRate), "growx, wrap");

        //Egresos Tasa 8%
        labelPanel.add(GuiUtils.createSimpleLabel("Egresos Tasa 8%"));
        labelPanel.add(createReadOnlyField("+"), "w 15!");
        for (NamedObject period : months) {
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).expenseRate8), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.expenseRate8), "growx, wrap");

        //Egresos Tasa 0%
        labelPanel.add(GuiUtils.createSimpleLabel("Egresos Tasa 0%"));
        labelPanel.add(createReadOnlyField("+"), "w 15!");
        for (NamedObject period : months) {
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).expenseZeroRate), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.expenseZeroRate), "growx, wrap");

        //Egresos Exentos
        labelPanel.add(GuiUtils.createSimpleLabel("Egresos Exentos"));
        labelPanel.add(createReadOnlyField("+"), "w 15!");
        for (NamedObject period : months) {
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).expenseExempt), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.expenseExempt), "growx, wrap");

        //Egresos Total
        labelPanel.add(GuiUtils.createBoldLabel("Egresos Total"));
        labelPanel.add(createReadOnlyField("="), "w 15!");
        for (NamedObject period : months) {
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).expenseTotal), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.expenseTotal), "growx, wrap");

        //IVA Pagado
        labelPanel.add(GuiUtils.createBoldLabel("IVA Pagado"));
        labelPanel.add(createReadOnlyField("="), "w 15!");
        for (NamedObject period : months) {
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).vatPaid), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.vatPaid), "growx, wrap");

        //IVA Neto
        labelPanel.add(GuiUtils.createSimpleLabel("IVA Neto"));
        labelPanel.add(createReadOnlyField("="), "w 15!");
        for (NamedObject period : months) {
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).vatNet), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.vatNet), "growx, wrap");

        //IVA Retenido
        labelPanel.add(GuiUtils.createSimpleLabel("IVA Retenido"));
        labelPanel.add(createReadOnlyField("-"), "w 15!");
        for (NamedObject period : months) {
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).vatWithheld), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.vatWithheld), "growx, wrap");

        //IVA Determinado
        labelPanel.add(GuiUtils.createBoldLabel("IVA Determinado"));
        labelPanel.add(createReadOnlyField("="), "w 15!");
        for (NamedObject period : months) {
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).vatDetermined), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.vatDetermined), "growx, wrap");

        //Acreditar con IVA a Favor
        labelPanel.add(GuiUtils.createSimpleLabel("Acreditar con IVA a Favor"));
        labelPanel.add(createReadOnlyField("="), "w 15!");
        for (NamedObject period : months) {
            // Unlike most rows, the month cells here are left editable; calculateMonth reads them
            // as a credit input, so a value typed before calculating changes the result.
            tablePanel.add(rowsByMonth.get(period.getId()).vatCreditable, "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.vatCreditable), "growx, wrap");

        //Otros Impuestos a Favor
        labelPanel.add(GuiUtils.createSimpleLabel("Otros Impuestos a Favor"));
        labelPanel.add(createReadOnlyField("="), "w 15!");
        for (NamedObject period : months) {
            // Also editable per month and read by calculateMonth as the other tax credit added to
            // the creditable IVA.
            tablePanel.add(rowsByMonth.get(period.getId()).otherTaxesCredit, "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.otherTaxesCredit), "growx, wrap");

        //IVA a Favor
        labelPanel.add(GuiUtils.createBoldLabel("IVA a Favor"));
        labelPanel.add(createReadOnlyField("="), "w 15!");
        for (NamedObject period : months) {
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).vatInFavor), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.vatInFavor), "growx, wrap");

        //IVA a Cargo
        labelPanel.add(GuiUtils.createBoldLabel("IVA a Cargo"));
        labelPanel.add(createReadOnlyField("="), "w 15!");
        for (NamedObject period : months) {
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).vatPayable), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.vatPayable), "growx, wrap");

        //IVA Efectivamente Pagado
        labelPanel.add(GuiUtils.createSimpleLabel("IVA Efectivamente Pagado"));
        labelPanel.add(createReadOnlyField("="), "w 15!");
        for (NamedObject period : months) {
            // Editable per month; calculateMonth never overwrites it, so a typed amount reaches
            // storage through the action's JSON, for example via saveTax.
            tablePanel.add(rowsByMonth.get(period.getId()).taxPaid, "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.taxPaid), "growx, wrap");

        //IVA que Retuve
        labelPanel.add(GuiUtils.createSimpleLabel("IVA Que Retuve"));
        // wrap 47 ends the last label row with a 47-pixel gap.
        labelPanel.add(createReadOnlyField("="), "w 15!, wrap 47");
        for (NamedObject period : months) {
            tablePanel.add(setReadOnly(rowsByMonth.get(period.getId()).vatRetained), "growx");
        }
        tablePanel.add(setReadOnly(this.totalsRow.vatRetained), "growx, wrap");

        infoPanel.setBorder(BorderFactory.createEmptyBorder());
        tablePanel.setBorder(BorderFactory.createEmptyBorder());

        // The header pane never shows scroll bars; it moves only when syncLabelScroll sets its
        // viewport.
        this.mainScroll = GuiUtils.createNoBorderScroll(infoPanel);
        this.mainScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.mainScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        // The label pane likewise never scrolls on its own; syncDataScroll positions it.
        this.labelScroll = GuiUtils.createNoBorderScroll(labelPanel);
        this.labelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.labelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        this.dataScroll = GuiUtils.createNoBorderScroll(tablePanel);
        // A 16-pixel unit increment makes wheel and arrow scrolling move in steps about one text
        // line high.
        this.dataScroll.getVerticalScrollBar().setUnitIncrement(16);

        // The 170-pixel first column matches the label panel's width, so labels sit directly left
        // of the data columns; the header row is fixed at 73 pixels to show the three button and
        // status rows.
        JPanel result = new JPanel(new MigLayout("insets 0", "[170!][fill,grow]", "[][fill,grow]"));
        result.add(GuiUtils.createBoldSizedLabel("IVA", 24));
        result.add(this.mainScroll, "h 73!, wrap");
        result.add(this.labelScroll, "top");
        result.add(this.dataScroll, "top, grow");

        //keep the header and label panes scrolled along with the data grid
        this.dataScroll.getHorizontalScrollBar().addAdjustmentListener(new HorizontalSyncListener2(this));
        // Both listeners are given this panel and are attached only to the grid's scroll bars, so
        // moving the grid is what drives the other two panes.
        this.dataScroll.getVerticalScrollBar().addAdjustmentListener(new CobradoScrollListener(this));

        // Run last, once every month field holds its stored value, so the totals column shows the
        // sums of what was loaded.
        this.recalculateTotals();

        return result;
    }

    /**
     * Builds the narrow sign cell (+, - or =) shown beside each label. It is one column wide,
     * read-only and kept out of keyboard focus.
     */
    private JComponent createReadOnlyField(String text) {
        JTextField field = GuiUtils.createTextField();
        field.setText(text);
        field.setColumns(1);
        GuiUtils.setNotFocusable(field);
        return GuiUtils.setReadOnly(field);
    }

    /**
     * Copies only the grid's horizontal offset to the header pane and pins its vertical offset to
     * 0. Example: grid at (340, 120) puts the header at (340, 0).
     */
    final void syncLabelScroll() {
        Point dataPosition = this.dataScroll.getViewport().getViewPosition();
        Point syncPosition = new Point(dataPosition.x, 0);
        this.mainScroll.getViewport().setViewPosition(syncPosition);
    }

    /**
     * Copies only the grid's vertical offset to the label pane with x fixed at 0. Example: grid at
     * (340, 120) puts the labels at (0, 120).
     */
    final void syncDataScroll() {
        Point dataPosition = this.dataScroll.getViewport().getViewPosition();
        Point syncPosition = new Point(0, dataPosition.y);
        this.labelScroll.getViewport().setViewPosition(syncPosition);
    }

    /**
     * Rebuilds every totals cell from scratch as the sum of the twelve month cells; it keeps no
     * running state, so it can be called after any month changes.
     */
    private void recalculateTotals() {
        BigDecimal incomeGeneralRate = ZERO;
        BigDecimal incomeRate8 = ZERO;
        BigDecimal incomeZeroRate = ZERO;
        BigDecimal incomeExempt = ZERO;
        BigDecimal incomeTotal = ZERO;
        BigDecimal vatCollected = ZERO;
        BigDecimal expenseGeneralRate = ZERO;
        BigDecimal expenseRate8 = ZERO;
        BigDecimal expenseZeroRate = ZERO;
        BigDecimal expenseExempt = ZERO;
        BigDecimal expenseTotal = ZERO;
        BigDecimal vatPaid = ZERO;
        BigDecimal vatNet = ZERO;
        BigDecimal vatWithheld = ZERO;
        BigDecimal vatDetermined = ZERO;
        BigDecimal vatCreditable = ZERO;
        BigDecimal otherTaxesCredit = ZERO;
        BigDecimal vatInFavor = ZERO;
        BigDecimal vatPayable = ZERO;
        BigDecimal taxPaid = ZERO;
        BigDecimal vatRetained = ZERO;
        // Each value is cast to BigDecimal; a field holding any other type would make this loop
        // throw before any total is written.
        for (NamedObject period : months) {
            VatSummaryAction action = this.rowsByMonth.get(period.getId());
            // Derived rows are summed too, not recomputed: months showing 100 in favour and 50
            // payable give totals of 100 in favour and 50 payable, not a net 50.
            incomeGeneralRate = CurrencyUtils.sum(incomeGeneralRate, (BigDecimal) action.incomeGeneralRate.getValue());
            incomeRate8 = CurrencyUtils.sum(incomeRate8, (BigDecimal) action.incomeRate8.getValue());
            incomeZeroRate = CurrencyUtils.sum(incomeZeroRate, (BigDecimal) action.incomeZeroRate.getValue());
            incomeExempt = CurrencyUtils.sum(incomeExempt, (BigDecimal) action.incomeExempt.getValue());
            incomeTotal = CurrencyUtils.sum(incomeTotal, (BigDecimal) action.incomeTotal.getValue());
            vatCollected = CurrencyUtils.sum(vatCollected, (BigDecimal) action.vatCollected.getValue());
            expenseGeneralRate = CurrencyUtils.sum(expenseGeneralRate, (BigDecimal) action.expenseGeneralRate.getValue());
            expenseRate8 = CurrencyUtils.sum(expenseRate8, (BigDecimal) action.expenseRate8.getValue());
            expenseZeroRate = CurrencyUtils.sum(expenseZeroRate, (BigDecimal) action.expenseZeroRate.getValue());
            expenseExempt = CurrencyUtils.sum(expenseExempt, (BigDecimal) action.expenseExempt.getValue());
            expenseTotal = CurrencyUtils.sum(expenseTotal, (BigDecimal) action.expenseTotal.getValue());
            vatPaid = CurrencyUtils.sum(vatPaid, (BigDecimal) action.vatPaid.getValue());
            vatNet = CurrencyUtils.sum(vatNet, (BigDecimal) action.vatNet.getValue());
            vatWithheld = CurrencyUtils.sum(vatWithheld, (BigDecimal) action.vatWithheld.getValue());
            vatDetermined = CurrencyUtils.sum(vatDetermined, (BigDecimal) action.vatDetermined.getValue());
            vatCreditable = CurrencyUtils.sum(vatCreditable, (BigDecimal) action.vatCreditable.getValue());
            otherTaxesCredit = CurrencyUtils.sum(otherTaxesCredit, (BigDecimal) action.otherTaxesCredit.getValue());
            vatInFavor = CurrencyUtils.sum(vatInFavor, (BigDecimal) action.vatInFavor.getValue());
            vatPayable = CurrencyUtils.sum(vatPayable, (BigDecimal) action.vatPayable.getValue());
            taxPaid = CurrencyUtils.sum(taxPaid, (BigDecimal) action.taxPaid.getValue());
            vatRetained = CurrencyUtils.sum(vatRetained, (BigDecimal) action.vatRetained.getValue());
        }

        // All totals are written only after the loop completes, so a failing month leaves the
        // previous totals unchanged.
        this.totalsRow.incomeGeneralRate.setValue(incomeGeneralRate);
        this.totalsRow.incomeRate8.setValue(incomeRate8);
        this.totalsRow.incomeZeroRate.setValue(incomeZeroRate);
        this.totalsRow.incomeExempt.setValue(incomeExempt);
        this.totalsRow.incomeTotal.setValue(incomeTotal);
        this.totalsRow.vatCollected.setValue(vatCollected);
        this.totalsRow.expenseGeneralRate.setValue(expenseGeneralRate);
        this.totalsRow.expenseRate8.setValue(expenseRate8);
        this.totalsRow.expenseZeroRate.setValue(expenseZeroRate);
        this.totalsRow.expenseExempt.setValue(expenseExempt);
        this.totalsRow.expenseTotal.setValue(expenseTotal);
        this.totalsRow.vatPaid.setValue(vatPaid);
        this.totalsRow.vatNet.setValue(vatNet);
        this.totalsRow.vatWithheld.setValue(vatWithheld);
        this.totalsRow.vatDetermined.setValue(vatDetermined);
        this.totalsRow.vatCreditable.setValue(vatCreditable);
        this.totalsRow.otherTaxesCredit.setValue(otherTaxesCredit);
        this.totalsRow.vatInFavor.setValue(vatInFavor);
        this.totalsRow.vatPayable.setValue(vatPayable);
        this.totalsRow.taxPaid.setValue(taxPaid);
        this.totalsRow.vatRetained.setValue(vatRetained);
    }

    final void exportExcel() {
        File fileResult;
        try {
            // The export goes to a temporary file removed when the JVM exits, so the opened
            // workbook is not kept after the application closes.
            fileResult = File.createTempFile("cofac_serpro", ".xlsx");
            fileResult.deleteOnExit();
        } catch (IOException e) {
            e.printStackTrace();
            // Temp-file failure is rethrown unchecked, ending the export before any workbook work.
            throw new RuntimeException(e);
        }

        // Uses the year currently selected in the combo, while the values come from the grid. The
        // two match only if the grid was rebuilt after the last selection.
        int anio = ((Number) periodCombo.getSelectedItem()).intValue();

        // The company record is used only for the sheet header written by writeReportHeader.
        EmpresaDto empresa = empresaService().findEmpresa(session().getEmpresaId());

        try {
            Workbook wb = ExcelUtils.createWorkbook(fileResult);

            // Several fonts share the same family and size and differ only in weight and colour;
            // each style below picks one of them.
            Font fontBold = ExcelUtils.createFont(wb, "Arial", 10, true, false);
            Font vinoTinto = ExcelUtils.createFont(wb, "Arial", 10, false, false);
            Font fuenteAzul = ExcelUtils.createFont(wb, "Arial", 10, true, false);
            fuenteAzul.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
            Font fuenteAzulLetra = ExcelUtils.createFont(wb, "Arial", 10, false, false);
            fuenteAzulLetra.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
            Font fuenteRojoIntenso = ExcelUtils.createFont(wb, "Arial", 10, true, false);
            fuenteRojoIntenso.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
            Font fuenteVerdIntenso = ExcelUtils.createFont(wb, "Arial", 10, true, false);
            fuenteVerdIntenso.setColor(HSSFColor.HSSFColorPredefined.GREEN.getIndex());
            Font fuenteMostaza = ExcelUtils.createFont(wb, "Arial", 10, true, false);
            fuenteMostaza.setColor(HSSFColor.HSSFColorPredefined.DARK_YELLOW.getIndex());


            CellStyle titulos = wb.createCellStyle();
            titulos.setFont(fontBold);
            titulos.setAlignment(HorizontalAlignment.CENTER);

            CellStyle rojoIntenso = wb.createCellStyle();
            rojoIntenso.setFont(fuenteRojoIntenso);
            rojoIntenso.setAlignment(HorizontalAlignment.CENTER);

            CellStyle verdeIntenso = wb.createCellStyle();
            verdeIntenso.setFont(fuenteVerdIntenso);
            verdeIntenso.setAlignment(HorizontalAlignment.CENTER);

            CellStyle mostaza = wb.createCellStyle();
            mostaza.setFont(fuenteMostaza);
            mostaza.setAlignment(HorizontalAlignment.CENTER);

            CellStyle alineadoIzquierda = wb.createCellStyle();
            alineadoIzquierda.setFont(vinoTinto);

            CellStyle alineadoCentro = wb.createCellStyle();
            alineadoCentro.setFont(vinoTinto);
            alineadoCentro.setAlignment(HorizontalAlignment.CENTER);

            CellStyle alineadoDerechaNumerico = wb.createCellStyle();
            // The four numeric styles share this built-in data format index and differ only in
            // font.
            alineadoDerechaNumerico.setDataFormat((short) 0x07);
            alineadoDerechaNumerico.setFont(vinoTinto);

            CellStyle negritaDerechaNumerico = wb.createCellStyle();
            negritaDerechaNumerico.setDataFormat((short) 0x07);
            negritaDerechaNumerico.setFont(fontBold);

            CellStyle azulDerechaNumerico = wb.createCellStyle();
            azulDerechaNumerico.setDataFormat((short) 0x07);
            azulDerechaNumerico.setFont(fuenteAzulLetra);

            CellStyle azulNegritaDerechaNumerico = wb.createCellStyle();
            azulNegritaDerechaNumerico.setDataFormat((short) 0x07);
            azulNegritaDerechaNumerico.setFont(fuenteAzul);

            //hoja
            Sheet worksheet = ExcelUtils.createSheet(wb, "ISR");

            //encabezado
            ExcelUtils.writeReportHeader(wb, worksheet, empresa, "Impuesto al Valor Agregado",  "Cálculo del Impuesto para el año " + anio);

            //titulos
            int row = 6;
            // Month headers start at column 2 because each value row puts its label in column 0
            // and its sign in column 1, so month values land from column 2 onward.
            int column = 2;

            // Row 6 takes the month headers; row is post-incremented so the first value row goes
            // to 7 and each later figure to the next row.
            Row r = ExcelUtils.createRow(worksheet, row++);
            for (NamedObject month : this.months) {
                VatSummaryAction action = this.rowsByMonth.get(month.getId());
                // Colours each month header by state: red when the month has no calculation, green
                // when lockStates marks the month id true, and mustard (dark yellow) otherwise.
                CellStyle cellStyle = action.calcStatus > 0 ? (action.lockStates.get(month.getId()) ? verdeIntenso : mostaza) : rojoIntenso;
                ExcelUtils.writeCell(r, column++, month.getName(), cellStyle);
            }

            //Ingresos Tasa 16%
            int col = 0;
            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "Ingresos Tasa 16%", alineadoIzquierda);
            ExcelUtils.writeCell(r, col++, "+", alineadoCentro);
            for (NamedObject month : this.months) {
                // Each month value passes through NumericUtils.safeBg before being written; unlike
                // the screen, the sheet has no totals column.
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).incomeGeneralRate.getValue()), alineadoDerechaNumerico);
            }

            //Ingresos Tasa 8%
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "Ingresos Tasa 8%", alineadoIzquierda);
            ExcelUtils.writeCell(r, col++, "+", alineadoCentro);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).incomeRate8.getValue()), alineadoDerechaNumerico);
            }

            //Ingresos Tasa 0%
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "Ingresos Tasa 0%", alineadoIzquierda);
            ExcelUtils.writeCell(r, col++, "+", alineadoCentro);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).incomeZeroRate.getValue()), alineadoDerechaNumerico);
            }

            //Ingresos Tasa Exentos
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "Ingresos Exentos", alineadoIzquierda);
            ExcelUtils.writeCell(r, col++, "+", alineadoCentro);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).incomeExempt.getValue()), alineadoDerechaNumerico);
            }

            //Ingresos Total
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "Ingresos Total", titulos);
            ExcelUtils.writeCell(r, col++, "=", alineadoCentro);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).incomeTotal.getValue()), alineadoDerechaNumerico);
            }

            //IVA Cobrado
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "IVA Cobrado", titulos);
            ExcelUtils.writeCell(r, col++, "=", titulos);
            for (NamedObject month : this.months) {
                // The key result rows use the bold title style for label and sign and blue numbers
                // for their values.
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).vatCollected.getValue()), azulDerechaNumerico);
            }

            //Egresos Tasa 16%
            col = 0;
            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "Egresos Tasa 16%", alineadoIzquierda);
            ExcelUtils.writeCell(r, col++, "+", alineadoCentro);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).expenseGeneralRate.getValue()), alineadoDerechaNumerico);
            }

            //Egresos Tasa 8%
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "Egresos Tasa 8%", alineadoIzquierda);
            ExcelUtils.writeCell(r, col++, "+", alineadoCentro);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).expenseRate8.getValue()), alineadoDerechaNumerico);
            }

            //Egresos Tasa 0%
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "Egresos Tasa 0%", alineadoIzquierda);
            ExcelUtils.writeCell(r, col++, "+", alineadoCentro);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).expenseZeroRate.getValue()), alineadoDerechaNumerico);
            }

            //Egresos Tasa Exentos
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "Egresos Exentos", alineadoIzquierda);
            ExcelUtils.writeCell(r, col++, "+", alineadoCentro);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).expenseExempt.getValue()), alineadoDerechaNumerico);
            }

            //Egresos Total
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "Egresos Total", titulos);
            ExcelUtils.writeCell(r, col++, "=", alineadoCentro);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).expenseTotal.getValue()), alineadoDerechaNumerico);
            }

            //IVA Pagado
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "IVA Pagado", titulos);
            ExcelUtils.writeCell(r, col++, "=", titulos);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).vatPaid.getValue()), azulDerechaNumerico);
            }

            //IVA Neto
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "IVA Neto", alineadoIzquierda);
            ExcelUtils.writeCell(r, col++, "=", alineadoCentro);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).vatNet.getValue()), alineadoDerechaNumerico);
            }

            //IVA Retenido
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "IVA Retenido", alineadoIzquierda);
            ExcelUtils.writeCell(r, col++, "=", alineadoCentro);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).vatWithheld.getValue()), alineadoDerechaNumerico);
            }

            //IVA  Determinado
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "IVA Determinado", titulos);
            ExcelUtils.writeCell(r, col++, "=", titulos);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).vatDetermined.getValue()), azulDerechaNumerico);
            }

            //Acreditable con iva a favor
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            // The user-entered credit rows are exported as the fields show them at export time,
            // including unsaved edits.
            ExcelUtils.writeCell(r, col++, "Acreditar con IVA a Favor", alineadoIzquierda);
            ExcelUtils.writeCell(r, col++, "=", alineadoCentro);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).vatCreditable.getValue()), alineadoDerechaNumerico);
            }

            //otros impuestos a favor
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "Otros Impuestos a Favor", alineadoIzquierda);
            ExcelUtils.writeCell(r, col++, "=", alineadoCentro);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).otherTaxesCredit.getValue()), alineadoDerechaNumerico);
            }

            //iva a favor
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "IVA a Favor", titulos);
            ExcelUtils.writeCell(r, col++, "=", titulos);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).vatInFavor.getValue()), azulDerechaNumerico);
            }

            //iva a cargo
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "IVA a Cargo", titulos);
            ExcelUtils.writeCell(r, col++, "=", titulos);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).vatPayable.getValue()), azulDerechaNumerico);
            }

            //Impuesto efectivamente pagado
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "IVA Efectivamente Pagado", alineadoIzquierda);
            ExcelUtils.writeCell(r, col++, "=", alineadoCentro);
            for (NamedObject month : this.months) {
                // The paid amount comes from the editable field, so an amount typed but not saved
                // still appears in the export.
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).taxPaid.getValue()), alineadoDerechaNumerico);
            }

            //Impuesto retenido
            col = 0;

            r = ExcelUtils.createRow(worksheet, row++);
            ExcelUtils.writeCell(r, col++, "IVA Que Retuve", alineadoIzquierda);
            ExcelUtils.writeCell(r, col++, "=", alineadoCentro);
            for (NamedObject month : this.months) {
                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg((BigDecimal) this.rowsByMonth.get(month.getId()).vatRetained.getValue()), alineadoDerechaNumerico);
            }

            FileOutputStream outputStream = null;
            // The workbook goes to the same temp file given to createWorkbook.
            try {
                outputStream = new FileOutputStream(fileResult);
                wb.write(outputStream);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                // The stream is always closed; an error while closing is ignored so it cannot hide
                // the write outcome.
                if (outputStream != null)
                    try {
                        outputStream.close();
                    } catch (IOException e) {

                    }
            }

            // Opening the file happens only after a successful write, because a write failure
            // throws first.
            GuiUtils.openFile(fileResult);
        } catch (Exception e1) {
            // Any failure while building or writing the workbook is printed and rethrown
            // unchecked, so the file is not opened.
            e1.printStackTrace();
            throw new RuntimeException(e1);
        }
    }

    /**
     * Order of checks: closed month, then missing previous month, then recalculation, then
     * data-quality warnings. Any refusal returns before anything is stored.
     */
    @SuppressWarnings("unchecked")
    private void calculateMonth(VatSummaryAction action) {

        int anio = ((Number) periodCombo.getSelectedItem()).intValue();
        // Period ids are zero-based and months here are one-based, so id 0 asks about month 1. A
        // closed month aborts with an exception before any dialog appears.
        if (this.calculoService().isMonthClosed(anio, action.period.getId() + 1)) {
            throw new RuntimeException("El mes '" + MonthNames.monthName(action.period.getId()) + "' ha sido cerrado");
        }

        // January (id 0) has no previous month, so only later months check the preceding month's
        // state.
        if (action.period.getId() > 0) {
            if (rowsByMonth.get(action.period.getId() - 1).calcStatus == 0) {
                // JOptionPane.OK_OPTION and YES_OPTION are both 0, so choosing OK in this
                // OK/Cancel dialog passes the check; Cancel or closing the dialog returns.
                if (JOptionPane.showConfirmDialog(this.getParentWindow(), "El cálculo del mes anterior no ha sido realizado, ¿Desea continuar?",
                        "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                }
            }
        }

        // A month with a stored calculation needs confirmation before its figures are replaced.
        if (action.calcStatus > 0) {
            if (JOptionPane.showConfirmDialog(this.getParentWindow(), "¿Desea recalcular el mes seleccionado?",
                    "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }
        }

        // Gets the month's direct totals; this call happens before the warnings below, since they
        // depend on its counts.
        CalculoDirectoIvaDto totales = this.calculoService().calculateDirect(YearMonth.of(anio, action.period.getId() + 1), false);
        // The warning about sales lines without an IVA rate appears only for actions flagged
        // hasDetail or locked; the purchase warning below appears whenever such lines exist.
        if (action.hasDetail || action.locked) {
            if (totales.getNoDescripcionesVentas() > 0) {
                if (JOptionPane.showConfirmDialog(this.getParentWindow(), "<html>Existen conceptos de ventas que no estan relacionadas a una tasa de IVA." +
                                "<br>El proceso no mostrará correctamente las ventas si no se corrije la falta de información.<br>¿Desea continuar?</html>",
                        "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                }
            }
        }
        if (totales.getNoDescripcionesCompras() > 0) {
            if (JOptionPane.showConfirmDialog(this.getParentWindow(), "<html>Existen conceptos de gastos que no estan relacionadas a una tasa de IVA." +
                            "<br>Puede que el proceso no muestre correctamente las compras/gastos si no se corrije la falta de información.<br>¿Desea continuar?</html>",
                    "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }
        }

        BigDecimal ivaPagado;
        BigDecimal ivaNeto;
        BigDecimal ivaCobrado;
        BigDecimal saldo;
        BigDecimal ivaFavor;
        BigDecimal ivaCargo;

        // The two credit inputs come from the editable grid cells, not from the service, so they
        // must be filled in before calculating.
        BigDecimal sumimpcompensa = NumericUtils.safeBg((BigDecimal) action.vatCreditable.getValue());
        BigDecimal iepsCredito = NumericUtils.safeBg((BigDecimal) action.otherTaxesCredit.getValue());

        ivaFavor = ZERO;
        ivaCargo = ZERO;

        // Worked example: collected 80 + 1600 = 1680, paid 40 + 600 = 640, net 1040, withheld 100,
        // so determined 940. Creditable 640 + 100 + 200 credit + 50 other = 990 < 1680, so payable
        // is 690 and in favour stays 0.
        ivaCobrado = NumericUtils.bgAdd(totales.getIva8Cobrado(), totales.getIva16Cobrado());
        ivaPagado = NumericUtils.bgAdd(totales.getIva8Pagado(), totales.getIva16Pagado());
        ivaNeto = NumericUtils.bgDel(ivaCobrado, ivaPagado);
        saldo = NumericUtils.bgDel(ivaNeto, totales.getIvaQueMeRetuvieron());
        BigDecimal ivaAcreditable = NumericUtils.bgAdd(ivaPagado, totales.getIvaQueMeRetuvieron(), sumimpcompensa, iepsCredito);
        // Strictly greater: when collected equals the creditable sum, the else branch runs and
        // both results end up zero. Only one of payable and in favour is ever non-zero.
        if (NumericUtils.gt(ivaCobrado, ivaAcreditable)) {
            ivaCargo = NumericUtils.bgDel(ivaCobrado, ivaAcreditable);
        } else {
            ivaFavor = NumericUtils.bgDel(ivaAcreditable, ivaCobrado);
        }

        // Every computed field is overwritten here. The two credit cells and the paid-amount cell
        // are left as typed, so the stored JSON keeps the user's values.
        action.incomeGeneralRate.setValue(totales.getIngresosTasa16());
        action.incomeRate8.setValue(totales.getIngresosTasa8());
        action.incomeZeroRate.setValue(totales.getIngresosTasaCero());
        action.incomeExempt.setValue(totales.getIngresosExentos());
        action.incomeTotal.setValue(CurrencyUtils.sum(totales.getIngresosTasa16()
                , totales.getIngresosTasa8()
                , totales.getIngresosTasaCero()
                , totales.getIngresosExentos()));
        action.vatCollected.setValue(ivaCobrado);
        action.expenseGeneralRate.setValue(totales.getEgresosTasa16());
        action.expenseRate8.setValue(totales.getEgresosTasa8());
        action.expenseZeroRate.setValue(totales.getEgresosTasaCero());
        action.expenseExempt.setValue(totales.getEgresosExentos());
        action.expenseTotal.setValue(CurrencyUtils.sum(
                totales.getEgresosTasa16(),
                totales.getEgresosTasa8(),
                totales.getEgresosTasaCero(),
                totales.getEgresosExentos()));
        action.vatPaid.setValue(ivaPagado);
        action.vatNet.setValue(ivaNeto);
        action.vatWithheld.setValue(totales.getIvaQueMeRetuvieron());
        action.vatDetermined.setValue(saldo);
        action.vatInFavor.setValue(ivaFavor);
        action.vatPayable.setValue(ivaCargo);
        action.vatRetained.setValue(totales.getIvaQueRetuve());

        // The JSON snapshot is taken after all fields are set, so it stores the freshly computed
        // figures along with the user-entered ones.
        JSONObject json = action.toJson();

        // A month with no calculation gets a new record, and the value returned by the save is
        // passed to updateStatus; otherwise the existing record, identified by calcStatus, is
        // updated.
        if (action.calcStatus == 0) {
            action.updateStatus(ejercicioService().saveNewCalculo("F", "IVA", anio, action.period.getName(), null, json.toString()));
        } else {
            ejercicioService().updateCalculo(action.calcStatus, json.toString());
        }

        // Totals are refreshed only after the month's fields change, so the totals column reflects
        // the new figures before the completion message.
        this.recalculateTotals();

        JOptionPane.showMessageDialog(this.getParentWindow(), "El cálculo ha terminado",
                "Información", JOptionPane.INFORMATION_MESSAGE);
    }

    @SuppressWarnings("unchecked")
    private void openMonthReport(VatSummaryAction action) {
        // The report needs a stored calculation, so an uncalculated month fails before any
        // parameters are built.
        if (action.calcStatus == 0) {
            throw new RuntimeException("No se ha realizado el cálculo del periodo");
        }
        int anio = ((Number) periodCombo.getSelectedItem()).intValue();
        Map providedParams = new HashMap();
        providedParams.put("aplicaPara", "IVA");
        // The report receives the one-based month as a YearMonth, using the same id + 1 conversion
        // as calculateMonth.
        providedParams.put("mes", YearMonth.of(anio, action.period.getId() + 1));
        this.getService(JasperReportService.class).showAwt(CalculoImpuestosDirectoReport.class, providedParams);
    }

    /**
     * Saves the month's current field values, including the user-entered credit and paid amounts,
     * without recomputing anything.
     */
    private void saveTax(VatSummaryAction action) {
        // Requires an existing calculation record, because only updateCalculo is called here and
        // it needs calcStatus as the id.
        if (action.calcStatus == 0) {
            throw new RuntimeException("El cálculo no ha sido realizado, no puede guardar el impuesto efectivamente pagado");
        }
        JSONObject json = action.toJson();
        // The totals row is not recalculated here, so an edited month value shows in the totals
        // column only after the next recalculateTotals run.
        ejercicioService().updateCalculo(action.calcStatus, json.toString());
        JOptionPane.showMessageDialog(this.getParentWindow(), "El cálculo ha sido guardado",
                "Información", JOptionPane.INFORMATION_MESSAGE);
    }
}
