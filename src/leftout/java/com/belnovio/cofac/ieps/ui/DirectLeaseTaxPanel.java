/*
 * Builds the rental tax screen. It has a year selector and, when rental is permitted and a feature
 * flag is on, a grid with one column of figures per period and a totals column, with the year's
 * stored calculations loaded into the rows. refresh() rebuilds the grid through buildRentalPanel
 * and buildCalculationPanel, which fill the shared periods, rowsByMonth and totalRow state.
 * calculatePeriod, savePaidTax, openDetail and assignPaidTax then read and write those rows, and
 * recalculateTotals refills the totals column. Calculating a period needs the previous period's
 * stored calculation. Saves send the row's JSON to the accounting service, creating the record on
 * first calculation and updating it afterwards.
 */
package com.belnovio.cofac.ieps.ui;

import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgAmountOfPercent;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.ltZero;
import static com.belnovio.common.util.NumericUtils.safeBg;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.app.AppContext;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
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
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Panel principal de arrendamiento
 */
public class DirectLeaseTaxPanel extends ReportPanelBase {
    /**
     * Holds Integer years. buildCalculationPanel, calculatePeriod and openDetail read the selected
     * item as a Number to get the year they work on.
     */
    JComboBox yearSelector;
    /**
     * Inner BorderLayout host that refresh() empties and refills. buildContent assigns it only
     * after a local variable of the same name has been used for the outer panel.
     */
    JPanel contentPanel;
    /**
     * Created anew on every buildCalculationPanel. Only valuesScroll shows scrollbars;
     * syncTopScroll and syncLabelsScroll copy its view position onto the header and label panes.
     */
    JScrollPane topScroll;
    JScrollPane labelsScroll;
    JScrollPane valuesScroll;

    /**
     * Periods in column order. The initial month list is cleared and refilled on every build: with
     * the fillMonths list in monthly mode, or with the four start months (ids 0, 3, 6, 9) in the
     * other mode.
     */
    List<NamedObject> periods = AppHelpers.MonthNames.fillMonths(new ArrayList<>());
    /**
     * Rows keyed by the 0-based id of each period's first month. Every id in periods must have an
     * entry here, because every loop that walks periods dereferences the looked-up row without a
     * null check.
     */
    Map<Integer, PeriodRow> rowsByMonth = new HashMap<>();
    /**
     * Totals column, built with no start or end period. recalculateTotals fills it by summing the
     * period rows, and savePaidTax and assignPaidTax overwrite its effectively paid field.
     */
    PeriodRow totalRow;

    @Override
    public String getTitle() {
        return "Impuestos » Arrendamiento";
    }

    @Override
    public String getDescription() {
        return "Cálculo directo de ingresos/egresos para arrendamiento";
    }

    /**
     * Builds the fixed header only once: year selector, report button and the ENTER note. The
     * per-year grid goes into the contentPanel field, which refresh fills.
     */
    @Override
    protected JComponent buildContent() {
        yearSelector = GuiUtils.createAutocompletionComboBox();
        var now = YearMonth.now();

        // Offers every year from 2014 through the current one, newest first, so index 0 is always
        // the current year.
        IntStream.range(2014, now.getYear() + 1)
                .boxed()
                .sorted(Comparator.reverseOrder())
                .forEach(y -> yearSelector.addItem(y));

        // In January the previous year is preselected. For example, in January 2025 the list
        // starts 2025, 2024, so index 1 selects 2024.
        yearSelector.setSelectedIndex(now.getMonth() == Month.JANUARY ? 1 : 0);

        var contentPanel = new JPanel(new MigLayout("insets 0", "[]15[]15[fill,grow]", "[]10[fill,grow]"));
        contentPanel.add(yearSelector);

        var button = GuiUtils.createButton(new OpenReportListener(this));
        var form = GuiUtils.reporteForm(button);
        contentPanel.add(form);

        contentPanel.add(GuiUtils.createBoldLabel("NOTA*: para guardar el impuesto efectivamente pagado, capture la cantidad y presione ENTER"), "wrap");

        this.contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(this.contentPanel, "span, grow");

        // Registered after the initial setSelectedIndex, so preselecting a year while the header
        // is built does not fire this listener.
        yearSelector.addActionListener(new YearChangeListener2(this));
        return contentPanel;
    }

    @Override
    protected void refresh() {
        this.yearSelector.setEnabled(getPermissions().isRentalAllowed());
        this.rowsByMonth.clear();
        contentPanel.removeAll();
        contentPanel.setLayout(new BorderLayout());
        if (getPermissions().isRentalAllowed()) {
            contentPanel.add(buildRentalPanel(), BorderLayout.CENTER);
        }
        // updateUI reinstalls the look-and-feel delegate, which revalidates and repaints the panel
        // after its children were replaced.
        contentPanel.updateUI();
    }

    /**
     * Construye el panel para el modelo de arrendamiento
     */
    final JPanel buildRentalPanel() {
        // Feature-flag gate. When it is off, a message panel replaces the grid and no calculations
        // are loaded, so rowsByMonth stays empty.
        if (!getImpuestosService().isFeatureEnabled("__333__")) {
            var contentPanel = new JPanel(new MigLayout());
            var msg = GuiUtils.createBoldSizedLabel("El cálculo provisional para arrendamiento directo de CFDI's no está habilitado", 24);
            contentPanel.add(msg, "gapleft 50, gaptop 50");
            return contentPanel;
        }
        return buildCalculationPanel();
    }

