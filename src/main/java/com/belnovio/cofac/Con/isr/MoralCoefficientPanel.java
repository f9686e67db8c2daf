/*
 * Shows and computes a year of monthly provisional ISR for a company taxed on a profit
 * coefficient, with one MonthForm per month kept in monthRows. Choosing a year or reloading swaps
 * contentPanel's child. buildContentOrMessage either builds the grid through buildMonthlyPanel,
 * which creates the twelve forms from stored JSON and lays out header, labels and values, or shows
 * a notice. recalculate, saveIsrPaid and showCoefficientReport each work on one form and read the
 * year from yearCombo; recalculate pulls service figures, accumulates from the previous month's
 * form through copyPreviousMonth and saves the month as JSON. exportExcel reads every form's
 * fields into a workbook without recalculating, and syncHorizontalScroll and syncVerticalScroll
 * copy the value grid's scroll position to the header and label viewports.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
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
import com.belnovio.common.querier.Filter;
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
import java.time.Month;
import java.time.YearMonth;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;

/**
 * Yearly panel for the monthly provisional ISR of a company taxed with a profit coefficient. One
 * MonthForm per month holds monthly and accumulated fields. recalculate fills a month from service
 * data plus entered values and stores it as JSON, and exportExcel copies the grid into a
 * spreadsheet.
 */
public class MoralCoefficientPanel extends AbstractFormPanel {
    /**
     * Holds boxed Integer years. Each build, recalculation, report and export casts the selected
     * item to Number, so anything added here must be numeric. All of them use whatever year is
     * selected at the moment they run, not a year stored when the grid was built.
     */
    JComboBox yearCombo;
    /**
     * Host for the year's content. Both the year listener and reloadData empty it and then put a
     * single child in its center: either the monthly grid or the disabled notice.
     */
    JPanel contentPanel;
    /**
     * Header pane with each month's buttons and status labels. It is replaced on every build and
     * has no scroll bars, so only syncHorizontalScroll moves it.
     */
    JScrollPane mainScroll;
    /**
     * Pane for the row labels and operators. It is replaced on every build and moved only
     * vertically, by syncVerticalScroll.
     */
    JScrollPane labelScroll;
    /**
     * Pane around the value grid, the only one of the three that the user scrolls. Both sync
     * methods read its view position.
     */
    JScrollPane detailScroll;
    /**
     * Filled only when buildMonthlyPanel runs, and each build replaces all twelve entries. It
     * stays empty while either option checked in buildContentOrMessage is off.
     */
    Map<Month, MonthForm> monthRows = new HashMap();

    /**
     * Returns a fixed title string that does not depend on the selected year or company.
     */
    @Override
    public String getTitle() {
        return "Impuestos » Persona Moral con Coeficiente";
    }

    /**
     * Returns a fixed description; like the title, it never changes with the selected year.
     */
    @Override
    public String getDescription() {
        return "Cálculo directo de ingresos/egresos para persona moral utilizando coeficiente de utilidad";
    }

    /**
     * Builds the top bar and an empty contentPanel. The grid is not built here: the default year
     * is selected before the listener is attached, so that selection fires nothing, and the first
     * grid comes from reloadData or from a later change of year.
     */
    @Override
    protected JComponent createFormContent() {
        // The combo starts empty and receives Integer years next; later code casts the selected
        // item back to Number.
        this.yearCombo = GuiUtils.createAutocompletionComboBox();
        // Taken once when the panel is created. The upper bound of range is exclusive, hence the
        // +1: in 2024 the combo lists 2024 down to 2014, eleven years, and the list is not
        // extended if the year changes while the panel stays open.
        YearMonth month = YearMonth.now();
        // Lists the years from 2014 to the current one, newest first.
        IntStream.range(2014, month.getYear() + 1).boxed().sorted(Comparator.reverseOrder()).forEach((integer) -> yearCombo.addItem(integer));
        // In January index 1, the previous year, is preselected; otherwise the current year is.
        this.yearCombo.setSelectedIndex(month.getMonth() == Month.JANUARY ? 1 : 0);
        // Row one holds the combo, the export button and the note, 15px apart, with the note's
        // column growing. Row two, 10px below, grows to fill the height and holds contentPanel.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[]15[]15[fill,grow]", "[]10[fill,grow]"));
        panel.add(this.yearCombo);
        // The export action is created with this panel; exportExcel on this class reads monthRows,
        // which is filled only once a grid has been built.
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAllAction(this))));
        // The note ends the first row with wrap, so contentPanel starts the second row.
        panel.add(GuiUtils.createBoldLabel("NOTA*: para guardar el impuesto efectivamente pagado, capture la cantidad y presione ENTER"), "wrap");
        this.contentPanel = new JPanel(new BorderLayout());
        // span makes contentPanel cross all three columns, and grow lets it take the remaining
        // space.
        panel.add(this.contentPanel, "span, grow");
        this.yearCombo.addItemListener((event) -> {
            // 1 is ItemEvent.SELECTED. The deselect event of the old item is ignored, so the grid
            // is rebuilt once per change.
            if (event.getStateChange() == ItemEvent.SELECTED) {
                // Failures while building, such as a service error or a year with no status
                // record, are reported in a dialog here instead of escaping the listener.
                try {
                    // The old content is dropped before the new one is built, so if building
                    // throws, contentPanel is left empty rather than showing the previous year.
                    this.contentPanel.removeAll();
                    this.contentPanel.setLayout(new BorderLayout());
                    // No year is passed; buildContentOrMessage and buildMonthlyPanel read the
                    // newly selected year from the combo themselves.
                    this.contentPanel.add(this.buildContentOrMessage(), "Center");
                    // updateUI reinstalls the look-and-feel delegate, which makes Swing lay out
                    // and repaint the panel with its new child.
                    this.contentPanel.updateUI();
                } catch (Exception e) {
                    // The trace goes to standard error before the dialog shows a message built
                    // from the same exception.
                    e.printStackTrace();
                    // Message type 0 is ERROR_MESSAGE.
                    JOptionPane.showMessageDialog(this.getWindow(), CatalogConstants.errorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
                }

            }
        });
        // The returned panel holds the combo, the button, the note and the still-empty
        // contentPanel.
        return panel;
    }

    /**
     * Refreshes for the current session. With a company selected it rebuilds the grid for the year
     * now in the combo; with none it disables the combo and leaves contentPanel empty.
     */
    @Override
    protected void reloadData() {
        // monthRows is cleared so forms from a previous build don't survive when no grid is built.
        this.yearCombo.setEnabled(this.getSession().isEmpresaSelected());
        this.monthRows.clear();
        this.contentPanel.removeAll();
        this.contentPanel.setLayout(new BorderLayout());
        // Without a selected company neither catalog option is queried, no forms are built and
        // monthRows stays empty.
        if (this.getSession().isEmpresaSelected()) {
            // Exceptions thrown while building propagate out of reloadData; the year listener is
            // the path that catches them and shows a dialog.
            this.contentPanel.add(this.buildContentOrMessage(), "Center");
        }

        this.contentPanel.updateUI();
    }

    /**
     * Picks between the grid and a notice. Both the year listener and reloadData call it, so both
     * paths show the same content for the same option state.
     */
    private JPanel buildContentOrMessage() {
        // Both options must be on. If either is off, only a notice is shown and no month forms are
        // built.
        boolean firstEnabled = getCatalogoDao().existePorClave("__334__");
        // Both options are checked again on every build, so switching one off takes effect at the
        // next year change or reload.
        boolean secondEnabled = getCatalogoDao().existePorClave("__346__");
        if (firstEnabled && secondEnabled) {
            return this.buildMonthlyPanel();
        } else {
            JPanel panel = new JPanel(new MigLayout());
            // The notice is a large bold label placed 50px from the left and top. Nothing else is
            // built on this path, so the three scroll fields keep whatever an earlier build set.
            panel.add(GuiUtils.createBoldSizedLabel("El cálculo provisional para personas morales con coeficiente no está habilitado", 20), "gapleft 50, gaptop 50");
            return panel;
        }
    }

    /**
     * Builds the whole grid for the year in the combo. Service data is fetched first: the status
     * record, the license and the stored calculations. Every row is then added by walking
     * Month.values() from January, so each row ends with December's cell, which carries the wrap
     * constraint; a row that skipped or added a month would shift every row after it.
     */
    private JPanel buildMonthlyPanel() {
        // Read from the combo on every build, so the grid always belongs to the year selected at
        // that moment.
        int year = ((Number)this.yearCombo.getSelectedItem()).intValue();
        // Takes the first status record for the year. An empty result throws before any of the
        // grid is built.
        Map monthStatusMap = CfdiReportUtils.monthStatusByMonth(getRecordService().listStatusEjercicio(year, 1).get(0), "Cerrado");
        // Fetched once per build and handed to each of the twelve calculate actions.
        LicenciaDto licenciaDto = this.getLicenseService().getLicencia();
        // Keyed by periodicidad, which the loop below looks up by the month name from
        // monthNameByMonth. Two calculations with the same periodicidad make toMap throw
        // IllegalStateException.
        Map<String, CalculoImpuestosDto> calculoMap = (Map)getCatalogoDao().calcularImpuestos(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.tipo", "P"), FilterFactory.eq("e.aplicapara", "Personas Morales"), FilterFactory.eq("e.anio", year)})).stream().collect(Collectors.toMap((obj) -> {
            return obj.getPeriodicidad();
        }, Function.identity()));
        // Twelve pairs of fixed 80px columns, monthly then accumulated, 2px apart within a pair
        // and 15px between months, plus a trailing 30px column. The value grid uses the same
        // twelve pairs, so the headers stay over their columns while the two scroll together.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!][30!]"));
        // Each row has two columns, label and operator, and wrap 2 starts a new row after each
        // pair. Every label row must line up with exactly one value row.
        JPanel labelsPanel = new JPanel(new MigLayout("insets 5, wrap 2", "[140!]0[20!]"));
        // These column specs must stay in step with the header panel's, or headers and values
        // drift apart horizontally.
        JPanel valuesPanel = new JPanel(new MigLayout("insets 5", "[80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!] 15 [80!]2[80!]"));
        // Month.values() runs January to December, which fixes the left-to-right order of all
        // twelve column pairs.
        Month[] months = Month.values();
        // count is always 12; months and count are reassigned before every loop below.
        int count = months.length;

        // index and month are shared by every loop in this method rather than declared per loop.
        int index;
        Month month;
        for(index = 0; index < count; ++index) {
            month = months[index];
            // The month's name is the key into calculoMap; a name with no stored calculation gives
            // null on the next line.
            String monthName = CatalogConstants.monthNameByMonth(month);
            CalculoImpuestosDto calculoImpuestosDto = calculoMap.get(monthName);
            // 0 is passed when the year has no stored calculation for this month.
            int id = calculoImpuestosDto != null ? calculoImpuestosDto.getId() : 0;
            // With no stored calculation the parser receives null, so the form starts from an
            // empty object.
            JSONObject values = VentaJsonUtils.parseJsonOrEmpty(calculoImpuestosDto != null ? calculoImpuestosDto.getValores() : null);
            // All twelve forms share the same status map. The id passed is the stored record's, or
            // 0 when the month has none.
            MonthForm monthForm = new MonthForm(this, month, monthStatusMap, id, values);
            // December's cell ends each row, so all twelve months must be in monthRows before the
            // loops below read it.
            panel.add(GuiUtils.createButton(new CalculateAction(this, monthForm, licenciaDto)), "align c");
            // The print button sits over the accumulated column of its month, and the calculate
            // button over the monthly column.
            panel.add(GuiUtils.createButton(new PrintAction(this, monthForm)), "align c" + (month == Month.DECEMBER ? ", wrap" : ""));
            // put replaces any form left from an earlier build, including one made for another
            // year.
            this.monthRows.put(month, monthForm);
        }

        // Every section below appends one label with its operator to labelsPanel and one row to
        // valuesPanel. Adding or removing a section means doing both, or labels stop matching
        // their values.
        months = Month.values();
        count = months.length;

        // Second header row: two status labels per month, one over each of its two columns.
        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            panel.add(monthForm.statusLabel, "align c");
            panel.add(monthForm.statusLabelAlt, "align c" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // First section. Public income is read-only in both columns: recalculate sets the monthly
        // value from the service and copyPreviousMonth sets the accumulated one.
        labelsPanel.add(GuiUtils.createSimpleLabel("Ingresos por Público"));
        // Every operator cell is pinned at 15px, inside the 20px operator column of labelsPanel.
        labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            // Fields wrapped in setReadOnly are filled by recalculate. Fields added without it are
            // the user's inputs.
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.publicIncome), "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.publicIncomeAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // Client income is read-only like public income and filled from the service's direct
        // income figure by recalculate.
        labelsPanel.add(GuiUtils.createSimpleLabel("Ingresos por Clientes"));
        labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.clientIncome), "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.clientIncomeAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // Exchange gain is typed by the user in the monthly column; recalculate rounds it to whole
        // units and rejects it when negative.
        labelsPanel.add(GuiUtils.createSimpleLabel("Ganancia Cambiaria"));
        labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(monthForm.exchangeGain, "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.exchangeGainAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // Yields are entered monthly and get the same rounding and sign check as exchange gain.
        labelsPanel.add(GuiUtils.createSimpleLabel("Rendimientos"));
        labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(monthForm.yieldIncome, "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.yieldAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // Other income is entered monthly and gets the same rounding and sign check.
        labelsPanel.add(GuiUtils.createSimpleLabel("Otros Ingresos"));
        labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(monthForm.otherIncome, "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.otherIncomeAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // Total income is computed in both columns: the month by recalculate and the year to date
        // by copyPreviousMonth.
        labelsPanel.add(GuiUtils.createSimpleLabel("Total Ingresos"));
        labelsPanel.add(this.createOperatorLabel("="), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.totalIncome), "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.totalIncomeAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // The coefficient shown is the one stored by the month's last recalculation, which for
        // January and February is the previous year's.
        labelsPanel.add(GuiUtils.createSimpleLabel("Coeficiente de Utilidad"));
        labelsPanel.add(this.createOperatorLabel("x"), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            // skip 1 leaves the monthly cell empty, so single-value rows land under the
            // accumulated column, the same as in the export.
            valuesPanel.add(GuiUtils.setReadOnly(this.monthRows.get(month).coefficient), "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // Fiscal utility is single-valued and already year to date, since recalculate multiplies
        // the accumulated income, not the month's.
        labelsPanel.add(GuiUtils.createBoldLabel("Utilidad Fiscal"));
        labelsPanel.add(this.createOperatorLabel("="), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            valuesPanel.add(GuiUtils.setReadOnly(this.monthRows.get(month).fiscalUtility), "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // Inventory is entered monthly; recalculate neither rounds nor sign-checks it, and only
        // its accumulated value reaches the taxable base.
        labelsPanel.add(GuiUtils.createSimpleLabel("Inventario Acumulable"));
        labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(monthForm.accumulableInventory, "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.inventoryAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // Fiscal losses are entered monthly; the accumulated sum is what recalculate subtracts
        // from the taxable base.
        labelsPanel.add(GuiUtils.createSimpleLabel("Pérdidas Fiscales"));
        labelsPanel.add(this.createOperatorLabel("-"), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(monthForm.fiscalLosses, "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.fiscalLossesAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // PTU paid is entered monthly, and its accumulated sum is subtracted from the taxable
        // base.
        labelsPanel.add(GuiUtils.createSimpleLabel("Pago de PTU"));
        labelsPanel.add(this.createOperatorLabel("-"), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(monthForm.ptuStimulus, "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.ptuStimulusAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // The taxable base is single-valued and floored at zero by recalculate.
        labelsPanel.add(GuiUtils.createBoldLabel("Base Gravable"));
        labelsPanel.add(this.createOperatorLabel("="), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            valuesPanel.add(GuiUtils.setReadOnly(this.monthRows.get(month).taxableBase), "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // The label formats the same constant that recalculate stores in taxRate, so label and
        // field show the same rate.
        labelsPanel.add(GuiUtils.createSimpleLabel("Tasa de Impuesto " + FormatUtils.ExcelFormat.format(CatalogConstants.thirty) + "%"));
        labelsPanel.add(this.createOperatorLabel("x"), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            valuesPanel.add(GuiUtils.setReadOnly(this.monthRows.get(month).taxRate), "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // Determined ISR is single-valued: the taxable base times the rate, rounded to whole
        // units.
        labelsPanel.add(GuiUtils.createBoldLabel("ISR Determinado"));
        labelsPanel.add(this.createOperatorLabel("="), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            valuesPanel.add(GuiUtils.setReadOnly(this.monthRows.get(month).determinedIsr), "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        labelsPanel.add(GuiUtils.createSimpleLabel("Pagos Prov Anteriores"));
        labelsPanel.add(this.createOperatorLabel("-"), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            // Up to 2020 each credit shows monthly and accumulated values, and January's previous
            // provisional payments are read-only. From 2021 each month has one editable value,
            // placed in the accumulated column.
            if (year <= 2020) {
                valuesPanel.add(month == Month.JANUARY ? GuiUtils.setReadOnly(monthForm.provisionalPayments) : monthForm.provisionalPayments, "growx");
                valuesPanel.add(GuiUtils.setReadOnly(monthForm.provisionalPaymentsAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
            } else {
                valuesPanel.add(monthForm.provisionalPayments, "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
            }
        }

        // Other credits follow the same year split as provisional payments, except that January
        // stays editable up to 2020.
        labelsPanel.add(GuiUtils.createSimpleLabel("Otros Acreditamientos"));
        labelsPanel.add(this.createOperatorLabel("-"), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            if (year <= 2020) {
                valuesPanel.add(monthForm.otherCredits, "growx");
                valuesPanel.add(GuiUtils.setReadOnly(monthForm.otherCreditsAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
            } else {
                valuesPanel.add(monthForm.otherCredits, "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
            }
        }

        labelsPanel.add(GuiUtils.createSimpleLabel("Sub. al Empleo"));
        labelsPanel.add(this.createOperatorLabel("-"), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            // Up to 2020 the subsidy is read-only in both columns because recalculate fills it
            // from payroll. From 2021 the user enters it.
            if (year <= 2020) {
                valuesPanel.add(GuiUtils.setReadOnly(monthForm.employmentSubsidy), "growx");
                valuesPanel.add(GuiUtils.setReadOnly(monthForm.employmentSubsidyAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
            } else {
                valuesPanel.add(monthForm.employmentSubsidy, "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
            }
        }

        // ISR compensated follows the same year split; from 2021 its accumulated sum moves to the
        // (ISR Comp Utilizado) row further down.
        labelsPanel.add(GuiUtils.createSimpleLabel("ISR Compensado"));
        labelsPanel.add(this.createOperatorLabel("-"), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            if (year <= 2020) {
                valuesPanel.add(monthForm.isrCompensation, "growx");
                valuesPanel.add(GuiUtils.setReadOnly(monthForm.isrCompensationAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
            } else {
                valuesPanel.add(monthForm.isrCompensation, "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
            }
        }

        // IVA compensated follows the same split; from 2021 its sum appears in the (IVA Comp
        // Utilizado) row.
        labelsPanel.add(GuiUtils.createSimpleLabel("IVA Compensado"));
        labelsPanel.add(this.createOperatorLabel("-"), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            if (year <= 2020) {
                valuesPanel.add(monthForm.ivaCompensation, "growx");
                valuesPanel.add(GuiUtils.setReadOnly(monthForm.ivaCompensationAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
            } else {
                valuesPanel.add(monthForm.ivaCompensation, "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
            }
        }

        // Other compensations follow the same split; from 2021 their sum appears in the (Otras
        // Comps Utilizado) row.
        labelsPanel.add(GuiUtils.createSimpleLabel("Otras Compensaciones"));
        labelsPanel.add(this.createOperatorLabel("-"), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            if (year <= 2020) {
                valuesPanel.add(monthForm.otherCompensations, "growx");
                valuesPanel.add(GuiUtils.setReadOnly(monthForm.otherCompensationsAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
            } else {
                valuesPanel.add(monthForm.otherCompensations, "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
            }
        }

        // ISR payable is single-valued and floored at zero by recalculate, so an excess of credits
        // shows as 0.
        labelsPanel.add(GuiUtils.createBoldLabel("ISR por Pagar"));
        // Up to 2020 the 15px gap follows this row. From 2021 it moves below the four extra rows.
        labelsPanel.add(this.createOperatorLabel("="), "w 15!" + (year <= 2020 ? ", wrap 15" : ""));
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            valuesPanel.add(GuiUtils.setReadOnly(this.monthRows.get(month).payable), "skip 1, growx" + (month == Month.DECEMBER ? (year <= 2020 ? ", wrap 15" : ", wrap") : ""));
        }

        // From 2021 the accumulated subsidy and compensations get rows of their own, because the
        // rows above then show only the month's value.
        if (year >= 2021) {
            // These four rows show accumulated fields that up to 2020 sit beside the monthly
            // values above. copyPreviousMonth sets them in every year; only where they are shown
            // changes.
            labelsPanel.add(GuiUtils.createSimpleLabel("(Sub. al Empleo Utilizado)"));
            labelsPanel.add(this.createOperatorLabel("="), "w 15!, wrap");
            months = Month.values();
            count = months.length;

            for(index = 0; index < count; ++index) {
                month = months[index];
                valuesPanel.add(GuiUtils.setReadOnly(this.monthRows.get(month).employmentSubsidyAcc), "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
            }

            labelsPanel.add(GuiUtils.createSimpleLabel("(ISR Comp Utilizado)"));
            labelsPanel.add(this.createOperatorLabel("="), "w 15!, wrap");
            months = Month.values();
            count = months.length;

            for(index = 0; index < count; ++index) {
                month = months[index];
                valuesPanel.add(GuiUtils.setReadOnly(this.monthRows.get(month).isrCompensationAcc), "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
            }

            labelsPanel.add(GuiUtils.createSimpleLabel("(IVA Comp Utilizado)"));
            labelsPanel.add(this.createOperatorLabel("="), "w 15!, wrap");
            months = Month.values();
            count = months.length;

            for(index = 0; index < count; ++index) {
                month = months[index];
                valuesPanel.add(GuiUtils.setReadOnly(this.monthRows.get(month).ivaCompensationAcc), "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
            }

            labelsPanel.add(GuiUtils.createSimpleLabel("(Otras Comps Utilizado)"));
            labelsPanel.add(this.createOperatorLabel("="), "w 15!, wrap 15");
            months = Month.values();
            count = months.length;

            for(index = 0; index < count; ++index) {
                month = months[index];
                valuesPanel.add(GuiUtils.setReadOnly(this.monthRows.get(month).otherCompensationsAcc), "skip 1, growx" + (month == Month.DECEMBER ? ", wrap 15" : ""));
            }
        }

        // From here down every row is payroll data from the service: the month is set by
        // recalculate and the sum by copyPreviousMonth. None of these rows feeds ISR payable.
        labelsPanel.add(GuiUtils.createSimpleLabel("ISR Que Retuve"));
        labelsPanel.add(this.createOperatorLabel("="), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.withheld), "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.withheldAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        labelsPanel.add(GuiUtils.createSimpleLabel("Ret de ISR por Sueldos"));
        labelsPanel.add(this.createOperatorLabel("="), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.salaries), "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.salariesAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        labelsPanel.add(GuiUtils.createSimpleLabel("Reintegro de ISR"));
        labelsPanel.add(this.createOperatorLabel("="), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.reinstated), "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.reinstatedAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        labelsPanel.add(GuiUtils.createSimpleLabel("Compensación de ISR"));
        labelsPanel.add(this.createOperatorLabel("="), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.compensated), "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.compensatedAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // Net salary withholding is derived in recalculate from three of the figures above rather
        // than read directly.
        labelsPanel.add(GuiUtils.createBoldLabel("ISR por Sueldos Neto"));
        labelsPanel.add(this.createOperatorLabel("="), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.netSalaries), "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.netSalariesAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // Shows the payroll subsidy as returned, unrounded; up to 2020 the Sub. al Empleo row
        // holds the same figure rounded, so the two can differ by rounding.
        labelsPanel.add(GuiUtils.createSimpleLabel("Subsidio al Empleo"));
        labelsPanel.add(this.createOperatorLabel("="), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.subsidy), "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.subsidyAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        labelsPanel.add(GuiUtils.createSimpleLabel("Retención de IMSS"));
        labelsPanel.add(this.createOperatorLabel("="), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.imss), "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.imssAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        labelsPanel.add(GuiUtils.createSimpleLabel("Retención de Infonavit"));
        labelsPanel.add(this.createOperatorLabel("="), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.infonavit), "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.infonavitAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        labelsPanel.add(GuiUtils.createSimpleLabel("Retención de Fonacot"));
        labelsPanel.add(this.createOperatorLabel("="), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.fonacot), "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.fonacotAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        labelsPanel.add(GuiUtils.createSimpleLabel("Per. Exentas"));
        labelsPanel.add(this.createOperatorLabel("="), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.exemptWorker), "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.exemptWorkerAcc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        labelsPanel.add(GuiUtils.createSimpleLabel("Per. Exentas Ded. al 47%"));
        labelsPanel.add(this.createOperatorLabel("="), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.exemptWorkerDed47), "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.exemptWorkerDed47Acc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        labelsPanel.add(GuiUtils.createSimpleLabel("Per. Exentas Ded. al 53%"));
        labelsPanel.add(this.createOperatorLabel("="), "w 15!");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.exemptWorkerDed53), "growx");
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.exemptWorkerDed53Acc), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // ISR paid is the only user field in the payroll block. The on-screen note tells users
        // that ENTER saves it, and saveIsrPaid recomputes its accumulated value.
        labelsPanel.add(GuiUtils.createSimpleLabel("ISR Efectivamente Pagado"));
        labelsPanel.add(this.createOperatorLabel("="), "w 15!, wrap 47");
        months = Month.values();
        count = months.length;

        for(index = 0; index < count; ++index) {
            month = months[index];
            MonthForm monthForm = this.monthRows.get(month);
            valuesPanel.add(monthForm.taxPaid, "growx");
            // December's wrap 10 leaves a 10px gap under the last value row.
            valuesPanel.add(GuiUtils.setReadOnly(monthForm.taxPaidAcc), "growx" + (month == Month.DECEMBER ? ", wrap 10" : ""));
        }

        // Both panels get empty borders, so no border offsets the header against the grid.
        panel.setBorder(BorderFactory.createEmptyBorder());
        valuesPanel.setBorder(BorderFactory.createEmptyBorder());
        // This header pane's view is moved only by syncHorizontalScroll.
        this.mainScroll = GuiUtils.createNoBorderScroll(panel);
        // 31 is HORIZONTAL_SCROLLBAR_NEVER and 21 is VERTICAL_SCROLLBAR_NEVER. The header and
        // label viewports are positioned only by syncHorizontalScroll and syncVerticalScroll.
        this.mainScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.mainScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        // Both scroll bars of the labels pane are turned off, as for the header.
        this.labelScroll = GuiUtils.createNoBorderScroll(labelsPanel);
        this.labelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.labelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        // The value grid keeps its default scroll bar policies, so it is the pane the user
        // scrolls.
        this.detailScroll = GuiUtils.createNoBorderScroll(valuesPanel);
        // Moves 16px per arrow or wheel step; the default unit increment is 1px.
        this.detailScroll.getVerticalScrollBar().setUnitIncrement(16);
        // The first column is a fixed 160px for the title and labels; the second grows for header
        // and grid. The second row grows to the remaining height.
        JPanel containerPanel = new JPanel(new MigLayout("insets 0", "[160!][fill,grow]", "[][fill,grow]"));
        // Top-left cell, above the labels column and beside the header.
        containerPanel.add(GuiUtils.createBoldSizedLabel("ISR", 24));
        // Fixed at 45px high, so the header row never takes space from the grid.
        containerPanel.add(this.mainScroll, "h 45!, wrap");
        // Labels and grid are both aligned to the top, so their first rows start at the same
        // height.
        containerPanel.add(this.labelScroll, "top");
        containerPanel.add(this.detailScroll, "top, grow");
        // The listeners receive this panel. Only the value grid has scroll bars, so scrolling it
        // is what moves the header and the labels.
        this.detailScroll.getHorizontalScrollBar().addAdjustmentListener(new TotalesScrollListener(this));
        // The vertical bar gets its own listener, separate from the horizontal one above, so each
        // axis is copied to a different pane.
        this.detailScroll.getVerticalScrollBar().addAdjustmentListener(new AnnualScrollListener(this));
        // The caller puts this container in the center of contentPanel.
        return containerPanel;
    }

    /**
     * A one-column, unfocusable, read-only text field instead of a label. Operator cells look like
     * the value fields beside them, and tabbing skips them.
     */
    private JComponent createOperatorLabel(String text) {
        JTextField field = GuiUtils.createTextField();
        field.setText(text);
        // One column keeps the preferred width small; the layout also pins the cell at 15px with w
        // 15!.
        field.setColumns(1);
        GuiUtils.setNotFocusable(field);
        return GuiUtils.setReadOnly(field);
    }

    /**
     * Copies only x and pins y at 0, so the one-row header follows horizontal scrolling alone.
     */
    final void syncHorizontalScroll() {
        // The value grid's viewport is the source position for both sync methods.
        Point viewPosition = this.detailScroll.getViewport().getViewPosition();
        Point point = new Point(viewPosition.x, 0);
        // Header and grid share the same column widths, so copying the same x lines up each header
        // with its values.
        this.mainScroll.getViewport().setViewPosition(point);
    }

    /**
     * Copies only y, so the labels column follows vertical scrolling alone.
     */
    final void syncVerticalScroll() {
        Point viewPosition = this.detailScroll.getViewport().getViewPosition();
        // Labels and grid rows line up only while every section adds exactly one label row and one
        // value row.
        Point point = new Point(0, viewPosition.y);
        this.labelScroll.getViewport().setViewPosition(point);
    }

    /**
     * Copies the grid as shown into an .xlsx temp file and opens it. It reads field values only
     * and never recalculates, and it relies on monthRows having been built. Any failure is
     * rethrown as a RuntimeException.
     */
    void exportExcel(ActionEvent event) {
        // Declared outside the try so the workbook block below can write to it.
        File tempFile;
        try {
            // The temp file is removed when the JVM exits. Failing to create it ends the export
            // before any workbook is built.
            tempFile = File.createTempFile("cofac_pmfe", ".xlsx");
            tempFile.deleteOnExit();
        } catch (IOException e) {
            e.printStackTrace();
            // The export stops here with the IOException as cause, before any workbook or company
            // lookup.
            throw new RuntimeException(e);
        }

        // The year decides the 2020/2021 row layout below, mirroring the screen.
        int year = ((Number) this.yearCombo.getSelectedItem()).intValue();
        // The company record is used only by writeReportHeader.
        EmpresaDto empresaDto = this.getGlobalService().findEmpresa(this.getSession().getEmpresaId());

        try {
            // The workbook is created for the temp file, but it is still written to that file
            // explicitly through a stream further down.
            Workbook workbook = ExcelHelper.createWorkbookForFile(tempFile);
            // These two fonts are set to blue. The money style built from greenFont marks computed
            // totals.
            Font boldGreenFont = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
            boldGreenFont.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
            Font greenFont = ExcelHelper.createFont(workbook, "Arial", 10, false, false);
            greenFont.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
            // The red, bright green and dark yellow fonts serve only the three month header styles
            // chosen by calculation state.
            Font boldRedFont = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
            boldRedFont.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
            Font boldBrightGreenFont = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
            boldBrightGreenFont.setColor(HSSFColor.HSSFColorPredefined.GREEN.getIndex());
            Font boldYellowFont = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
            boldYellowFont.setColor(HSSFColor.HSSFColorPredefined.DARK_YELLOW.getIndex());
            // boldCenterStyle is the operator style of the bold computed rows; centerStyle is used
            // for all other operators.
            CellStyle boldCenterStyle = workbook.createCellStyle();
            boldCenterStyle.setFont(ExcelHelper.createFont(workbook, "Arial", 10, true, false));
            boldCenterStyle.setAlignment(HorizontalAlignment.CENTER);
            CellStyle boldRedCenterStyle = workbook.createCellStyle();
            boldRedCenterStyle.setFont(boldRedFont);
            boldRedCenterStyle.setAlignment(HorizontalAlignment.CENTER);
            CellStyle boldBrightGreenCenterStyle = workbook.createCellStyle();
            boldBrightGreenCenterStyle.setFont(boldBrightGreenFont);
            boldBrightGreenCenterStyle.setAlignment(HorizontalAlignment.CENTER);
            CellStyle boldYellowCenterStyle = workbook.createCellStyle();
            boldYellowCenterStyle.setFont(boldYellowFont);
            boldYellowCenterStyle.setAlignment(HorizontalAlignment.CENTER);
            // boldStyle labels the computed rows; normalStyle labels the other rows and also
            // formats the coefficient values.
            CellStyle boldStyle = workbook.createCellStyle();
            boldStyle.setFont(ExcelHelper.createFont(workbook, "Arial", 10, true, false));
            CellStyle normalStyle = workbook.createCellStyle();
            normalStyle.setFont(ExcelHelper.createFont(workbook, "Arial", 10, false, false));
            CellStyle centerStyle = workbook.createCellStyle();
            centerStyle.setFont(ExcelHelper.createFont(workbook, "Arial", 10, false, false));
            centerStyle.setAlignment(HorizontalAlignment.CENTER);
            CellStyle moneyStyle = workbook.createCellStyle();
            // Built-in format 6 is currency with no decimals and negatives in red, matching the
            // whole-unit rounding in recalculate.
            moneyStyle.setDataFormat((short) 6);
            moneyStyle.setFont(ExcelHelper.createFont(workbook, "Arial", 10, false, false));
            CellStyle boldMoneyStyle = workbook.createCellStyle();
            boldMoneyStyle.setDataFormat((short) 6);
            boldMoneyStyle.setFont(ExcelHelper.createFont(workbook, "Arial", 10, true, false));
            // This blue money style marks total income, fiscal utility, taxable base, determined
            // ISR, ISR payable and net salaries.
            CellStyle greenMoneyStyle = workbook.createCellStyle();
            greenMoneyStyle.setDataFormat((short) 6);
            greenMoneyStyle.setFont(greenFont);
            CellStyle boldGreenMoneyStyle = workbook.createCellStyle();
            boldGreenMoneyStyle.setDataFormat((short) 6);
            boldGreenMoneyStyle.setFont(boldGreenFont);
            
            // A single sheet named ISR holds the whole report.
            Sheet sheet = ExcelHelper.createSheet(workbook, "ISR");
            
            // Widths are in 1/256 of a character: 22 characters for labels, 2 for the operator,
            // and 11 for each of the 24 month columns, 2 through 25.
            sheet.setColumnWidth(0, 256 * 22);
            // Column 1 holds the operator sign and is two characters wide.
            sheet.setColumnWidth( 1, 256 * 2);

            // The bound 26 covers the 24 month columns from 2 to 25.
            for( int i = 2; i < 26; i++ )
                sheet.setColumnWidth(i, 256 * 11);
            
            // The header helper writes the company data and both titles into the rows above row 6.
            ExcelHelper.writeReportHeader(workbook, sheet, empresaDto, "Persona Moral Coeficiente Utilidad", "Cálculo de Impuestos para el año " + year);
            
            // Rows above 6 are left to the report header written just before.
            int rowNum = 6;
            int colNum;
            
            // Row 6 holds the month headers; rowNum is then 7 for the first data row.
            Row row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            
            // Month columns start at 2, after label and operator. Each month takes two, so
            // December's accumulated value lands in column 25, the last one given a width.
            colNum = 2;            
                  
            for( Month month: Month.values() ) {
                // Every month's form must be in monthRows, which a built grid provides.
                MonthForm form = monthRows.get(month);
                
                // Red marks a month never calculated. A calculated month is green when
                // lockedByMonth marks it, yellow otherwise.
                CellStyle cellStyle = form.calcState > 0 ? (form.lockedByMonth.get(month) ? boldBrightGreenCenterStyle : boldYellowCenterStyle) : boldRedCenterStyle;
                
                // The month name goes over the monthly column and Acumulado over the accumulated
                // one, both in the state style.
                ExcelHelper.setCellStringStyled( row, colNum++, form.monthName(), cellStyle);                
                ExcelHelper.setCellStringStyled( row, colNum++, "Acumulado", cellStyle);
            }
            
            // Every data row resets colNum to 0 and writes label, operator, then 24 values. Rows
            // with one value per month must still advance colNum by two per month to stay aligned.
            colNum = 0;            
            // First data row. From here on each row reads the fields as the screen shows them,
            // with no recalculation.
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Ingresos por Público", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "+", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                // Every value passes through safeBg before writing, as recalculate does for
                // entered fields.
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.publicIncome.getValue()), moneyStyle);                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.publicIncomeAcc.getValue()), moneyStyle);                
            }
            
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Ingresos por Clientes", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "+", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.clientIncome.getValue()), moneyStyle);                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.clientIncomeAcc.getValue()), moneyStyle);                
            }

            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Ganancia Cambiaria", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "+", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.exchangeGain.getValue()), moneyStyle);                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.exchangeGainAcc.getValue()), moneyStyle);
            }

            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Rendimientos", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "+", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.yieldIncome.getValue()), moneyStyle);                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.yieldAcc.getValue()), moneyStyle);                
            }

            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Otros Ingresos", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "+", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.otherIncome.getValue()), moneyStyle);                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.otherIncomeAcc.getValue()), moneyStyle);                
            }
            
            // Computed rows use a bold label and operator and the blue money style.
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Total Ingresos", boldStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", boldCenterStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.totalIncome.getValue()), greenMoneyStyle);                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.totalIncomeAcc.getValue()), greenMoneyStyle);                
            }
            
            // The coefficient uses normalStyle, which sets no number format, so its decimals are
            // not cut the way format 6 would cut them.
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Coeficiente de Utilidad", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "x", centerStyle);
            
            for( Month month: Month.values() ) {
                // single-value rows leave the monthly column empty and fill only the accumulated one
                colNum++;
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.coefficient.getValue()), normalStyle);                
            }
            
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Utilidad Fiscal", boldStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", boldCenterStyle);
            
            for( Month month: Month.values() ) {
                colNum++;
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.fiscalUtility.getValue()), greenMoneyStyle);                
            }
            
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Inventario Acumulable", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "+", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.accumulableInventory.getValue()), moneyStyle);                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.inventoryAcc.getValue()), moneyStyle);
            }

            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Pérdidas Fiscales", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "-", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.fiscalLosses.getValue()), moneyStyle);                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.fiscalLossesAcc.getValue()), moneyStyle);
            }

            // Labelled PTU here while the screen says Pago de PTU; the values come from the same
            // fields.
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "PTU", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "-", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.ptuStimulus.getValue()), moneyStyle);                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.ptuStimulusAcc.getValue()), moneyStyle);
            }

            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Base Gravable", boldStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", boldCenterStyle);
            
            for( Month month: Month.values() ) {
                colNum++;
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.taxableBase.getValue()), greenMoneyStyle);                
            }

            // The label drops the percentage shown on screen. The cell holds the rate as stored,
            // 30 rather than 0.30, in the money format.
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Tasa de Impuesto ", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "x", centerStyle);
            
            for( Month month: Month.values() ) {
                colNum++;
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.taxRate.getValue()), moneyStyle);                
            }

            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "ISR Determinado", boldStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", boldCenterStyle);
            
            for( Month month: Month.values() ) {
                colNum++;
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.determinedIsr.getValue()), greenMoneyStyle);                
            }
            
            // Up to 2020 January's monthly value is written like any other month's, even though it
            // is read-only on screen.
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Pago Prov Anteriores", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "-", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                // Same split by year as the screen: up to 2020 monthly and accumulated values,
                // from 2021 the single entered value in the accumulated column.
                if( year <= 2020 ) {
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.provisionalPayments.getValue()), moneyStyle);                
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.provisionalPaymentsAcc.getValue()), moneyStyle);
                } else {
                        colNum++;
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.provisionalPayments.getValue()), moneyStyle);                
                }
            }
            
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Otros Acreditamientos", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "-", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                if( year <= 2020 ) {
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.otherCredits.getValue()), moneyStyle);                
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.otherCreditsAcc.getValue()), moneyStyle);
                } else {
                        colNum++;
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.otherCredits.getValue()), moneyStyle);                
                }
            }

            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Sub. al Empleo", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "-", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                if( year <= 2020 ) {
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.employmentSubsidy.getValue()), moneyStyle);                
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.employmentSubsidyAcc.getValue()), moneyStyle);
                } else {
                        colNum++;
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.employmentSubsidy.getValue()), moneyStyle);                
                }
            }

            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "ISR Compensado", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "-", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                if( year <= 2020 ) {
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.isrCompensation.getValue()), moneyStyle);                
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.isrCompensationAcc.getValue()), moneyStyle);
                } else {
                        colNum++;
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.isrCompensation.getValue()), moneyStyle);                
                }
            }
            
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "IVA Compensado", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "-", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                if( year <= 2020 ) {
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.ivaCompensation.getValue()), moneyStyle);                
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.ivaCompensationAcc.getValue()), moneyStyle);
                } else {
                        colNum++;
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.ivaCompensation.getValue()), moneyStyle);                
                }
            }

            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Otras Compensaciones", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "-", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                if( year <= 2020 ) {
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.otherCompensations.getValue()), moneyStyle);                
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.otherCompensationsAcc.getValue()), moneyStyle);
                } else {
                        colNum++;
                        ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.otherCompensations.getValue()), moneyStyle);                
                }
            }

            // ISR payable goes only in the accumulated column, like the other single-valued rows.
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "ISR por Pagar", boldStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", boldCenterStyle);
            
            for( Month month: Month.values() ) {
                colNum++;
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.payable.getValue()), greenMoneyStyle);                
            }

            // These four rows exist only from 2021, so in those years every row after them sits
            // four rows lower.
            if( year >= 2021 ) {
                colNum = 0;
                row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
                ExcelHelper.setCellStringStyled(row, colNum++, "(Sub. al Empleo Utilizado)", normalStyle);            
                ExcelHelper.setCellStringStyled(row, colNum++, "=", centerStyle);

                for( Month month: Month.values() ) {
                    colNum++;
                    MonthForm form = monthRows.get(month);

                    ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.employmentSubsidyAcc.getValue()), moneyStyle); 
                }

                colNum = 0;
                row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
                ExcelHelper.setCellStringStyled(row, colNum++, "(ISR Comp Utilizado)", normalStyle);            
                ExcelHelper.setCellStringStyled(row, colNum++, "=", centerStyle);

                for( Month month: Month.values() ) {
                    colNum++;
                    MonthForm form = monthRows.get(month);

                    ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.isrCompensationAcc.getValue()), moneyStyle); 
                }

                colNum = 0;
                row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
                ExcelHelper.setCellStringStyled(row, colNum++, "(IVA Comp Utilizado)", normalStyle);            
                ExcelHelper.setCellStringStyled(row, colNum++, "=", centerStyle);

                for( Month month: Month.values() ) {
                    colNum++;
                    MonthForm form = monthRows.get(month);

                    ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.ivaCompensationAcc.getValue()), moneyStyle); 
                }

                colNum = 0;
                row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
                ExcelHelper.setCellStringStyled(row, colNum++, "(Otras Comps Utilizado)", normalStyle);            
                ExcelHelper.setCellStringStyled(row, colNum++, "=", centerStyle);

                for( Month month: Month.values() ) {
                    colNum++;
                    MonthForm form = monthRows.get(month);

                    ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.otherCompensationsAcc.getValue()), moneyStyle); 
                }
            }

            // From here on every row writes both columns in all years, as the screen does.
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "ISR Que Retuve", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.withheld.getValue()), moneyStyle);
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.withheldAcc.getValue()), moneyStyle);
            }

            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Ret de ISR por Sueldos", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.salaries.getValue()), moneyStyle);
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.salariesAcc.getValue()), moneyStyle);
            }

            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Reintegro de ISR", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.reinstated.getValue()), moneyStyle);
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.reinstatedAcc.getValue()), moneyStyle);
            }

            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Compensación de ISR", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.compensated.getValue()), moneyStyle);
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.compensatedAcc.getValue()), moneyStyle);
            }

            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "ISR por Sueldos Neto", boldStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", boldCenterStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.netSalaries.getValue()), greenMoneyStyle);
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.netSalariesAcc.getValue()), greenMoneyStyle);
            }
            
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Subsidio al Empleo", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.subsidy.getValue()), moneyStyle);
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.subsidyAcc.getValue()), moneyStyle);
            }
            
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Retención de IMSS", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.imss.getValue()), moneyStyle);
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.imssAcc.getValue()), moneyStyle);
            }
            
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Retención de Infonavit", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.infonavit.getValue()), moneyStyle);
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.infonavitAcc.getValue()), moneyStyle);
            }
            
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Retención de Fonacot", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.fonacot.getValue()), moneyStyle);
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.fonacotAcc.getValue()), moneyStyle);
            }
            
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Percepciones Exentas", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.exemptWorker.getValue()), moneyStyle);
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.exemptWorkerAcc.getValue()), moneyStyle);
            }
            
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Percepciones Exentas Ded. al 47%", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.exemptWorkerDed47.getValue()), moneyStyle);
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.exemptWorkerDed47Acc.getValue()), moneyStyle);
            }
            
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "Percepciones Exentas Ded. al 53%", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.exemptWorkerDed53.getValue()), moneyStyle);
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.exemptWorkerDed53Acc.getValue()), moneyStyle);
            }
            
            // ISR paid: the entered amount and the sum that saveIsrPaid last computed.
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "ISR Efectivamente Pagado", normalStyle);            
            ExcelHelper.setCellStringStyled(row, colNum++, "=", centerStyle);
            
            for( Month month: Month.values() ) {
                MonthForm form = monthRows.get(month);
                
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.taxPaid.getValue()), moneyStyle);
                ExcelHelper.setCellDecimalStyled( row, colNum++, NumericUtils.safeBg(form.taxPaidAcc.getValue()), moneyStyle);
            }
            
            // The stream is closed in finally even when writing fails. Close errors are ignored,
            // and write errors abort before the file is opened.
            FileOutputStream output = null;
            
            // Opening a FileOutputStream on the file truncates it, so the workbook replaces
            // whatever the file held.
            try {
                output = new FileOutputStream(tempFile);
                // Writes the whole workbook to the stream in one call.
                workbook.write(output);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                if (output!= null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                } 
            }
            
            // Opened only after the stream is closed, so the viewer gets the complete file.
            GuiUtils.openFile(tempFile);
        } catch(Exception ex) {
            // The RuntimeException thrown by the write block lands here too and is wrapped again,
            // so the caller may see a RuntimeException whose cause is another RuntimeException.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Recomputes one month and saves it. It needs the month to be open and the coefficient of the
     * year it draws on to be stored. Every check throws before anything is saved, but the entered
     * fields may already have been rounded on screen by then. Accumulated values come from the
     * previous month's form as it stands, so months must be calculated in order. Recalculating a
     * month never updates any later month.
     */
    void recalculate(boolean preguntar, MonthForm monthForm) {
        // The year comes from the combo at call time; as long as no rebuild has happened since, it
        // is the year the forms were loaded for.
        int year = ((Number)this.yearCombo.getSelectedItem()).intValue();
        // A closed month can't be recalculated. The exception carries the month name to the
        // caller.
        if (getCatalogoDao().validarRangoPoliza(year, monthForm.month.getValue())) {
            throw new RuntimeException("El mes '" + monthForm.monthName() + "' ha sido cerrado");
        } else {
            // The dialog appears only when the month already has a saved calculation and preguntar
            // is true. Option type 2 is OK/Cancel and message type 3 is a question. Any answer
            // other than OK (0), including closing the dialog, leaves the month unchanged.
            if (monthForm.calcState > 0 && preguntar && JOptionPane.showConfirmDialog(this.getWindow(), "¿Desea recalcular el periodo seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
                // Cancelling returns before any rounding, so both the form and the stored record
                // stay unchanged.
                return;
            }

            // The option is read as a JSON object keyed by the year as a string. Each entry holds
            // the coefficient under "co".
            JSONObject coefficientsByYear = VentaJsonUtils.parseJsonOrEmpty(StringUtils.trimToNull(getCatalogoDao().nombrePorClave("__345__")));
            // January and February use the previous year's coefficient
            int _forYear = year;
            // Month.getValue() gives 1 for January and 2 for February; only these two months look
            // back a year.
            if (monthForm.month == Month.JANUARY || monthForm.month == Month.FEBRUARY) {
                _forYear = year - 1;
            }

            // The key is the plain decimal year, such as "2023".
            String forYear = Integer.toString(_forYear);
            // Example: January or February of 2024 need the key "2023", while March onward needs
            // "2024". The message names the year that was looked up.
            if (!coefficientsByYear.has(forYear)) {
                // Thrown after the closed-month check and the confirmation, but before any field
                // is touched.
                throw new RuntimeException("No se ha capturado el coeficiente de utilidad para el año " + _forYear);
            } else {
                // In org.json, getJSONObject throws JSONException when the entry is not an object,
                // and getBigDecimal throws when co is missing or cannot be read as a number.
                JSONObject yearData = coefficientsByYear.getJSONObject(forYear);
                BigDecimal coefficient = yearData.getBigDecimal("co");
                // Entered amounts are run through safeBg, rounded to whole units and written back.
                // The screen, the totals and the stored JSON therefore all carry the rounded
                // value, and rounding happens before the sign checks below.
                monthForm.exchangeGain.setValue(NumericUtils.bgRound(NumericUtils.safeBg(monthForm.exchangeGain.getValue()), 0));
                monthForm.yieldIncome.setValue(NumericUtils.bgRound(NumericUtils.safeBg(monthForm.yieldIncome.getValue()), 0));
                monthForm.otherIncome.setValue(NumericUtils.bgRound(NumericUtils.safeBg(monthForm.otherIncome.getValue()), 0));
                monthForm.provisionalPayments.setValue(NumericUtils.bgRound(NumericUtils.safeBg(monthForm.provisionalPayments.getValue()), 0));
                monthForm.otherCredits.setValue(NumericUtils.bgRound(NumericUtils.safeBg(monthForm.otherCredits.getValue()), 0));
				// Subsidy and the compensations are rounded here too, although up to 2020 the
				// subsidy is overwritten from payroll further down.
				monthForm.employmentSubsidy.setValue(NumericUtils.bgRound(NumericUtils.safeBg(monthForm.employmentSubsidy.getValue()), 0));
				monthForm.isrCompensation.setValue(NumericUtils.bgRound(NumericUtils.safeBg(monthForm.isrCompensation.getValue()), 0));
				monthForm.ivaCompensation.setValue(NumericUtils.bgRound(NumericUtils.safeBg(monthForm.ivaCompensation.getValue()), 0));
				monthForm.otherCompensations.setValue(NumericUtils.bgRound(NumericUtils.safeBg(monthForm.otherCompensations.getValue()), 0));
                // Only the first negative field is reported, so the order of these checks decides
                // which message the user sees. Negative entries are rejected, not clamped.
                if (NumericUtils.ltZero(monthForm.exchangeGain.getValue())) {
                    throw new RuntimeException("El valor de 'Ganancia Cambiaria' es negativo");
                } else if (NumericUtils.ltZero(monthForm.yieldIncome.getValue())) {
                    throw new RuntimeException("El valor de 'Rendimientos' es negativo");
                } else if (NumericUtils.ltZero(monthForm.otherIncome.getValue())) {
                    throw new RuntimeException("El valor de 'Otros Ingresos' es negativo");
                } else if (NumericUtils.ltZero(monthForm.provisionalPayments.getValue())) {
                    throw new RuntimeException("El valor de 'Pagos Provisionales' es negativo");
                } else if (NumericUtils.ltZero(monthForm.otherCredits.getValue())) {
                    throw new RuntimeException("El valor de 'Otros Acreditamientos' es negativo");
                } else {
					// From 2021 an empty subsidy becomes zero before use; up to 2020 the payroll
					// figure replaces it later anyway.
					if (year >= 2021 && monthForm.employmentSubsidy.getValue() == null)
						monthForm.employmentSubsidy.setValue(NumericUtils.ZERO);
                    if (NumericUtils.ltZero(monthForm.isrCompensation.getValue())) {
                        throw new RuntimeException("El valor de 'ISR Compensando' es negativo");
					} else if (NumericUtils.ltZero(monthForm.ivaCompensation.getValue())) {
                        throw new RuntimeException("El valor de 'IVA Compensando' es negativo");
					} else if (NumericUtils.ltZero(monthForm.otherCompensations.getValue())) {
						throw new RuntimeException("El valor de 'Otras Compensaciones' es negativo");
					} else {
                        // The month's invoice and payroll figures come from the service. Only
                        // public and client income are rounded here; the withholding figures are
                        // shown as returned.
                        CalculoDirectoDto directoDto = this.getCatalogoDao().calcularDirectoMesOtro(YearMonth.of(year, monthForm.month), false);
						// The service's public and client income are stored with no decimals, so
						// the monthly and accumulated totals are whole numbers as long as the
						// entered fields are too.
						BigDecimal ingresosPublico = NumericUtils.bgRound(directoDto.getPublico(), 0);                  
						BigDecimal ingresosDirectos = NumericUtils.bgRound(directoDto.getIngresos(), 0);
						// These three already hold the rounded values written back above.
						BigDecimal gananciaCambiaria = monthForm.exchangeGain.getValue();
						BigDecimal rendimientos = monthForm.yieldIncome.getValue();
						BigDecimal otrosIngresos = monthForm.otherIncome.getValue();
                        // Total income adds the two service figures to the three entered ones.
                        // Example: 100000 public + 50000 clients + 0 exchange + 200 yields + 0
                        // other = 150200.
                        BigDecimal totalIngresos = NumericUtils.bgAdd(ingresosPublico, ingresosDirectos, gananciaCambiaria, rendimientos, otrosIngresos);
						// These must be set before copyPreviousMonth, which accumulates from these
						// fields.
						monthForm.publicIncome.setValue(ingresosPublico);
						monthForm.clientIncome.setValue(ingresosDirectos);
                        monthForm.totalIncome.setValue(totalIngresos);
						// Up to 2020 the employment subsidy comes from payroll and overwrites
						// whatever the field held; it is read-only on screen in those years. From
						// 2021 the entered value is kept.
						if (year <= 2020)
							monthForm.employmentSubsidy.setValue(NumericUtils.bgRound(directoDto.getSubsidioEmpleo(), 0));
						// The withholding figures go in as returned, so their year-to-date sums
						// can carry decimals.
						monthForm.withheld.setValue(directoDto.getIsrQueRetuve());
						monthForm.salaries.setValue(directoDto.getIsrRetenidoSueldos());
						monthForm.reinstated.setValue(directoDto.getIsrReintegrado());
						monthForm.compensated.setValue(directoDto.getIsrCompensado());
                        // Net salary withholding is the retained amount less reinstated and
                        // compensated ISR. Example: 10000 − 500 − 1500 = 8000.
                        monthForm.netSalaries.setValue(CfdiReportUtils.subtractAmounts(directoDto.getIsrRetenidoSueldos(), directoDto.getIsrReintegrado(), directoDto.getIsrCompensado()));
						// subsidy keeps the raw payroll figure, while up to 2020 employmentSubsidy
						// holds the same figure rounded, so the two rows can differ by rounding.
						monthForm.subsidy.setValue(directoDto.getSubsidioEmpleo());
						monthForm.imss.setValue(directoDto.getImss());
						monthForm.infonavit.setValue(directoDto.getInfonavit());
						monthForm.fonacot.setValue(directoDto.getFonacot());
						monthForm.exemptWorker.setValue(directoDto.getNominaExento());
						monthForm.exemptWorkerDed47.setValue(directoDto.getNominaExentoAl47());
						monthForm.exemptWorkerDed53.setValue(directoDto.getNominaExentoAl53());
                        // This must run after every monthly value above is set and before the
                        // fiscal utility line, which reads totalIncomeAcc. January has no previous
                        // form, so its accumulated values start the year fresh.
                        this.copyPreviousMonth(monthForm.month == Month.JANUARY ? null : this.monthRows.get(monthForm.month.minus(1L)), monthForm);
                        // Fiscal utility applies the coefficient to year-to-date income, not to
                        // the month alone, and is rounded to whole units. Example: accumulated
                        // income 1000000 × coefficient 0.25 = 250000.
                        BigDecimal utilidadFiscal = NumericUtils.bgRound(NumericUtils.bgMuliply(monthForm.totalIncomeAcc.getValue(), coefficient), 0);
                        // The coefficient is shown as read from the option, without rounding.
                        monthForm.coefficient.setValue(coefficient);
						monthForm.fiscalUtility.setValue(utilidadFiscal);
                        // All three deductions are year to date, and each is passed through safeBg
                        // before the arithmetic.
                        BigDecimal acumulacionInventario = NumericUtils.safeBg(monthForm.inventoryAcc.getValue());
                        BigDecimal perdidasAcumulables = NumericUtils.safeBg(monthForm.fiscalLossesAcc.getValue());
						BigDecimal ptuPagado = NumericUtils.safeBg(monthForm.ptuStimulusAcc.getValue());
                        // Taxable base = fiscal utility + accumulated inventory − accumulated
                        // losses − accumulated PTU, floored at zero. Example: 250000 + 10000 −
                        // 30000 − 5000 = 225000. If losses make it negative, the stored base is 0.
                        BigDecimal baseGravable = NumericUtils.bgDel(NumericUtils.bgAdd(utilidadFiscal, acumulacionInventario), perdidasAcumulables, ptuPagado);
						if (NumericUtils.ltZero(baseGravable)) {
							// Example: a fiscal utility of 50000 with accumulated losses of 80000
							// gives −30000, so the base becomes 0 and the determined ISR is 0.
							baseGravable = NumericUtils.ZERO;
                        }

						monthForm.taxableBase.setValue(baseGravable);
						// The field shows the rate as a percentage while the product uses it
						// divided by 100. A rate of 30 becomes 0.30, and a base of 225000 then
						// gives 67500.
						BigDecimal taxRate = NumericUtils.bgDivide(CatalogConstants.thirty, NumericUtils.ONE_HUNDRED);
						// The field keeps 30 so that it reads as a percentage, while taxRate above
						// holds the fraction.
						monthForm.taxRate.setValue(CatalogConstants.thirty);
                        // A zero base skips the multiplication and stores an explicit zero.
                        if (NumericUtils.gtZero(baseGravable)) {
							monthForm.determinedIsr.setValue(NumericUtils.bgRound(NumericUtils.bgMuliply(baseGravable, taxRate), 0));
                        } else {
							monthForm.determinedIsr.setValue(NumericUtils.ZERO);
                        }

						// Read back from the field, so payable uses exactly the value shown.
						BigDecimal determinedIsr = monthForm.determinedIsr.getValue();
						// Up to 2020 every credit is taken year-to-date from its accumulated
						// field, which copyPreviousMonth has just refreshed. From 2021 only the
						// month's own entry counts. The screen layout and the export follow the
						// same split by year.
						BigDecimal pagosProvisionales = year <= 2020 ? CfdiReportUtils.readFieldAmount(monthForm.provisionalPaymentsAcc) : CfdiReportUtils.readFieldAmount(monthForm.provisionalPayments);
						BigDecimal otrosAcreditamientos = year <= 2020 ? CfdiReportUtils.readFieldAmount(monthForm.otherCreditsAcc) : CfdiReportUtils.readFieldAmount(monthForm.otherCredits);
						BigDecimal subsidioPagado = year <= 2020 ? CfdiReportUtils.readFieldAmount(monthForm.employmentSubsidyAcc) : CfdiReportUtils.readFieldAmount(monthForm.employmentSubsidy);
						BigDecimal isrCompensation = year <= 2020 ? CfdiReportUtils.readFieldAmount(monthForm.isrCompensationAcc) : CfdiReportUtils.readFieldAmount(monthForm.isrCompensation);
						BigDecimal ivaCompensation = year <= 2020 ? CfdiReportUtils.readFieldAmount(monthForm.ivaCompensationAcc) : CfdiReportUtils.readFieldAmount(monthForm.ivaCompensation);
						BigDecimal otherCompensations = year <= 2020 ? CfdiReportUtils.readFieldAmount(monthForm.otherCompensationsAcc) : CfdiReportUtils.readFieldAmount(monthForm.otherCompensations);
                        // ISR payable = determined ISR minus the six credits, floored at zero. Any
                        // excess credit is dropped, not stored. Example: 67500 − 40000 − 0 − 500 −
                        // 0 − 0 − 0 = 27000.
                        BigDecimal payable = NumericUtils.bgDel(determinedIsr, pagosProvisionales, otrosAcreditamientos, subsidioPagado, isrCompensation, ivaCompensation, otherCompensations);                        if (NumericUtils.ltZero(payable)) {
							// Example: a determined ISR of 20000 against 25000 of credits gives
							// −5000, which is stored as 0.
							payable = NumericUtils.ZERO;
                        }

						monthForm.payable.setValue(payable);
                        // This is serialized only after every field is set, so the stored JSON
                        // matches what the screen shows.
                        JSONObject monthlyJson = monthForm.toJson();
                        // calcState 0 means the month has no stored record, so the first save
                        // creates one and the returned id is passed to applyCalcStatus. Otherwise
                        // calcState is passed to the service as the id of the record to update.
                        if (monthForm.calcState == 0) {
                                // The record is saved under the combo year and the form's
                                // monthName(). buildMonthlyPanel later finds it by type, scope,
                                // year and the name given by monthNameByMonth.
                                int data = getRecordService().saveEjercicioCodigo("P", "Personas Morales", year, monthForm.monthName(), null, monthlyJson.toString());
													monthForm.applyCalcStatus(data);
                        } else {
                                // The whole month JSON is sent, not only the changed fields.
                                getRecordService().setEjercicioNota(monthForm.calcState, monthlyJson.toString());
                        }

                        // Reached only when none of the checks above threw.
                        JOptionPane.showMessageDialog(this.getWindow(), "El cálculo ha terminado", "Información", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        }
    }

    /**
     * Each accumulated field becomes the previous month's accumulated value plus this month's
     * value. With no previous form (January) it equals this month's value. Example: January public
     * income 100 and February 150 give a February accumulated value of 250. Later months are left
     * as they are, and the accumulated ISR paid is left to saveIsrPaid.
     */
    private void copyPreviousMonth(MonthForm prevForm, MonthForm current) {
        // Each line pairs an accumulated field with its own monthly field. A new accumulated field
        // needs a line here as well as a row on screen and one in the export.
        current.publicIncomeAcc.setValue(this.sumFields(prevForm != null ? prevForm.publicIncomeAcc : null, current.publicIncome));
        current.clientIncomeAcc.setValue(this.sumFields(prevForm != null ? prevForm.clientIncomeAcc : null, current.clientIncome));
        current.exchangeGainAcc.setValue(this.sumFields(prevForm != null ? prevForm.exchangeGainAcc : null, current.exchangeGain));
        current.yieldAcc.setValue(this.sumFields(prevForm != null ? prevForm.yieldAcc : null, current.yieldIncome));
        current.otherIncomeAcc.setValue(this.sumFields(prevForm != null ? prevForm.otherIncomeAcc : null, current.otherIncome));
        current.totalIncomeAcc.setValue(this.sumFields(prevForm != null ? prevForm.totalIncomeAcc : null, current.totalIncome));
        current.inventoryAcc.setValue(this.sumFields(prevForm != null ? prevForm.inventoryAcc : null, current.accumulableInventory));
        // Example: losses of 20000 in January and 10000 in February give February a
        // fiscalLossesAcc of 30000, which recalculate then subtracts from February's base.
        current.fiscalLossesAcc.setValue(this.sumFields(prevForm != null ? prevForm.fiscalLossesAcc : null, current.fiscalLosses));
        current.ptuStimulusAcc.setValue(this.sumFields(prevForm != null ? prevForm.ptuStimulusAcc : null, current.ptuStimulus));
        // The credit sums are kept in every year. From 2021 recalculate reads the monthly credits
        // instead, and only the subsidy sum and the three compensation sums stay visible, in the
        // Utilizado rows.
        current.provisionalPaymentsAcc.setValue(this.sumFields(prevForm != null ? prevForm.provisionalPaymentsAcc : null, current.provisionalPayments));
        current.otherCreditsAcc.setValue(this.sumFields(prevForm != null ? prevForm.otherCreditsAcc : null, current.otherCredits));
        current.employmentSubsidyAcc.setValue(this.sumFields(prevForm != null ? prevForm.employmentSubsidyAcc : null, current.employmentSubsidy));
        current.isrCompensationAcc.setValue(this.sumFields(prevForm != null ? prevForm.isrCompensationAcc : null, current.isrCompensation));
        current.ivaCompensationAcc.setValue(this.sumFields(prevForm != null ? prevForm.ivaCompensationAcc : null, current.ivaCompensation));
        current.otherCompensationsAcc.setValue(this.sumFields(prevForm != null ? prevForm.otherCompensationsAcc : null, current.otherCompensations));
        // Payroll sums from here down feed no tax figure; they are only shown and exported.
        current.withheldAcc.setValue(this.sumFields(prevForm != null ? prevForm.withheldAcc : null, current.withheld));
        current.salariesAcc.setValue(this.sumFields(prevForm != null ? prevForm.salariesAcc : null, current.salaries));
        current.reinstatedAcc.setValue(this.sumFields(prevForm != null ? prevForm.reinstatedAcc : null, current.reinstated));
        current.compensatedAcc.setValue(this.sumFields(prevForm != null ? prevForm.compensatedAcc : null, current.compensated));
        current.netSalariesAcc.setValue(this.sumFields(prevForm != null ? prevForm.netSalariesAcc : null, current.netSalaries));
        current.subsidyAcc.setValue(this.sumFields(prevForm != null ? prevForm.subsidyAcc : null, current.subsidy));
        current.imssAcc.setValue(this.sumFields(prevForm != null ? prevForm.imssAcc : null, current.imss));
        current.infonavitAcc.setValue(this.sumFields(prevForm != null ? prevForm.infonavitAcc : null, current.infonavit));
        current.fonacotAcc.setValue(this.sumFields(prevForm != null ? prevForm.fonacotAcc : null, current.fonacot));
        current.exemptWorkerAcc.setValue(this.sumFields(prevForm != null ? prevForm.exemptWorkerAcc : null, current.exemptWorker));
        current.exemptWorkerDed47Acc.setValue(this.sumFields(prevForm != null ? prevForm.exemptWorkerDed47Acc : null, current.exemptWorkerDed47));
        current.exemptWorkerDed53Acc.setValue(this.sumFields(prevForm != null ? prevForm.exemptWorkerDed53Acc : null, current.exemptWorkerDed53));
    }

    /**
     * A null prevField means there is no earlier month, so the current value is returned as is,
     * even when the field is empty. An earlier month that was never calculated contributes its
     * accumulated field as it stands.
     */
    private BigDecimal sumFields(BigDecimalTextField prevField, BigDecimalTextField currentField) {
        // Example: a previous accumulated value of 250 and a current value of 150 give 400.
        return prevField == null ? currentField.getValue() : NumericUtils.bgAdd(prevField.getValue(), currentField.getValue());
    }

    /**
     * Requires a saved calculation for the month. The report gets the selected year and this month
     * as a YearMonth.
     */
    void showCoefficientReport(MonthForm monthForm) {
        // calcState 0 means the month has no saved calculation, the same test recalculate uses to
        // choose between create and update.
        if (monthForm.calcState == 0) {
            throw new RuntimeException("No se ha realizado el cálculo del periodo");
        } else {
            int year = ((Number)this.yearCombo.getSelectedItem()).intValue();
            Map<String, Object> params = new HashMap();
            // The parameters name the scope, the report kind and the period.
            params.put("aplicaPara", "Personas Morales");
            params.put("tipo", "coeficiente");
            // For March of 2024 this passes the period 2024-03.
            params.put("mes", YearMonth.of(year, monthForm.month));
            // The report class and the parameters go to JasperReportService, which shows the
            // report.
            this.getBean(JasperReportService.class).showAwt(MonthlyTaxReport.class, params);
        }
    }

    /**
     * Only the accumulated ISR paid is recomputed, and the rest of the form is serialized as
     * shown, so any unsaved edits to this month's other fields are stored too. Later months keep
     * their old accumulated ISR paid until they are saved again.
     */
    void saveIsrPaid(MonthForm monthForm) {
        // ISR paid can only update an existing record, so a month that was never calculated is
        // refused.
        if (monthForm.calcState == 0) {
            throw new RuntimeException("El cálculo no ha sido realizado, no puede guardar el impuesto efectivamente pagado");
        } else {
            MonthForm prevForm = null;
            // January opens the year's accumulation, with no previous month.
            if (monthForm.month.getValue() > Month.JANUARY.getValue()) {
                // The previous month's form is used as it stands, whether or not it has been
                // saved.
                prevForm = this.monthRows.get(monthForm.month.minus(1L));
            }

            // Example: a March ISR paid of 5000 with a February accumulated value of 12000 gives
            // 17000.
            monthForm.taxPaidAcc.setValue(this.sumFields(prevForm != null ? prevForm.taxPaidAcc : null, monthForm.taxPaid));
            JSONObject json = monthForm.toJson();
            // calcState is the id of the record being updated, as in recalculate.
            getRecordService().setEjercicioNota(monthForm.calcState, json.toString());
            // Reached only when the update call returned without throwing.
            JOptionPane.showMessageDialog(this.getWindow(), "El cálculo ha sido guardado", "Información", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