    /**
     * Reads the selected year, loads its stored calculations and builds three panels that share
     * one column grid: the button header, the label column (topPanel) and the values grid. It then
     * wraps them in scroll panes.
     */
    private JPanel buildCalculationPanel() {
        var year = ((Number) this.yearSelector.getSelectedItem()).intValue();
        // Status of the first exercise returned for the year, mapped with the 'Cerrado' label. The
        // map is handed to every period row.
        Map closedStatusMap = AppHelpers.CurrencyUtils.buildStatusMap((StatusEjercicioDto) getContabilidadService().findEjercicios(year, 1).get(0), "Cerrado");

        // Both flags are read once per build and passed to every row. A row's mode therefore stays
        // fixed until the next refresh, even if the flag changes.
        final var optionalDeductionMode = getImpuestosService().isFeatureEnabled("__360__");
        final var bimonthlyMode = getImpuestosService().isFeatureEnabled("__361__");
        LicenseInfo lic = getLicenseService().getLicense();

        // Stored calculations for the year with type 'F' and use 'Arrendamiento'. These are the
        // same values calculatePeriod passes to createCalculo, so records it creates are found
        // here on the next build.
        List<CalculoImpuestosDto> calculations = getImpuestosService().findCalculos(FilterFactory.toList(new Filter[]{
                FilterFactory.eq("e.tipo", "F"),
                FilterFactory.eq("e.aplicapara", "Arrendamiento"),
                FilterFactory.eq("e.anio", year)
        }));

        // Keyed by periodicidad, which calculatePeriod stores as the name of the period's first
        // month. If two records share a name, the later one in the list wins.
        Map<String, CalculoImpuestosDto> calculosByMonth = new HashMap<>();
        for (CalculoImpuestosDto calculo : calculations) {
            calculosByMonth.put(calculo.getPeriodicidad(), calculo);
        }

        // Emptied and refilled by the branch below, so recalculateTotals and the handlers iterate
        // only the periods of the current mode.
        this.periods.clear();
        // Label column: 'wrap 2' pairs each label with its operator field, giving one pair per
        // grid row.
        var topPanel = new JPanel(new MigLayout("insets 5, wrap 2","[140!]0[20!]"));

        // The totals row has no period, status map or stored calculation. It shares the
        // optional-deduction mode so that it builds the same set of fields as the period rows.
        totalRow = new PeriodRow(this,
                null,
                null,
                null,
                null,
                optionalDeductionMode,
                bimonthlyMode);

        JPanel panel;
        JPanel contentPanel;
        if (!bimonthlyMode) {
            AppHelpers.MonthNames.fillMonths(this.periods);

            // One fixed 85-pixel column per period plus one for the totals. The button panel adds
            // a trailing 30-pixel column.
            panel = new JPanel(new MigLayout("insets 0", "[85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!][30!]"));
            contentPanel = new JPanel(new MigLayout("insets 5", "[85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!]"));

            // First header row: one calculate button per month, each row keyed by its month id.
            // The row wraps after the month with id 11.
            for (var month : this.periods) {
                var calculo = calculosByMonth.get(month.getName());
                var row = new PeriodRow(this,
                        month,
                        null,
                        closedStatusMap,
                        calculo,
                        optionalDeductionMode,
                        false);
                panel.add(GuiUtils.createButton(new CalculatePeriodListener(this, row, lic)), "align c" + (month.getId() == 11 ? ", wrap" : ""));
                this.rowsByMonth.put(month.getId(), row);
            }
            // Second header row: print buttons, in the same order and with the same wrap rule as
            // the calculate buttons.
            for (var month : this.periods) {
                var row = this.rowsByMonth.get(month.getId());
                panel.add(GuiUtils.createButton(new PrintAction2(this, row)), "align c" + (month.getId() == 11 ? ", wrap" : ""));
            }
            // Third header row: each period's contentPanel, then the totals column's panel,
            // aligned with the columns above.
            for (var month : this.periods) {
                panel.add(this.rowsByMonth.get(month.getId()).contentPanel, "align c");
            }
            panel.add(this.totalRow.contentPanel, "align c");
        } else {
            // Four fixed 110-pixel period columns plus the totals column.
            panel = new JPanel(new MigLayout("insets 0", "[110!] 15 [110!] 15 [110!] 15 [110!] 15 [110!][30!]"));
            contentPanel = new JPanel(new MigLayout("insets 5", "[110!] 15 [110!] 15 [110!] 15 [110!] 15 [110!]"));
            // Each period runs from a start month id to an end month id; for example, m1..m2
            // covers ids 0 to 2. Only the start months go into periods and rowsByMonth, so the
            // rows are keyed 0, 3, 6 and 9.
            NamedObject m1 = new NamedObject(0, "Enero");
            NamedObject m2 = new NamedObject(2, "Marzo");
            NamedObject m3 = new NamedObject(3, "Abril");
            NamedObject m4 = new NamedObject(5, "Junio");
            NamedObject m5 = new NamedObject(6, "Julio");
            NamedObject m6 = new NamedObject(8, "Septiembre");
            NamedObject m7 = new NamedObject(9, "Octubre");
            NamedObject m8 = new NamedObject(11, "Diciembre");

            this.periods.add(m1);
            this.periods.add(m3);
            this.periods.add(m5);
            this.periods.add(m7);

            var calculo1 = calculosByMonth.get(m1.getName());
            var row1 = new PeriodRow(this,
                    m1,
                    m2,
                    closedStatusMap,
                    calculo1,
                    optionalDeductionMode,
                    true);
            panel.add(GuiUtils.createButton(new CalculatePeriodListener(this, row1, lic)), "align c");
            this.rowsByMonth.put(m1.getId(), row1);

            var calculo2 = calculosByMonth.get(m3.getName());
            var row2 = new PeriodRow(this,
                    m3,
                    m4,
                    closedStatusMap,
                    calculo2,
                    optionalDeductionMode,
                    true);
            panel.add(GuiUtils.createButton(new CalculatePeriodListener(this, row2, lic)), "align c");
            this.rowsByMonth.put(m3.getId(), row2);

            var calculo3 = calculosByMonth.get(m5.getName());
            var row3 = new PeriodRow(this,
                    m5,
                    m6,
                    closedStatusMap,
                    calculo3,
                    optionalDeductionMode,
                    true);
            panel.add(GuiUtils.createButton(new CalculatePeriodListener(this, row3, lic)), "align c");
            this.rowsByMonth.put(m5.getId(), row3);

            var calculo4 = calculosByMonth.get(m7.getName());
            var row4 = new PeriodRow(this,
                    m7,
                    m8,
                    closedStatusMap,
                    calculo4,
                    optionalDeductionMode,
                    true);
            // The fourth calculate button ends the button row.
            panel.add(GuiUtils.createButton(new CalculatePeriodListener(this, row4, lic)), "align c, wrap");
            this.rowsByMonth.put(m7.getId(), row4);

            for (var month : this.periods) {
                var row = this.rowsByMonth.get(month.getId());
                // Wraps after id 9, the start of the last period.
                panel.add(GuiUtils.createButton(new PrintAction2(this, row)), "align c" + (month.getId() == 9 ? ", wrap" : ""));
            }
            for (var month : this.periods) {
                panel.add(this.rowsByMonth.get(month.getId()).contentPanel, "align c");
            }
            panel.add(this.totalRow.contentPanel, "align c, wrap");
        }

        // Rows that have no totals cell (lower limit through fixed fee) must wrap on the last
        // period's own cell instead. That cell has id 9 with four periods and 11 with monthly
        // columns.
        final int wrapAt = bimonthlyMode ? 9 : 11;
        topPanel.add(GuiUtils.createSimpleLabel("Ingresos Cobrados"));
        topPanel.add(createOperatorField("+"), "w 15!");
        // Every grid row follows one pattern: a label and operator in topPanel, one field per
        // period in contentPanel, then the totals field with 'wrap'. Both panels must receive rows
        // in the same order to stay level.
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).collectedIncome), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.collectedIncome), "growx, wrap");

        topPanel.add(GuiUtils.createBoldLabel("Total Ingresos"));
        topPanel.add(createOperatorField("="), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).totalIncome), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.totalIncome), "growx, wrap");

        // Itemised expenses appear only without optional-deduction mode. Otherwise a single
        // computed deduction row replaces all six.
        if (!optionalDeductionMode) {
            topPanel.add(GuiUtils.createSimpleLabel("Egresos Pagados"));
            topPanel.add(createOperatorField("+"), "w 15!");
            for (var month : this.periods) {
                contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).paidExpenses), "growx");
            }
            contentPanel.add(GuiUtils.setReadOnly(this.totalRow.paidExpenses), "growx, wrap");

            topPanel.add(GuiUtils.createSimpleLabel("IEPS Pagado"));
            topPanel.add(createOperatorField("+"), "w 15!");
            for (var month : this.periods) {
                contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).iepsPaid), "growx");
            }
            contentPanel.add(GuiUtils.setReadOnly(this.totalRow.iepsPaid), "growx, wrap");

            topPanel.add(GuiUtils.createSimpleLabel("ISH Pagado"));
            topPanel.add(createOperatorField("+"), "w 15!");
            for (var month : this.periods) {
                contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).ishPaid), "growx");
            }
            contentPanel.add(GuiUtils.setReadOnly(this.totalRow.ishPaid), "growx, wrap");

            topPanel.add(GuiUtils.createSimpleLabel("Otros Impuestos Pagado"));
            topPanel.add(createOperatorField("+"), "w 15!");
            for (var month : this.periods) {
                contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).otherTaxesPaid), "growx");
            }
            contentPanel.add(GuiUtils.setReadOnly(this.totalRow.otherTaxesPaid), "growx, wrap");

            topPanel.add(GuiUtils.createSimpleLabel("Gastos de Nómina"));
            topPanel.add(createOperatorField("+"), "w 15!");
            for (var month : this.periods) {
                contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).payrollExpenses), "growx");
            }
            contentPanel.add(GuiUtils.setReadOnly(this.totalRow.payrollExpenses), "growx, wrap");

            topPanel.add(GuiUtils.createSimpleLabel("Otras Deducciones"));
            topPanel.add(createOperatorField("+"), "w 15!");
            for (var month : this.periods) {
                // Other deductions stay editable per period. calculatePeriod turns an empty value
                // into zero and rejects negatives before adding it to the expenses.
                contentPanel.add(this.rowsByMonth.get(month.getId()).otherDeductions, "growx");
            }
            contentPanel.add(GuiUtils.setReadOnly(this.totalRow.otherDeductions), "growx, wrap");
        } else {
            // The label shows the same OPTIONAL_DEDUCTION_PERCENT that calculatePeriod applies to
            // income.
            var percent = FormatUtils.MillionFormat.format(AppHelpers.MonthNames.OPTIONAL_DEDUCTION_PERCENT);
            topPanel.add(GuiUtils.createSimpleLabel("Ded. Opcional " + percent + "%"));
            topPanel.add(createOperatorField("="), "w 15!");
            for (var month : this.periods) {
                contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).optionalDeduction), "growx");
            }
            contentPanel.add(GuiUtils.setReadOnly(this.totalRow.optionalDeduction), "growx, wrap");
        }

        topPanel.add(GuiUtils.createBoldLabel("Total Egresos"));
        topPanel.add(createOperatorField("="), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).totalExpenses), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.totalExpenses), "growx, wrap");

        topPanel.add(GuiUtils.createSimpleLabel("Utilidad Fiscal"));
        topPanel.add(createOperatorField("+"), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).fiscalProfit), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.fiscalProfit), "growx, wrap");

        // Lower limit through fixed fee are the tax-table figures of each period and get no totals
        // cell.
        topPanel.add(GuiUtils.createSimpleLabel("Límite Inferior"));
        topPanel.add(createOperatorField("-"), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).lowerLimit), "growx" + (month.getId() == wrapAt ? ", wrap" : ""));
        }

        topPanel.add(GuiUtils.createSimpleLabel("Base Excedente"));
        topPanel.add(createOperatorField("="), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).excessBase), "growx" + (month.getId() == wrapAt ? ", wrap" : ""));
        }

        topPanel.add(GuiUtils.createSimpleLabel("% Excedente"));
        topPanel.add(createOperatorField("x"), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).excessRate), "growx" + (month.getId() == wrapAt ? ", wrap" : ""));
        }

        topPanel.add(GuiUtils.createSimpleLabel("Excedente"));
        topPanel.add(createOperatorField("="), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).excess), "growx" + (month.getId() == wrapAt ? ", wrap" : ""));
        }

        topPanel.add(GuiUtils.createSimpleLabel("Cuota Fija"));
        topPanel.add(createOperatorField("+"), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).fixedFee), "growx" + (month.getId() == wrapAt ? ", wrap" : ""));
        }

        topPanel.add(GuiUtils.createBoldLabel("ISR Determinado"));
        topPanel.add(createOperatorField("="), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).isrDetermined), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.isrDetermined), "growx, wrap");

        topPanel.add(GuiUtils.createSimpleLabel("ISR Retenido"));
        topPanel.add(createOperatorField("-"), "w 15!");
        for (var month : this.periods) {
            // ISR withheld is editable per period. In calculatePeriod it is one of the amounts
            // taken off a positive ISR determined.
            contentPanel.add(this.rowsByMonth.get(month.getId()).isrWithheld, "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.isrWithheld), "growx, wrap");

        topPanel.add(GuiUtils.createSimpleLabel("Otros Acreditamientos"));
        topPanel.add(createOperatorField("-"), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(this.rowsByMonth.get(month.getId()).otherCredits, "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.otherCredits), "growx, wrap");

        topPanel.add(GuiUtils.createSimpleLabel("Sub. al Empleo"));
        topPanel.add(createOperatorField("-"), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(this.rowsByMonth.get(month.getId()).employmentSubsidyCredit, "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.employmentSubsidyCredit), "growx, wrap");

        topPanel.add(GuiUtils.createBoldLabel("ISR por Pagar"));
        // 'wrap 15' on the label side matches the 'wrap 15' on the values side, so the gap after
        // ISR por Pagar keeps labels level with their values.
        topPanel.add(createOperatorField("="), "w 15!, wrap 15");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).isrPayable), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.isrPayable), "growx, wrap 15");

        // The payroll figures from here down are copied by calculatePeriod from the service
        // result, without further arithmetic.
        topPanel.add(GuiUtils.createSimpleLabel("ISR Retenido"));
        topPanel.add(createOperatorField("="), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).isrWithheldSalaries), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.isrWithheldSalaries), "growx, wrap");

        topPanel.add(GuiUtils.createSimpleLabel("Subsidio al Empleo"));
        topPanel.add(createOperatorField("="), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).employmentSubsidy), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.employmentSubsidy), "growx, wrap");

        topPanel.add(GuiUtils.createSimpleLabel("Ret de ISR por Sueldos"));
        topPanel.add(createOperatorField("="), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).isrWithheldWages), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.isrWithheldWages), "growx, wrap");

        topPanel.add(GuiUtils.createSimpleLabel("Reintegro de ISR"));
        topPanel.add(createOperatorField("="), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).isrRefund), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.isrRefund), "growx, wrap");

        topPanel.add(GuiUtils.createSimpleLabel("Retención de IMSS"));
        topPanel.add(createOperatorField("="), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).imssWithholding), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.imssWithholding), "growx, wrap");

        topPanel.add(GuiUtils.createSimpleLabel("Retención de Infonavit"));
        topPanel.add(createOperatorField("="), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).infonavitWithholding), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.infonavitWithholding), "growx, wrap");

        topPanel.add(GuiUtils.createSimpleLabel("Retención de Fonacot"));
        topPanel.add(createOperatorField("="), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).fonacotWithholding), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.fonacotWithholding), "growx, wrap");

        topPanel.add(GuiUtils.createSimpleLabel("Per. Exentas"));
        topPanel.add(createOperatorField("="), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).exemptPayroll), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.exemptPayroll), "growx, wrap");

        topPanel.add(GuiUtils.createSimpleLabel("Per. Exentas Ded. al 47%"));
        topPanel.add(createOperatorField("="), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).exemptPayroll47), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.exemptPayroll47), "growx, wrap");

        topPanel.add(GuiUtils.createSimpleLabel("Per. Exentas Ded. al 53%"));
        topPanel.add(createOperatorField("="), "w 15!");
        for (var month : this.periods) {
            contentPanel.add(GuiUtils.setReadOnly(this.rowsByMonth.get(month.getId()).exemptPayroll53), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.exemptPayroll53), "growx, wrap");

        topPanel.add(GuiUtils.createSimpleLabel("ISR Efectivamente Pagado"));
        topPanel.add(createOperatorField("="), "w 15!, wrap 47");
        for (var month : this.periods) {
            // Effectively paid ISR is editable per period. The header note asks for ENTER after
            // typing it, and savePaidTax stores it for a calculated row.
            contentPanel.add(this.rowsByMonth.get(month.getId()).effectivePaidIsr, "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(this.totalRow.effectivePaidIsr), "growx, wrap");

        panel.setBorder(BorderFactory.createEmptyBorder());
        contentPanel.setBorder(BorderFactory.createEmptyBorder());

        // The header and label panes never show scrollbars. Their positions come from the values
        // pane, which is the only one the user scrolls.
        topScroll = GuiUtils.createNoBorderScroll(panel);
        topScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        topScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        labelsScroll = GuiUtils.createNoBorderScroll(topPanel);
        labelsScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        labelsScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        valuesScroll = GuiUtils.createNoBorderScroll(contentPanel);
        // Scrolls 16 pixels per arrow or wheel step instead of the default increment.
        valuesScroll.getVerticalScrollBar().setUnitIncrement(16);

        // Two-by-two layout: the 'ISR' title sits above the 160-pixel label column, and the
        // 73-pixel-high button header sits above the values pane.
        JPanel wrapperPanel = new JPanel(new MigLayout("insets 0", "[160!][fill,grow]", "[][fill,grow]"));
        wrapperPanel.add(GuiUtils.createBoldSizedLabel("ISR", 24));
        wrapperPanel.add(topScroll, "h 73!, wrap");
        wrapperPanel.add(labelsScroll, "top");
        wrapperPanel.add(valuesScroll, "top, grow");

        valuesScroll.getHorizontalScrollBar().addAdjustmentListener(new HorizontalSyncListener(this));
        valuesScroll.getVerticalScrollBar().addAdjustmentListener(new NumericInputHost(this));
        // Fills the totals column from whatever the rows hold after construction, so a freshly
        // loaded year shows totals before any calculation is run.
        recalculateTotals();
        return wrapperPanel;
    }

    /**
     * Read-only one-column field that shows the operator (+, -, =, x) linking a label to the row
     * before it.
     */
    private JComponent createOperatorField(final String value) {
        var field = GuiUtils.createTextField();
        field.setText(value);
        field.setColumns(1);
        GuiUtils.setNotFocusable(field);
        return GuiUtils.setReadOnly(field);
    }

    /**
     * Mirrors only the horizontal offset; y is pinned to 0, so the button header moves sideways
     * with the values and never vertically.
     */
    final void syncTopScroll() {
        var p = this.valuesScroll.getViewport().getViewPosition();
        var p2 = new Point(p.x, 0);
        this.topScroll.getViewport().setViewPosition(p2);
    }

    /**
     * Mirrors only the vertical offset; x is pinned to 0, so the label column scrolls up and down
     * with the values.
     */
    final void syncLabelsScroll() {
        var p = this.valuesScroll.getViewport().getViewPosition();
        var p2 = new Point(0, p.y);
        this.labelsScroll.getViewport().setViewPosition(p2);
    }

    /**
     * Sums each field over the periods in this.periods with bgAdd and writes the sums into
     * totalRow. The five tax-table fields are not summed, matching the grid, which has no totals
     * cell for them.
     */
    private void recalculateTotals() {
        var totalCollectedIncome = ZERO;
        var totalTotalIncome = ZERO;
        var totalPaidExpenses = ZERO;
        var totalIepsPaid = ZERO;
        var totalIshPaid = ZERO;
        var totalOtherTaxesPaid = ZERO;
        var totalPayrollExpenses = ZERO;
        var totalOtherDeductions = ZERO;
        var totalOptionalDeduction = ZERO;
        var totalTotalExpenses = ZERO;
        var totalFiscalProfit = ZERO;
        var totalIsrDetermined = ZERO;
        var totalIsrWithheld = ZERO;
        var totalOtherCredits = ZERO;
        var totalEmploymentSubsidyCredit = ZERO;
        var totalIsrPayable = ZERO;
        var totalIsrWithheldSalaries = ZERO;
        var totalEmploymentSubsidy = ZERO;
        var totalIsrWithheldWages = ZERO;
        var totalIsrRefund = ZERO;
        var totalImssWithholding = ZERO;
        var totalInfonavitWithholding = ZERO;
        var totalFonacotWithholding = ZERO;
        var totalExemptPayroll = ZERO;
        var totalExemptPayroll47 = ZERO;
        var totalExemptPayroll53 = ZERO;
        var totalEffectivePaidIsr = ZERO;

        for (var month : this.periods) {
            var row = this.rowsByMonth.get(month.getId());
            totalCollectedIncome = bgAdd(totalCollectedIncome, (BigDecimal) row.collectedIncome.getValue());
            totalTotalIncome = bgAdd(totalTotalIncome, (BigDecimal) row.totalIncome.getValue());
            // Expense fields are summed according to each row's mode, while totalRow's own flag
            // decides which totals are written. All rows of one build share that flag.
            if (!row.optionalDeductionMode) {
                totalPaidExpenses = bgAdd(totalPaidExpenses, (BigDecimal) row.paidExpenses.getValue());
                totalIepsPaid = bgAdd(totalIepsPaid, (BigDecimal) row.iepsPaid.getValue());
                totalIshPaid = bgAdd(totalIshPaid, (BigDecimal) row.ishPaid.getValue());
                totalOtherTaxesPaid = bgAdd(totalOtherTaxesPaid, (BigDecimal) row.otherTaxesPaid.getValue());
                totalPayrollExpenses = bgAdd(totalPayrollExpenses, (BigDecimal) row.payrollExpenses.getValue());
                totalOtherDeductions = bgAdd(totalOtherDeductions, (BigDecimal) row.otherDeductions.getValue());
            } else {
                totalOptionalDeduction = bgAdd(totalOptionalDeduction, (BigDecimal) row.optionalDeduction.getValue());
            }
            totalTotalExpenses = bgAdd(totalTotalExpenses, (BigDecimal) row.totalExpenses.getValue());
            totalFiscalProfit = bgAdd(totalFiscalProfit, (BigDecimal) row.fiscalProfit.getValue());
            totalIsrDetermined = bgAdd(totalIsrDetermined, (BigDecimal) row.isrDetermined.getValue());
            totalIsrWithheld = bgAdd(totalIsrWithheld, (BigDecimal) row.isrWithheld.getValue());
            totalOtherCredits = bgAdd(totalOtherCredits, (BigDecimal) row.otherCredits.getValue());
            totalEmploymentSubsidyCredit = bgAdd(totalEmploymentSubsidyCredit, (BigDecimal) row.employmentSubsidyCredit.getValue());
            totalIsrPayable = bgAdd(totalIsrPayable, (BigDecimal) row.isrPayable.getValue());
            totalIsrWithheldSalaries = bgAdd(totalIsrWithheldSalaries, (BigDecimal) row.isrWithheldSalaries.getValue());
            totalEmploymentSubsidy = bgAdd(totalEmploymentSubsidy, (BigDecimal) row.employmentSubsidy.getValue());
            totalIsrWithheldWages = bgAdd(totalIsrWithheldWages, (BigDecimal) row.isrWithheldWages.getValue());
            totalIsrRefund = bgAdd(totalIsrRefund, (BigDecimal) row.isrRefund.getValue());
            totalImssWithholding = bgAdd(totalImssWithholding, (BigDecimal) row.imssWithholding.getValue());
            totalInfonavitWithholding = bgAdd(totalInfonavitWithholding, (BigDecimal) row.infonavitWithholding.getValue());
            totalFonacotWithholding = bgAdd(totalFonacotWithholding, (BigDecimal) row.fonacotWithholding.getValue());
            totalExemptPayroll = bgAdd(totalExemptPayroll, (BigDecimal) row.exemptPayroll.getValue());
            totalExemptPayroll47 = bgAdd(totalExemptPayroll47, (BigDecimal) row.exemptPayroll47.getValue());
            totalExemptPayroll53 = bgAdd(totalExemptPayroll53, (BigDecimal) row.exemptPayroll53.getValue());
            totalEffectivePaidIsr = bgAdd(totalEffectivePaidIsr, (BigDecimal) row.effectivePaidIsr.getValue());
        }
        totalRow.collectedIncome.setValue(totalCollectedIncome);
        totalRow.totalIncome.setValue(totalTotalIncome);
        if (!this.totalRow.optionalDeductionMode) {
            totalRow.paidExpenses.setValue(totalPaidExpenses);
            totalRow.iepsPaid.setValue(totalIepsPaid);
            totalRow.ishPaid.setValue(totalIshPaid);
            totalRow.otherTaxesPaid.setValue(totalOtherTaxesPaid);
            totalRow.payrollExpenses.setValue(totalPayrollExpenses);
            totalRow.otherDeductions.setValue(totalOtherDeductions);
        } else {
            totalRow.optionalDeduction.setValue(totalOptionalDeduction);
        }

        totalRow.totalExpenses.setValue(totalTotalExpenses);
        totalRow.fiscalProfit.setValue(totalFiscalProfit);
        totalRow.isrDetermined.setValue(totalIsrDetermined);
        totalRow.isrWithheld.setValue(totalIsrWithheld);
        totalRow.otherCredits.setValue(totalOtherCredits);
        totalRow.employmentSubsidyCredit.setValue(totalEmploymentSubsidyCredit);
        totalRow.isrPayable.setValue(totalIsrPayable);
        totalRow.isrWithheldSalaries.setValue(totalIsrWithheldSalaries);
        totalRow.employmentSubsidy.setValue(totalEmploymentSubsidy);
        totalRow.isrWithheldWages.setValue(totalIsrWithheldWages);
        totalRow.isrRefund.setValue(totalIsrRefund);
        totalRow.imssWithholding.setValue(totalImssWithholding);
        totalRow.infonavitWithholding.setValue(totalInfonavitWithholding);
        totalRow.fonacotWithholding.setValue(totalFonacotWithholding);
        totalRow.exemptPayroll.setValue(totalExemptPayroll);
        totalRow.exemptPayroll47.setValue(totalExemptPayroll47);
        totalRow.exemptPayroll53.setValue(totalExemptPayroll53);
        totalRow.effectivePaidIsr.setValue(totalEffectivePaidIsr);
    }

    /**
     * After the Shift+Alt check and a confirmation, walks the periods in column order. For each,
     * it copies ISR por Pagar into the effectively paid field and saves the row's JSON through
     * updateCalculo.
     */
    private void assignPaidTax(ActionEvent mouseEvent) {
        // Only Shift+Alt copies each period's payable ISR into the effectively paid field
        boolean shiftDown = (mouseEvent.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK;
        boolean altDown = (mouseEvent.getModifiers() & ActionEvent.ALT_MASK) == ActionEvent.ALT_MASK;
        if (!(shiftDown && altDown)) {
            throw new RuntimeException("Pendiente para próximas actualizaciones");
        }
        if (JOptionPane.showConfirmDialog(getParentFrame(), "¿Continuar con la asignación del impuesto pagado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        var total = ZERO;
        for (var month : this.periods) {
            var row = this.rowsByMonth.get(month.getId());
            // Stops at the first period without a stored calculation. Later periods are left
            // unchanged even if they have one, and the total below counts only the periods
            // assigned before the stop.
            if (row.calculoId == 0) {
                break;
            }
            var taxPaid = safeBg((BigDecimal) row.isrPayable.getValue());
            row.effectivePaidIsr.setValue(taxPaid);
            total = bgAdd(total, taxPaid);

            var json = row.toJson();
            getContabilidadService().updateCalculo(row.calculoId, json.toString());
        }
        // The total is the sum assigned in this run, not a fresh sum of every period's field.
        this.totalRow.effectivePaidIsr.setValue(total);
        JOptionPane.showMessageDialog(getParentFrame(), "El impuesto efectivamente pagado ha sido asignado", "Información", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Validates the period, recomputes all of its figures from the service's direct calculation
     * and the editable inputs, stores them as JSON, and refreshes the totals. Each failed check
     * raises a RuntimeException with a Spanish message, leaving the row and stored data untouched.
     */
    private void calculatePeriod(final PeriodRow row) {
        var year = ((Number) this.yearSelector.getSelectedItem()).intValue();
        // Month ids are 0-based but the service takes 1-based months. For example, id 3 is checked
        // as month 4.
        if (getImpuestosService().isMonthClosed(year, row.startPeriod.getId() + 1)) {
            throw new RuntimeException("El mes '" + AppHelpers.MonthNames.getMonthName(row.startPeriod.getId()) + "' ha sido cerrado");
        }
        // For periods spanning several months, checks every later month up to endPeriod. For
        // example, start 3 and end 5 check i = 4 and 5 as months 5 and 6, while the message uses
        // the 0-based i for the month name.
        if (row.endPeriod != null) {
            for (int i = row.startPeriod.getId() + 1; i <= row.endPeriod.getId(); i++) {
                if (getImpuestosService().isMonthClosed(year, i + 1)) {
                    throw new RuntimeException("El mes '" + AppHelpers.MonthNames.getMonthName(i) + "' ha sido cerrado");
                }
            }
        }
        // Calculations must go in order: the row starting one month earlier (monthly) or three
        // months earlier must already be stored. For example, start 6 requires row 3. The first
        // period, id 0, has no predecessor.
        if (row.startPeriod.getId() > 0) {
            var month = (!row.bimonthly ? row.startPeriod.getId() - 1 : row.startPeriod.getId() - 3);
            var otherRow = this.rowsByMonth.get(month);
            if (otherRow.calculoId == 0) {
                throw new RuntimeException("El cálculo del mes anterior no ha sido realizado");
            }
        }

        // An existing calculation is only overwritten after the user confirms; cancelling leaves
        // everything as it was.
        if (row.calculoId > 0) {
            if (JOptionPane.showConfirmDialog(getParentFrame(), "¿Desea recalcular el periodo seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
        }

        // Empty editable inputs become zero before the negative checks below and before they are
        // used in the arithmetic.
        if (row.optionalDeductionMode == false && row.otherDeductions.getValue() == null) {
            row.otherDeductions.setValue(ZERO);
        }
        if (row.isrWithheld.getValue() == null) {
            row.isrWithheld.setValue(ZERO);
        }
        if (row.otherCredits.getValue() == null) {
            row.otherCredits.setValue(ZERO);
        }
        if (row.employmentSubsidyCredit.getValue() == null) {
            row.employmentSubsidyCredit.setValue(ZERO);
        }
        if (row.optionalDeductionMode == false && ltZero((BigDecimal) row.otherDeductions.getValue())) {
            throw new RuntimeException("El valor de 'Otras Deducciones' es negativo");
        }
        if (ltZero((BigDecimal) row.isrWithheld.getValue())) {
            throw new RuntimeException("El valor de 'ISR Retenido' es negativo");
        }
        if (ltZero((BigDecimal) row.otherCredits.getValue())) {
            throw new RuntimeException("El valor de 'Otros Acreditamientos' es negativo");
        }
        if (ltZero((BigDecimal) row.employmentSubsidyCredit.getValue())) {
            throw new RuntimeException("El valor de 'Sub. al Empleo' es negativo");
        }

        // The service is queried with the period's first month only. For example, start id 9 gives
        // October of the selected year.
        var calculo = getImpuestosService().getCalculoDirecto(YearMonth.of(year, row.startPeriod.getId() + 1), false);
        var totalIngresosCobrados = calculo.getIngresos();
        BigDecimal optionalDeduction = null;
        var isrWithheld = (BigDecimal) row.isrWithheld.getValue();
        var otherCredits = (BigDecimal) row.otherCredits.getValue();
        var employmentSubsidyCredit = (BigDecimal) row.employmentSubsidyCredit.getValue();
        BigDecimal totalEgresosPagados;
        // Without optional deduction, expenses are the service's expenses, IEPS, ISH, other taxes
        // and payroll, plus the user's other deductions. Otherwise the deduction is
        // OPTIONAL_DEDUCTION_PERCENT of collected income.
        if (!row.optionalDeductionMode) {
            var otherDeductions = safeBg((BigDecimal) row.otherDeductions.getValue());
            totalEgresosPagados = bgAdd(calculo.getEgresos(),
                    calculo.getIepsPagado(),
                    calculo.getIshPagado(),
                    calculo.getOtrosImpuestosPagado(),
                    calculo.getGastosNomina(),
                    otherDeductions);
        } else {
            optionalDeduction = bgAmountOfPercent(totalIngresosCobrados, AppHelpers.MonthNames.OPTIONAL_DEDUCTION_PERCENT);
            totalEgresosPagados = optionalDeduction;
        }
        var fiscalProfit = bgDel(totalIngresosCobrados, totalEgresosPagados);
        // The result array feeds the display from index 1 to 6: lower limit, excess base, excess
        // rate, excess, fixed fee and ISR determined. The period mode flag is passed as the row's
        // bimonthly setting.
        var isrCalc = AppHelpers.CfdiTaxUtils.calculateIsrRent(this.getIsrConfig(), year, row.bimonthly, fiscalProfit);
        var isrDetermined = isrCalc[6];
        // Withheld ISR, other credits and the subsidy credit are only taken off a positive ISR
        // determined. A negative result is floored at zero, so payable never goes below zero in
        // that branch.
        if (gtZero(isrDetermined)) {
            isrDetermined = bgDel(isrDetermined, isrWithheld, otherCredits, employmentSubsidyCredit);
            if (ltZero(isrDetermined)) {
                isrDetermined = ZERO;
            }
        }
        row.collectedIncome.setValue(calculo.getIngresos());
        row.totalIncome.setValue(totalIngresosCobrados);
        if (!row.optionalDeductionMode) {
            row.paidExpenses.setValue(calculo.getEgresos());
            row.iepsPaid.setValue(calculo.getIepsPagado());
            row.ishPaid.setValue(calculo.getIshPagado());
            row.otherTaxesPaid.setValue(calculo.getOtrosImpuestosPagado());
            row.payrollExpenses.setValue(calculo.getGastosNomina());
        } else {
            row.optionalDeduction.setValue(optionalDeduction);
        }
        row.totalExpenses.setValue(totalEgresosPagados);
        row.fiscalProfit.setValue(fiscalProfit);
        row.lowerLimit.setValue(isrCalc[1]);
        row.excessBase.setValue(isrCalc[2]);
        row.excessRate.setValue(isrCalc[3]);
        row.excess.setValue(isrCalc[4]);
        row.fixedFee.setValue(isrCalc[5]);
        // The grid shows the table's ISR determined unchanged, while ISR por Pagar gets the value
        // after credits and the zero floor.
        row.isrDetermined.setValue(isrCalc[6]);
        row.isrPayable.setValue(isrDetermined);
        row.isrWithheldSalaries.setValue(calculo.getIsrQueMeRetuvieron());
        row.employmentSubsidy.setValue(calculo.getSubsidioEmpleo());
        row.isrWithheldWages.setValue(calculo.getIsrRetenidoSueldos());
        row.isrRefund.setValue(calculo.getIsrReintegrado());
        row.imssWithholding.setValue(calculo.getImss());
        row.infonavitWithholding.setValue(calculo.getInfonavit());
        row.fonacotWithholding.setValue(calculo.getFonacot());
        row.exemptPayroll.setValue(calculo.getNominaExento());
        row.exemptPayroll47.setValue(calculo.getNominaExentoAl47());
        row.exemptPayroll53.setValue(calculo.getNominaExentoAl53());

        var json = row.toJson();
        // The first calculation creates the record named after the start month, matching the key
        // buildCalculationPanel uses to load it. setCalculo lets later runs update the same
        // record.
        if (row.calculoId == 0) {
            var dto = getContabilidadService().createCalculo("F", "Arrendamiento", year, row.startPeriod.getName(), null, json.toString());
            row.setCalculo(dto);
        } else {
            getContabilidadService().updateCalculo(row.calculoId, json.toString());
        }
        // Totals are refreshed only after the row is saved, so a failed check earlier never
        // changes the totals column.
        recalculateTotals();
        JOptionPane.showMessageDialog(getParentFrame(), "El cálculo ha terminado", "Información", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Opens the direct-calculation report for the period's first month, with 'Arrendamiento' as
     * its use. The period must have been calculated first.
     */
    private void openDetail(final PeriodRow row) {
        if (row.calculoId == 0) {
            throw new RuntimeException("No se ha realizado el cálculo del periodo");
        }
        var year = ((Number) this.yearSelector.getSelectedItem()).intValue();
        var params = new HashMap<String, Object>();
        params.put("aplicaPara", "Arrendamiento");
        params.put("mes", YearMonth.of(year, row.startPeriod.getId() + 1));
        getService(JasperReportService.class).showAwt(AppContext.CalculoImpuestosDirectoReport.class, params);
    }

    /**
     * Stores the row's effectively paid ISR. The total is re-summed from every period's current
     * field, so unsaved edits in other columns show in the total but only this row is persisted.
     */
    private void savePaidTax(final PeriodRow row) {
        if (row.calculoId == 0) {
            throw new RuntimeException("El cálculo no ha sido realizado, no puede guardar el impuesto efectivamente pagado");
        }
        var totalEffectivePaidIsr = ZERO;
        for (var month : this.periods) {
            var monthRow = this.rowsByMonth.get(month.getId());
            totalEffectivePaidIsr = bgAdd(totalEffectivePaidIsr, (BigDecimal) monthRow.effectivePaidIsr.getValue());
        }
        totalRow.effectivePaidIsr.setValue(totalEffectivePaidIsr);
        var json = row.toJson();
        getContabilidadService().updateCalculo(row.calculoId, json.toString());

        JOptionPane.showMessageDialog(getParentFrame(), "El cálculo ha sido guardado", "Información", JOptionPane.INFORMATION_MESSAGE);
    }
}
