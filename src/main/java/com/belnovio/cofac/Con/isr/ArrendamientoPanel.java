/*
 * Shows a Swing screen that works out provisional ISR on lease income for one selected year,
 * period by period, lets the user type a few adjustments, saves each period's result, and exports
 * the whole grid to an Excel workbook. createFormContent builds a year selector. Changing the
 * year, like reloadData, rebuilds the grid through buildContentOrMessage and buildMonthlyPanel.
 * That build refills the shared fields periods, monthRows, totalRow and the three scroll panes.
 * calculateMonth, saveEffectivelyPaid, showDetail and exportToExcel all read those fields, so they
 * depend on a completed build. After a row changes, updateTotals sums the period rows into
 * totalRow. Three fixed-width panels (buttons header, labels, numbers) are laid out in matching
 * rows and columns, and only the numbers pane scrolls.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.facade.reports.MonthlyTaxReport;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Month;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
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
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;

/**
 * Plugs into AbstractFormPanel through getTitle, getDescription, createFormContent and reloadData.
 * Its package-private methods calculateMonth, showDetail, saveEffectivelyPaid, exportToExcel and
 * the two scroll-sync methods receive this panel's PeriodRow objects and state, which is why they
 * are not private. They report problems by throwing RuntimeException with a Spanish message
 * instead of showing a dialog themselves.
 */
public class ArrendamientoPanel extends AbstractFormPanel {
    /**
     * Holds Integer years only. Every calculation, export and report reads the selected item by
     * casting it to Number, so anything added here must stay numeric.
     */
    JComboBox yearSelector;
    /**
     * Emptied and refilled on every year change and every reload. Its single child is either the
     * "not enabled" message panel or the grid from buildMonthlyPanel.
     */
    JPanel calculoPanel;

    /**
     * Header pane with the calculate buttons, print buttons and status indicators. Like
     * summaryScroll and detailScroll, it is assigned only inside buildMonthlyPanel, so the sync
     * methods need that build to have run.
     */
    JScrollPane monthsScroll;
    /**
     * Pane holding the label and operator column, kept in vertical step with detailScroll by
     * syncVerticalScroll.
     */
    JScrollPane summaryScroll;
    /**
     * The only pane with scroll bars. The other two panes copy its view position, so they stay
     * aligned with its rows and columns.
     */
    JScrollPane detailScroll;

    /**
     * Ordered (first month, last month) pairs for the current grid. There are twelve single-month
     * pairs in the monthly layout, or four quarter pairs. This order fixes the column order on
     * screen and in Excel, and the order in which totals are summed.
     */
    List<Pair<Month, Month>> periods = new ArrayList<>();
    /**
     * Keyed by the first month of each period, so the April to June quarter sits under APRIL. A
     * lookup by any other month, such as MAY in the quarterly layout, returns null.
     */
    Map<Month, PeriodRow> monthRows = new HashMap<>();
    /**
     * Column that holds the sums of all period rows. It is built with null period, status map and
     * ISR record, and its fields are always added read-only, so only updateTotals and
     * saveEffectivelyPaid change it.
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
     * Builds only the fixed top bar and an empty calculoPanel. The grid appears when the year
     * selection changes or reloadData runs, so nothing is calculated here.
     */
    @Override
    protected JComponent createFormContent() {
        yearSelector = GuiUtils.createAutocompletionComboBox();
        YearMonth now = YearMonth.now();
        // Adds years from 2014 through the current year inclusive, newest first. In 2024, for
        // example, that gives the eleven items 2024, 2023, …, 2014.
        IntStream.range(2014, now.getYear() + 1).boxed().sorted(Comparator.reverseOrder()).forEach(y -> yearSelector.addItem(y));
        // In January the previous year (index 1) is preselected; in every other month the current
        // year (index 0) is preselected.
        yearSelector.setSelectedIndex(now.getMonth() == Month.JANUARY ? 1 : 0);
        JPanel content = new JPanel(new MigLayout("insets 0", "[]15[]15[fill,grow]",
            "[]10[fill,grow]"));
        content.add(yearSelector);
        // The export button's action is handed this panel, and exportToExcel writes the grid that
        // is currently loaded.
        content.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAnnualAction(this))));
        // This note tells the user to save the effectively paid tax by typing the amount and
        // pressing ENTER. saveEffectivelyPaid is the method in this class that writes
        // impuestoPagado to the period's record.
        content.add(GuiUtils.createBoldLabel("NOTA*: para guardar el impuesto efectivamente pagado, " +
            "capture la cantidad y presione ENTER"), "wrap");
        calculoPanel = new JPanel(new BorderLayout());
        content.add(calculoPanel, "span, grow");
        // JComboBox fires DESELECTED for the old item as well as SELECTED for the new one.
        // Checking for SELECTED rebuilds the grid once per change instead of twice.
        yearSelector.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                try {
                    // The old grid is removed before the new one is built. If building fails,
                    // calculoPanel stays empty rather than showing the previous year's numbers.
                    calculoPanel.removeAll();
                    calculoPanel.setLayout(new BorderLayout());
                    calculoPanel.add(buildContentOrMessage(), BorderLayout.CENTER);
                    // updateUI refreshes the look and feel of the replaced tree so the new
                    // children are laid out and painted.
                    calculoPanel.updateUI();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        return content;
    }

    @Override
    protected void reloadData() {
        yearSelector.setEnabled(getSessionContext().hasEmpresa());
        calculoPanel.removeAll();
        calculoPanel.setLayout(new BorderLayout());
        if (getSessionContext().hasEmpresa()) {
            calculoPanel.add(buildContentOrMessage(), BorderLayout.CENTER);
        }
        calculoPanel.updateUI();
    }

    /**
     * The grid is built only when the catalog has this key. Otherwise a large label says the
     * direct lease calculation from CFDI's is not enabled, and periods and monthRows keep whatever
     * the last build left in them.
     */
    private JPanel buildContentOrMessage() {
        if (!getCatalogoDao().existePorClave("__333__")) {
            JPanel panel = new JPanel(new MigLayout());
            panel.add(GuiUtils.createBoldSizedLabel("El cálculo provisional para " +
                "arrendamiento directo de CFDI's no está habilitado", 24), "gapleft 50, gaptop 50");
            return panel;
        } else {
            return buildMonthlyPanel();
        }
    }

    /**
     * Reads the configuration and the saved ISR records for the selected year. It then creates one
     * PeriodRow per period plus totalRow, lays their fields into the three panels, wires the
     * scroll synchronisation, and finishes with updateTotals so the total column reflects the
     * values loaded into the rows.
     */
    private JPanel buildMonthlyPanel() {
        // The cast assumes the selector holds Numbers; a null selection would fail here.
        int year = ((Number) yearSelector.getSelectedItem()).intValue();
        // Takes the first status record returned for the year with the argument 1. get(0) throws
        // IndexOutOfBoundsException when the list is empty. The resulting per-month Boolean map,
        // built with the status text "Cerrado", is handed to every period row.
        Map<Month, Boolean> aMonths = CfdiReportUtils.monthStatusByMonth(
            getRecordService().listStatusEjercicio(year, 1).get(0), "Cerrado");
        // Two catalog flags shape the grid. is360 chooses between the itemised expense rows and
        // the single optional-deduction row. isYear chooses between the quarterly layout and the
        // monthly one.
        boolean is360 = getCatalogoDao().existePorClave("__360__");
        boolean isYear = getCatalogoDao().existePorClave("__361__");
        LicenciaDto account = getSession().getLicencia();
        // periods and monthRows are shared with calculation, export and totals. Clearing them
        // keeps the previous year's rows from mixing into the new grid.
        periods.clear();
        monthRows.clear();

        // Loads this year's saved lease ISR records, filtered by type "F" and the year, and keys
        // them by periodicidad. Collectors.toMap throws IllegalStateException if two records share
        // a periodicidad. A period with no saved record gets a null isr in its PeriodRow.
        Map<String, CalculoImpuestosDto> isrTable = getCatalogoDao().calcularImpuestos(
            CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.tipo", "F"),
                FilterFactory.eq("e.aplicapara", "Arrendamiento"),
                FilterFactory.eq("e.anio", year)})).stream()
            .collect(Collectors.toMap(CalculoImpuestosDto::getPeriodicidad, Function.identity()));
        // Two columns: a 140-pixel label and a 20-pixel operator. With wrap 2, every label and
        // operator pair forms one row, matching one row of numbersPanel.
        JPanel taxesPanel = new JPanel(new MigLayout("insets 5, wrap 2",
            "[140!]0[20!]"));
        // The totals column gets the same is360 and isYear flags as the period rows. updateTotals
        // branches on its isAnnual flag when deciding which expense sums to write.
        totalRow = new PeriodRow(this, null, null, null, is360,
            isYear);

        JPanel taxesButtonsPanel;
        JPanel numbersPanel;
        // Monthly layout, with twelve periods of one month each.
        if (!isYear) {
            // Twelve fixed 85-pixel columns separated by 15-pixel gaps, plus a trailing 30-pixel
            // column for the totals status indicator. numbersPanel below has thirteen 85-pixel
            // columns: twelve months and the total.
            taxesButtonsPanel = new JPanel(new MigLayout("insets 0",
                "[85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 " +
                    "[85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!][30!]"));
            numbersPanel = new JPanel(new MigLayout("insets 5",
                "[85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 " +
                    "[85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!]"));
            // Month.values() runs January to December, so each pair has equal start and end and
            // the columns follow calendar order.
            for (Month month : Month.values()) {
                periods.add(Pair.of(month, month));
            }
            for (Pair<Month, Month> period : periods) {
                // The saved record is looked up by the name of the period's first month. That name
                // must match the periodicidad under which calculateMonth saves the record.
                CalculoImpuestosDto isr = isrTable.get(CatalogConstants.monthNameByMonth(period.getLeft()));
                PeriodRow periodRow = new PeriodRow(this, period, aMonths, isr, is360, false);
                // First header row: one calculate button per period. The wrap after December ends
                // this row, so the print buttons start a new one.
                taxesButtonsPanel.add(GuiUtils.createButton(new CalculateYearAction(this, periodRow,
                    account)), "align c" + (period.getLeft() == Month.DECEMBER ? ", wrap" : ""));
                monthRows.put(period.getLeft(), periodRow);
            }
            // Second header row: one print button per period, again wrapped after December.
            for (Pair<Month, Month> period : periods) {
                PeriodRow periodRow = monthRows.get(period.getLeft());
                taxesButtonsPanel.add(GuiUtils.createButton(new PrintYearAction(this, periodRow)),
                    "align c" + (period.getLeft() == Month.DECEMBER ? ", wrap" : ""));
            }
            // Third header row: each period's status indicator. The totals indicator goes last,
            // into the 30-pixel column.
            for (Pair<Month, Month> period : periods) {
                PeriodRow periodRow = monthRows.get(period.getLeft());
                taxesButtonsPanel.add(periodRow.statusIndicator, "align c");
            }
            taxesButtonsPanel.add(totalRow.statusIndicator, "align c");
        } else {
            // Quarterly layout: four 110-pixel columns plus the 30-pixel totals indicator column,
            // and five 110-pixel number columns (four quarters and the total).
            taxesButtonsPanel = new JPanel(new MigLayout("insets 0",
                "[110!] 15 [110!] 15 [110!] 15 [110!] 15 [110!][30!]"));
            numbersPanel = new JPanel(new MigLayout("insets 5",
                "[110!] 15 [110!] 15 [110!] 15 [110!] 15 [110!]"));
            // Quarters are stored by first and last month. Only the first month is used as the key
            // in monthRows and as the name for the ISR lookup.
            periods.add(Pair.of(Month.JANUARY, Month.MARCH));
            periods.add(Pair.of(Month.APRIL, Month.JUNE));
            periods.add(Pair.of(Month.JULY, Month.SEPTEMBER));
            periods.add(Pair.of(Month.OCTOBER, Month.DECEMBER));
            for (Pair<Month, Month> period : periods) {
                CalculoImpuestosDto isr = isrTable.get(CatalogConstants.monthNameByMonth(period.getLeft()));
                PeriodRow periodRow = new PeriodRow(this, period, aMonths, isr, is360, true);
                // The last quarter starts in October, so the header row wraps after the October
                // button.
                taxesButtonsPanel.add(GuiUtils.createButton(new CalculateYearAction(this, periodRow,
                    account)), "align c" + (period.getLeft() == Month.OCTOBER ? ", wrap" : ""));
                monthRows.put(period.getLeft(), periodRow);
            }
            for (Pair<Month, Month> period : periods) {
                PeriodRow periodRow = monthRows.get(period.getLeft());
                taxesButtonsPanel.add(GuiUtils.createButton(new PrintYearAction(this, periodRow)),
                    "align c" + (period.getLeft() == Month.OCTOBER ? ", wrap" : ""));
            }

            for (Pair<Month, Month> period : periods) {
                PeriodRow periodRow = monthRows.get(period.getLeft());
                taxesButtonsPanel.add(periodRow.statusIndicator, "align c");
            }
            // Here the totals indicator also ends its row with a wrap, unlike the monthly layout.
            taxesButtonsPanel.add(totalRow.statusIndicator, "align c, wrap");
        }

        // Each block below adds a label and operator to taxesPanel and one field per period plus a
        // total field to numbersPanel. Both panels must receive rows in the same order, or the
        // labels no longer line up with their numbers.
        taxesPanel.add(GuiUtils.createSimpleLabel("Ingresos Cobrados"));
        taxesPanel.add(createOperatorLabel("+"), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            // Fields wrapped in setReadOnly show computed values. Fields added without it further
            // down are the user's inputs.
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.ingresosCobrados), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.ingresosCobrados), "growx, wrap");

        taxesPanel.add(GuiUtils.createBoldLabel("Total Ingresos"));
        taxesPanel.add(createOperatorLabel("="), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.ingresosTotal), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.ingresosTotal), "growx, wrap");

        // The itemised expense rows appear only when is360 is false. Otherwise one
        // optional-deduction row takes their place, and updateTotals and calculateMonth make the
        // same split using each row's isAnnual flag.
        if (!is360) {
            taxesPanel.add(GuiUtils.createSimpleLabel("Egresos Pagados"));
            taxesPanel.add(createOperatorLabel("+"), "w 15!");
            for (Pair<Month, Month> period : periods) {
                PeriodRow periodRow = monthRows.get(period.getLeft());
                numbersPanel.add(GuiUtils.setReadOnly(periodRow.egresosPagados), "growx");
            }
            numbersPanel.add(GuiUtils.setReadOnly(totalRow.egresosPagados), "growx, wrap");

            taxesPanel.add(GuiUtils.createSimpleLabel("IEPS Pagado"));
            taxesPanel.add(createOperatorLabel("+"), "w 15!");
            for (Pair<Month, Month> period : periods) {
                PeriodRow periodRow = monthRows.get(period.getLeft());
                numbersPanel.add(GuiUtils.setReadOnly(periodRow.egresosIepsPagado), "growx");
            }
            numbersPanel.add(GuiUtils.setReadOnly(totalRow.egresosIepsPagado), "growx, wrap");

            taxesPanel.add(GuiUtils.createSimpleLabel("ISH Pagado"));
            taxesPanel.add(createOperatorLabel("+"), "w 15!");
            for (Pair<Month, Month> period : periods) {
                PeriodRow periodRow = monthRows.get(period.getLeft());
                numbersPanel.add(GuiUtils.setReadOnly(periodRow.egresosIshPagado), "growx");
            }
            numbersPanel.add(GuiUtils.setReadOnly(totalRow.egresosIshPagado), "growx, wrap");

            taxesPanel.add(GuiUtils.createSimpleLabel("Otros Impuestos Pagado"));
            taxesPanel.add(createOperatorLabel("+"), "w 15!");
            for (Pair<Month, Month> period : periods) {
                PeriodRow periodRow = monthRows.get(period.getLeft());
                numbersPanel.add(GuiUtils.setReadOnly(periodRow.egresosOtrosImpuestosPagado), "growx");
            }
            numbersPanel.add(GuiUtils.setReadOnly(totalRow.egresosOtrosImpuestosPagado), "growx, wrap");

            taxesPanel.add(GuiUtils.createSimpleLabel("Gastos de Nómina"));
            taxesPanel.add(createOperatorLabel("+"), "w 15!");
            for (Pair<Month, Month> period : periods) {
                PeriodRow periodRow = monthRows.get(period.getLeft());
                numbersPanel.add(GuiUtils.setReadOnly(periodRow.gastosNomina), "growx");
            }
            numbersPanel.add(GuiUtils.setReadOnly(totalRow.gastosNomina), "growx, wrap");

            taxesPanel.add(GuiUtils.createSimpleLabel("Otras Deducciones"));
            taxesPanel.add(createOperatorLabel("+"), "w 15!");
            for (Pair<Month, Month> period : periods) {
                PeriodRow periodRow = monthRows.get(period.getLeft());
                // Per-period Otras Deducciones is left editable. calculateMonth treats an empty
                // value as zero, rejects a negative one, and adds it to the expenses.
                numbersPanel.add(periodRow.otrasDeducciones, "growx");
            }
            numbersPanel.add(GuiUtils.setReadOnly(totalRow.otrasDeducciones), "growx, wrap");
        } else {
            // The label shows the percentage CatalogConstants.DEDUCCION_CIEGA formatted with
            // MillionFormat. calculateMonth takes that percentage of income as the period's
            // expenses.
            taxesPanel.add(GuiUtils.createSimpleLabel("Ded. Opcional "
                + FormatUtils.MillionFormat.format(CatalogConstants.DEDUCCION_CIEGA) + "%"));
            taxesPanel.add(createOperatorLabel("="), "w 15!");
            for (Pair<Month, Month> period : periods) {
                PeriodRow periodRow = monthRows.get(period.getLeft());
                numbersPanel.add(GuiUtils.setReadOnly(periodRow.deduccionCiega), "growx");
            }
            numbersPanel.add(GuiUtils.setReadOnly(totalRow.deduccionCiega), "growx, wrap");
        }

        taxesPanel.add(GuiUtils.createBoldLabel("Total Egresos"));
        taxesPanel.add(createOperatorLabel("="), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.egresosTotal), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.egresosTotal), "growx, wrap");

        taxesPanel.add(GuiUtils.createSimpleLabel("Utilidad Fiscal"));
        taxesPanel.add(createOperatorLabel("+"), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.utilidad), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.utilidad), "growx, wrap");

        // Límite Inferior through Cuota Fija have no total cell. The row therefore wraps after the
        // period whose last month is December, which is the December column in the monthly layout
        // and the October to December column in the quarterly one.
        taxesPanel.add(GuiUtils.createSimpleLabel("Límite Inferior"));
        taxesPanel.add(createOperatorLabel("-"), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.limiteInferior), "growx" + (period.getRight() == Month.DECEMBER ?
                    ", wrap" : ""));
        }

        taxesPanel.add(GuiUtils.createSimpleLabel("Base Excedente"));
        taxesPanel.add(createOperatorLabel("="), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.baseExcedente), "growx" + (period.getRight() == Month.DECEMBER ?
                ", wrap" : ""));
        }

        taxesPanel.add(GuiUtils.createSimpleLabel("% Excedente"));
        taxesPanel.add(createOperatorLabel("x"), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.porcentajeExcedente), "growx" + (period.getRight() == Month.DECEMBER ?
                ", wrap" : ""));
        }

        taxesPanel.add(GuiUtils.createSimpleLabel("Excedente"));
        taxesPanel.add(createOperatorLabel("="), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.excedente), "growx" + (period.getRight() == Month.DECEMBER ?
                ", wrap" : ""));
        }

        taxesPanel.add(GuiUtils.createSimpleLabel("Cuota Fija"));
        taxesPanel.add(createOperatorLabel("+"), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.cuotaFija), "growx" + (period.getRight() == Month.DECEMBER ?
                ", wrap" : ""));
        }

        taxesPanel.add(GuiUtils.createBoldLabel("ISR Determinado"));
        taxesPanel.add(createOperatorLabel("="), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.determinado), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.determinado), "growx, wrap");

        taxesPanel.add(GuiUtils.createSimpleLabel("ISR Retenido"));
        taxesPanel.add(createOperatorLabel("-"), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            // ISR Retenido is editable per period. calculateMonth subtracts it, together with
            // Otros Acreditamientos and Sub. al Empleo, from the determined ISR.
            numbersPanel.add(periodRow.retenido, "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.retenido), "growx, wrap");

        taxesPanel.add(GuiUtils.createSimpleLabel("Otros Acreditamientos"));
        taxesPanel.add(createOperatorLabel("-"), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            // Editable input. An empty value becomes zero when the period is calculated, and a
            // negative value aborts the calculation.
            numbersPanel.add(periodRow.otrosAcreditamientos, "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.otrosAcreditamientos), "growx, wrap");

        taxesPanel.add(GuiUtils.createSimpleLabel("Sub. al Empleo"));
        taxesPanel.add(createOperatorLabel("-"), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            // Editable input, handled like ISR Retenido when the period is calculated.
            numbersPanel.add(periodRow.subsidioEmpleoIsr, "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.subsidioEmpleoIsr), "growx, wrap");

        taxesPanel.add(GuiUtils.createBoldLabel("ISR por Pagar"));
        // The 15-pixel gap after ISR por Pagar is added on both sides ("wrap 15" here and on the
        // numbers row) so the sections below stay aligned.
        taxesPanel.add(createOperatorLabel("="), "w 15!, wrap 15");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.porPagar), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.porPagar), "growx, wrap 15");

        // From here down the rows show payroll and withholding figures copied from the calculation
        // result. They do not feed into ISR por Pagar.
        taxesPanel.add(GuiUtils.createSimpleLabel("ISR Retenido"));
        taxesPanel.add(createOperatorLabel("="), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.queMeRetuvieron), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.queMeRetuvieron), "growx, wrap");

        taxesPanel.add(GuiUtils.createSimpleLabel("Ret de ISR por Sueldos"));
        taxesPanel.add(createOperatorLabel("="), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.sueldos), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.sueldos), "growx, wrap");
        taxesPanel.add(GuiUtils.createSimpleLabel("Reintegro de ISR"));
        taxesPanel.add(createOperatorLabel("="), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.reintegrado), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.reintegrado), "growx, wrap");

        taxesPanel.add(GuiUtils.createSimpleLabel("Compensación de ISR"));
        taxesPanel.add(createOperatorLabel("="), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.compensado), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.compensado), "growx, wrap");

        taxesPanel.add(GuiUtils.createBoldLabel("ISR por Sueldos Neto"));
        taxesPanel.add(createOperatorLabel("="), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.sueldosNeto), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.sueldosNeto), "growx, wrap");

        taxesPanel.add(GuiUtils.createSimpleLabel("Subsidio al Empleo"));
        taxesPanel.add(createOperatorLabel("="), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.subsidioEmpleo), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.subsidioEmpleo), "growx, wrap");

        taxesPanel.add(GuiUtils.createSimpleLabel("Retención de IMSS"));
        taxesPanel.add(createOperatorLabel("="), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.imss), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.imss), "growx, wrap");

        taxesPanel.add(GuiUtils.createSimpleLabel("Retención de Infonavit"));
        taxesPanel.add(createOperatorLabel("="), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.infonavit), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.infonavit), "growx, wrap");

        taxesPanel.add(GuiUtils.createSimpleLabel("Retención de Fonacot"));
        taxesPanel.add(createOperatorLabel("="), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.fonacot), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.fonacot), "growx, wrap");

        taxesPanel.add(GuiUtils.createSimpleLabel("Per. Exentas"));
        taxesPanel.add(createOperatorLabel("="), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.perExentasTrabajador), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.perExentasTrabajador), "growx, wrap");

        taxesPanel.add(GuiUtils.createSimpleLabel("Per. Exentas Ded. al 47%"));
        taxesPanel.add(createOperatorLabel("="), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.perExentasTrabajadorDedAl47), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.perExentasTrabajadorDedAl47), "growx, wrap");

        taxesPanel.add(GuiUtils.createSimpleLabel("Per. Exentas Ded. al 53%"));
        taxesPanel.add(createOperatorLabel("="), "w 15!");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            numbersPanel.add(GuiUtils.setReadOnly(periodRow.perExentasTrabajadorDedAl53), "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.perExentasTrabajadorDedAl53), "growx, wrap");

        taxesPanel.add(GuiUtils.createSimpleLabel("ISR Efectivamente Pagado"));
        // This last label row carries a larger trailing gap than the others.
        taxesPanel.add(createOperatorLabel("="), "w 15!, wrap 47");
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            // ISR Efectivamente Pagado is editable per period. saveEffectivelyPaid recalculates
            // only its total and saves the row.
            numbersPanel.add(periodRow.impuestoPagado, "growx");
        }
        numbersPanel.add(GuiUtils.setReadOnly(totalRow.impuestoPagado), "growx, wrap");

        taxesButtonsPanel.setBorder(BorderFactory.createEmptyBorder());
        numbersPanel.setBorder(BorderFactory.createEmptyBorder());
        // The header and label panes have no scroll bars. They move only when syncHorizontalScroll
        // and syncVerticalScroll copy detailScroll's position into them.
        monthsScroll = GuiUtils.createNoBorderScroll(taxesButtonsPanel);
        monthsScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        monthsScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        summaryScroll = GuiUtils.createNoBorderScroll(taxesPanel);
        summaryScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        summaryScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        detailScroll = GuiUtils.createNoBorderScroll(numbersPanel);
        // Each arrow click or wheel step moves the numbers grid by 16 pixels instead of the
        // default single pixel.
        detailScroll.getVerticalScrollBar().setUnitIncrement(16);
        // The 160-pixel first column equals taxesPanel's 140-pixel labels plus its 20-pixel
        // operator column, so the header starts above the first number column.
        JPanel tablesPanel = new JPanel(new MigLayout("insets 0",
                "[160!][fill,grow]",
            "[][fill,grow]"));

        tablesPanel.add(GuiUtils.createBoldSizedLabel("ISR", 24));
        // The header pane is fixed at 73 pixels high, enough for the three rows of buttons and
        // indicators.
        tablesPanel.add(monthsScroll, "h 73!, wrap");
        tablesPanel.add(summaryScroll, "top");
        tablesPanel.add(detailScroll, "top, grow");
        // The header and label columns follow the scrolling of the numbers grid
        detailScroll.getHorizontalScrollBar().addAdjustmentListener(new ScrollRelayListener(this));
        // The vertical listener relays the numbers grid's vertical movement to the label column.
        detailScroll.getVerticalScrollBar().addAdjustmentListener(new DetalleScrollListener(this));
        // Totals are computed once the rows hold their loaded values, so the total column is
        // filled before the grid is shown.
        updateTotals();
        return tablesPanel;
    }

    /**
     * A one-column, read-only, non-focusable text field showing the arithmetic sign between a
     * label and its numbers. Because it cannot take focus, tabbing skips it.
     */
    private JComponent createOperatorLabel(String op) {
        JTextField textField = GuiUtils.createTextField();
        textField.setText(op);
        textField.setColumns(1);
        GuiUtils.setNotFocusable(textField);
        return GuiUtils.setReadOnly(textField);
    }

    /**
     * Copies only the x offset of the numbers viewport into the header viewport, with y fixed at
     * 0. Scrolling the numbers sideways by 200 pixels therefore shifts the button row by 200
     * pixels and leaves it vertically still.
     */
    final void syncHorizontalScroll() {
        Point v = detailScroll.getViewport().getViewPosition();
        Point p = new Point(v.x, 0);
        monthsScroll.getViewport().setViewPosition(p);
    }

    /**
     * Copies only the y offset into the label viewport, with x fixed at 0, so the labels follow
     * the numbers up and down and never sideways.
     */
    final void syncVerticalScroll() {
        Point v = detailScroll.getViewport().getViewPosition();
        Point p = new Point(0, v.y);
        summaryScroll.getViewport().setViewPosition(p);
    }

    /**
     * Recomputes every total that has a total cell, adding up each period row's current field
     * values in period order with NumericUtils.bgAdd starting from zero. Límite Inferior, Base
     * Excedente, % Excedente, Excedente and Cuota Fija are not summed, matching the layout, which
     * gives them no total cell.
     */
    private void updateTotals() {
        BigDecimal totalIngresosCobrados = NumericUtils.ZERO;
        BigDecimal totalIngresos = NumericUtils.ZERO;
        BigDecimal totalEgresosPagados = NumericUtils.ZERO;
        BigDecimal totalEgresosIepsPagado = NumericUtils.ZERO;
        BigDecimal totalEgresosIshPagado = NumericUtils.ZERO;
        BigDecimal totalEgresosOtrosImpuestosPagado = NumericUtils.ZERO;
        BigDecimal totalGastosNomina = NumericUtils.ZERO;
        BigDecimal totalOtrasDeducciones = NumericUtils.ZERO;
        BigDecimal totalDeduccionCiega = NumericUtils.ZERO;
        BigDecimal totalEgresos = NumericUtils.ZERO;
        BigDecimal totalUtilidad = NumericUtils.ZERO;
        BigDecimal totalISR = NumericUtils.ZERO;
        BigDecimal totalRetenido = NumericUtils.ZERO;
        BigDecimal totalOtrosAcreditamientos = NumericUtils.ZERO;
        BigDecimal totalSubsidioEmpleoISR = NumericUtils.ZERO;
        BigDecimal totalPorPagar = NumericUtils.ZERO;
        BigDecimal totalQueMeRetuvieron = NumericUtils.ZERO;
        BigDecimal totalIsrSueldosReintegrado = NumericUtils.ZERO;
        BigDecimal totalIsrSueldosCompensado = NumericUtils.ZERO;
        BigDecimal totalSueldos = NumericUtils.ZERO;
        BigDecimal totalSueldosNeto = NumericUtils.ZERO;
        BigDecimal totalSubsidioEmpleo = NumericUtils.ZERO;
        BigDecimal totalImss = NumericUtils.ZERO;
        BigDecimal totalInfonavit = NumericUtils.ZERO;
        BigDecimal totalFonacot = NumericUtils.ZERO;
        BigDecimal totalPerExentasTrabajador = NumericUtils.ZERO;
        BigDecimal totalPerExentasTrabajadorDedAl47 = NumericUtils.ZERO;
        BigDecimal totalPerExentasTrabajadorDedAl53 = NumericUtils.ZERO;
        BigDecimal totalImpuestoPagado = NumericUtils.ZERO;
        for (Pair<Month, Month> period : periods) {
            PeriodRow periodRow = monthRows.get(period.getLeft());
            totalIngresosCobrados = NumericUtils.bgAdd(totalIngresosCobrados,
                periodRow.ingresosCobrados.getValue());
            totalIngresos = NumericUtils.bgAdd(totalIngresos,
                periodRow.ingresosTotal.getValue());
            // A row with isAnnual set contributes only its optional deduction. Any other row
            // contributes the five itemised expense fields and Otras Deducciones.
            if (!periodRow.isAnnual) {
                totalEgresosPagados = NumericUtils.bgAdd(totalEgresosPagados,
                    periodRow.egresosPagados.getValue());
                totalEgresosIepsPagado = NumericUtils.bgAdd(totalEgresosIepsPagado,
                    periodRow.egresosIepsPagado.getValue());
                totalEgresosIshPagado = NumericUtils.bgAdd(totalEgresosIshPagado,
                    periodRow.egresosIshPagado.getValue());
                totalEgresosOtrosImpuestosPagado = NumericUtils.bgAdd(totalEgresosOtrosImpuestosPagado,
                    periodRow.egresosOtrosImpuestosPagado.getValue());
                totalGastosNomina = NumericUtils.bgAdd(totalGastosNomina,
                    periodRow.gastosNomina.getValue());
                totalOtrasDeducciones = NumericUtils.bgAdd(totalOtrasDeducciones,
                    periodRow.otrasDeducciones.getValue());
            } else {
                totalDeduccionCiega = NumericUtils.bgAdd(totalDeduccionCiega,
                    periodRow.deduccionCiega.getValue());
            }
            // Total Egresos and the later sums are added for every row, whichever expense mode it
            // uses.
            totalEgresos = NumericUtils.bgAdd(totalEgresos,
                periodRow.egresosTotal.getValue());
            totalUtilidad = NumericUtils.bgAdd(totalUtilidad,
                periodRow.utilidad.getValue());
            totalISR = NumericUtils.bgAdd(totalISR,
                periodRow.determinado.getValue());
            totalRetenido = NumericUtils.bgAdd(totalRetenido,
                periodRow.retenido.getValue());
            totalOtrosAcreditamientos = NumericUtils.bgAdd(totalOtrosAcreditamientos,
                periodRow.otrosAcreditamientos.getValue());
            totalSubsidioEmpleoISR = NumericUtils.bgAdd(totalSubsidioEmpleoISR,
                periodRow.subsidioEmpleoIsr.getValue());
            totalPorPagar = NumericUtils.bgAdd(totalPorPagar,
                periodRow.porPagar.getValue());
            totalQueMeRetuvieron = NumericUtils.bgAdd(totalQueMeRetuvieron,
                periodRow.queMeRetuvieron.getValue());
            totalSueldos = NumericUtils.bgAdd(totalSueldos,
                periodRow.sueldos.getValue());
            totalIsrSueldosReintegrado = NumericUtils.bgAdd(totalIsrSueldosReintegrado,
                periodRow.reintegrado.getValue());
            totalIsrSueldosCompensado = NumericUtils.bgAdd(totalIsrSueldosCompensado,
                periodRow.compensado.getValue());
            totalSueldosNeto = NumericUtils.bgAdd(totalSueldosNeto,
                periodRow.sueldosNeto.getValue());
            totalSubsidioEmpleo = NumericUtils.bgAdd(totalSubsidioEmpleo,
                periodRow.subsidioEmpleo.getValue());
            totalImss = NumericUtils.bgAdd(totalImss,
                periodRow.imss.getValue());
            totalInfonavit = NumericUtils.bgAdd(totalInfonavit,
                periodRow.infonavit.getValue());
            totalFonacot = NumericUtils.bgAdd(totalFonacot,
                periodRow.fonacot.getValue());
            totalPerExentasTrabajador = NumericUtils.bgAdd(totalPerExentasTrabajador,
                periodRow.perExentasTrabajador.getValue());
            totalPerExentasTrabajadorDedAl47 = NumericUtils.bgAdd(totalPerExentasTrabajadorDedAl47,
                periodRow.perExentasTrabajadorDedAl47.getValue());
            totalPerExentasTrabajadorDedAl53 = NumericUtils.bgAdd(totalPerExentasTrabajadorDedAl53,
                periodRow.perExentasTrabajadorDedAl53.getValue());
            totalImpuestoPagado = NumericUtils.bgAdd(totalImpuestoPagado,
                periodRow.impuestoPagado.getValue());
        }
        // Sums are written into totalRow only after the loop has finished. Which expense group is
        // written depends on totalRow's own isAnnual flag, not on the period rows' flags.
        totalRow.ingresosCobrados.setValue(totalIngresosCobrados);
        totalRow.ingresosTotal.setValue(totalIngresos);
        if (!totalRow.isAnnual) {
            totalRow.egresosPagados.setValue(totalEgresosPagados);
            totalRow.egresosIepsPagado.setValue(totalEgresosIepsPagado);
            totalRow.egresosIshPagado.setValue(totalEgresosIshPagado);
            totalRow.egresosOtrosImpuestosPagado.setValue(totalEgresosOtrosImpuestosPagado);
            totalRow.gastosNomina.setValue(totalGastosNomina);
            totalRow.otrasDeducciones.setValue(totalOtrasDeducciones);
        } else {
            totalRow.deduccionCiega.setValue(totalDeduccionCiega);
        }
        totalRow.egresosTotal.setValue(totalEgresos);
        totalRow.utilidad.setValue(totalUtilidad);
        totalRow.determinado.setValue(totalISR);
        totalRow.retenido.setValue(totalRetenido);
        totalRow.otrosAcreditamientos.setValue(totalOtrosAcreditamientos);
        totalRow.subsidioEmpleoIsr.setValue(totalSubsidioEmpleoISR);
        totalRow.porPagar.setValue(totalPorPagar);
        totalRow.queMeRetuvieron.setValue(totalQueMeRetuvieron);
        totalRow.sueldos.setValue(totalSueldos);
        totalRow.reintegrado.setValue(totalIsrSueldosReintegrado);
        totalRow.compensado.setValue(totalIsrSueldosCompensado);
        totalRow.sueldosNeto.setValue(totalSueldosNeto);
        totalRow.subsidioEmpleo.setValue(totalSubsidioEmpleo);
        totalRow.imss.setValue(totalImss);
        totalRow.infonavit.setValue(totalInfonavit);
        totalRow.fonacot.setValue(totalFonacot);
        totalRow.perExentasTrabajador.setValue(totalPerExentasTrabajador);
        totalRow.perExentasTrabajadorDedAl47.setValue(totalPerExentasTrabajadorDedAl47);
        totalRow.perExentasTrabajadorDedAl53.setValue(totalPerExentasTrabajadorDedAl53);
        totalRow.impuestoPagado.setValue(totalImpuestoPagado);
    }

    /**
     * Writes the grid as currently shown into a fresh temporary .xlsx file and opens it. Any
     * failure is wrapped in a RuntimeException. It reads monthRows and totalRow, so the grid must
     * have been built first.
     */
    void exportToExcel(ActionEvent event) {
        File file;
        try {
            // The file gets the prefix cofac_arr and the suffix .xlsx in the system temp
            // directory, and is deleted when the JVM exits. An IOException at this point is
            // wrapped in a RuntimeException.
            file = File.createTempFile("cofac_arr", ".xlsx");
            file.deleteOnExit();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        int year = ((Number) yearSelector.getSelectedItem()).intValue();
        EmpresaDto company = getCompanyService().findEmpresa(getSessionContext().getEmpresaId());
        // Both layouts key their first period under JANUARY, so this lookup works for monthly and
        // quarterly grids alike. The first row's isAnnual flag picks which expense rows are
        // exported.
        boolean isAnnual = monthRows.get(Month.JANUARY).isAnnual;
        try {
            Workbook workbook = ExcelHelper.createWorkbookForFile(file);
            // The look of each font comes from the boolean arguments passed to createFont and the
            // color set afterwards, not from the variable name. For example, both fonts named
            // DeepRed are given the color BLUE.
            Font font10Regular = ExcelHelper.createFont(workbook, "Arial",
                10, true, false);
            Font font10Bold123 = ExcelHelper.createFont(workbook,
                "Arial", 10, false, false);
            Font font10BoldDeepRed = ExcelHelper.createFont(workbook,
                "Arial", 10, true, false);
            font10BoldDeepRed.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
            Font font10Bold123DeepRed = ExcelHelper.createFont(workbook,
                "Arial", 10, false, false);
            font10Bold123DeepRed.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());

            Font font10RegularRed = ExcelHelper.createFont(workbook,
                "Arial", 10, true, false);
            font10RegularRed.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());

            Font font10RegularGreen = ExcelHelper.createFont(workbook,
                "Arial", 10, true, false);
            font10RegularGreen.setColor(HSSFColor.HSSFColorPredefined.GREEN.getIndex());

            Font font10BoldYellow = ExcelHelper.createFont(workbook,
                "Arial", 10, true, false);
            font10BoldYellow.setColor(HSSFColor.HSSFColorPredefined.DARK_YELLOW.getIndex());


            CellStyle style10Regular = workbook.createCellStyle();
            style10Regular.setFont(font10Regular);
            style10Regular.setAlignment(HorizontalAlignment.CENTER);

            CellStyle style10RegularRed = workbook.createCellStyle();
            style10RegularRed.setFont(font10RegularRed);
            style10RegularRed.setAlignment(HorizontalAlignment.CENTER);

            CellStyle style10RegularGreen = workbook.createCellStyle();
            style10RegularGreen.setFont(font10RegularGreen);
            style10RegularGreen.setAlignment(HorizontalAlignment.CENTER);

            CellStyle style10RegularYellow = workbook.createCellStyle();
            style10RegularYellow.setFont(font10BoldYellow);
            style10RegularYellow.setAlignment(HorizontalAlignment.CENTER);

            CellStyle style10Bold = workbook.createCellStyle();
            style10Bold.setFont(font10Bold123);

            CellStyle style10BoldC = workbook.createCellStyle();
            style10BoldC.setFont(font10Bold123);
            style10BoldC.setAlignment(HorizontalAlignment.CENTER);

            // The four money styles share the same built-in data format index and differ only in
            // font. Period cells use moneyStyle or moneyDeepRed, and total cells use the bold
            // variants.
            CellStyle moneyStyle = workbook.createCellStyle();
            moneyStyle.setDataFormat((short) 7);
            moneyStyle.setFont(font10Bold123);

            CellStyle moneyBoldStyle = workbook.createCellStyle();
            moneyBoldStyle.setDataFormat((short) 7);
            moneyBoldStyle.setFont(ExcelHelper.createFont(workbook, "Arial", 10, true, false));

            CellStyle moneyDeepRed = workbook.createCellStyle();
            moneyDeepRed.setDataFormat((short) 7);
            moneyDeepRed.setFont(font10Bold123DeepRed);

            CellStyle moneyYellowBoldStyle = workbook.createCellStyle();
            moneyYellowBoldStyle.setDataFormat((short) 7);
            moneyYellowBoldStyle.setFont(font10BoldDeepRed);

            Sheet sheet = ExcelHelper.createSheet(workbook, "ISR");
            ExcelHelper.writeReportHeader(workbook, sheet, company,
                "Arrendamiento",
                "Cálculo de Impuestos para el año " + year);
            // The report header occupies the first rows, so the grid starts at row 6 (zero-based).
            // Period headers start at column 2 because every data row uses column 0 for the label
            // and column 1 for the operator.
            int ROW = 6, COL = 2;

            Row row = ExcelHelper.getOrCreateRow(sheet, ROW++);
            Row row2 = null;
            for (Pair<Month, Month> pair : periods) {
                PeriodRow periodRow = monthRows.get(pair.getLeft());
                // Red: not calculated; green/yellow: calculated, depending on the month status
                CellStyle style;
                // A period row with status above zero has been calculated and saved. Its header is
                // green when lockedByMonth marks its first month as true, and yellow otherwise.
                if (periodRow.status > 0) {
                    style = periodRow.lockedByMonth.get(pair.getLeft()) ?
                        style10RegularGreen : style10RegularYellow;
                } else {
                    style = style10RegularRed;
                }

                // COL is advanced here, so COL-1 below still points at this period's column.
                ExcelHelper.setCellStringStyled(row, COL++, CatalogConstants.monthNameByMonth(periodRow.period.getLeft()), style);
                // Only quarter periods have different start and end months. Their end-month name
                // goes into a second header row, created once and shared by every quarter. In the
                // monthly layout row2 is never created and data starts one row higher.
                if (periodRow.period.getLeft() != periodRow.period.getRight()) {
                    if (row2 == null) {
                        row2 = ExcelHelper.getOrCreateRow(sheet, ROW++);
                    }
                    ExcelHelper.setCellStringStyled(row2, COL-1, CatalogConstants.monthNameByMonth(periodRow.period.getRight()), style);
                }
            }
            // TOTAL lands in the column after the last period: column 14 for twelve months
            // (columns 2 to 13), or column 6 for four quarters.
            ExcelHelper.setCellStringStyled(row, COL++, "TOTAL", style10Regular);

            // Every data row resets COL2 to 0: label in column 0, operator in column 1, periods
            // from column 2, and the total last, so each value sits under its header.
            int COL2 = 0;
            Row row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Ingresos Cobrados", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "+", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).ingresosCobrados.getValue()),
                    moneyStyle);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.ingresosCobrados.getValue()), moneyBoldStyle);

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Total Ingresos", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).ingresosTotal.getValue()),
                    moneyDeepRed);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.ingresosTotal.getValue()), moneyYellowBoldStyle);

            // Same split as on screen. The itemised expenses are exported for non-annual grids,
            // and the single optional-deduction row for annual ones.
            if (!isAnnual) {
                COL2 = 0;
                row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
                ExcelHelper.setCellStringStyled(row4, COL2++, "Egresos Pagados", style10Bold);
                ExcelHelper.setCellStringStyled(row4, COL2++, "+", style10BoldC);
                for (Pair<Month, Month> pair : periods) {
                    ExcelHelper.setCellDecimalStyled(row4, COL2++,
                        NumericUtils.safeBg(monthRows.get(pair.getLeft()).egresosPagados.getValue()),
                        moneyStyle);
                }
                ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                    totalRow.egresosPagados.getValue()), moneyBoldStyle);

                // The IEPS, ISH and nómina rows are exported only when totalRow has the matching
                // field. The values themselves are read from every period row.
                if (totalRow.egresosIepsPagado != null) {
                    COL2 = 0;
                    row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
                    ExcelHelper.setCellStringStyled(row4, COL2++, "IEPS Pagado", style10Bold);
                    ExcelHelper.setCellStringStyled(row4, COL2++, "+", style10BoldC);
                    for (Pair<Month, Month> pair : periods) {
                        ExcelHelper.setCellDecimalStyled(row4, COL2++,
                            NumericUtils.safeBg(monthRows.get(pair.getLeft()).egresosIepsPagado.getValue()),
                            moneyStyle);
                    }
                    ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                        totalRow.egresosIepsPagado.getValue()), moneyBoldStyle);
                }

                if (totalRow.egresosIshPagado != null) {
                    COL2 = 0;
                    row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
                    ExcelHelper.setCellStringStyled(row4, COL2++, "ISH Pagado", style10Bold);
                    ExcelHelper.setCellStringStyled(row4, COL2++, "+", style10BoldC);
                    for (Pair<Month, Month> pair : periods) {
                        ExcelHelper.setCellDecimalStyled(row4, COL2++,
                            NumericUtils.safeBg(monthRows.get(pair.getLeft()).egresosIshPagado.getValue()),
                            moneyStyle);
                    }
                    ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                        totalRow.egresosIshPagado.getValue()), moneyBoldStyle);
                }

                // Otros Impuestos Pagado and Otras Deducciones are written without a null check on
                // totalRow.
                COL2 = 0;
                row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
                ExcelHelper.setCellStringStyled(row4, COL2++, "Otros Impuestos Pagado", style10Bold);
                ExcelHelper.setCellStringStyled(row4, COL2++, "+", style10BoldC);
                for (Pair<Month, Month> pair : periods) {
                    ExcelHelper.setCellDecimalStyled(row4, COL2++,
                        NumericUtils.safeBg(monthRows.get(pair.getLeft()).egresosOtrosImpuestosPagado.getValue()),
                        moneyStyle);
                }
                ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                    totalRow.egresosOtrosImpuestosPagado.getValue()), moneyBoldStyle);

                if (totalRow.gastosNomina != null) {
                    COL2 = 0;
                    row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
                    ExcelHelper.setCellStringStyled(row4, COL2++, "Gastos de Nómina", style10Bold);
                    ExcelHelper.setCellStringStyled(row4, COL2++, "+", style10BoldC);
                    for (Pair<Month, Month> pair : periods) {
                        ExcelHelper.setCellDecimalStyled(row4, COL2++,
                            NumericUtils.safeBg(monthRows.get(pair.getLeft()).gastosNomina.getValue()),
                            moneyStyle);
                    }
                    ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                        totalRow.gastosNomina.getValue()), moneyBoldStyle);
                }


                COL2 = 0;
                row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
                ExcelHelper.setCellStringStyled(row4, COL2++, "Otras Deducciones", style10Bold);
                ExcelHelper.setCellStringStyled(row4, COL2++, "+", style10BoldC);
                for (Pair<Month, Month> pair : periods) {
                    ExcelHelper.setCellDecimalStyled(row4, COL2++,
                        NumericUtils.safeBg(monthRows.get(pair.getLeft()).otrasDeducciones.getValue()),
                        moneyStyle);
                }
                ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                    totalRow.otrasDeducciones.getValue()), moneyBoldStyle);
            } else {
                COL2 = 0;
                row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
                ExcelHelper.setCellStringStyled(row4, COL2++, "Ded. Opcional " +
                    FormatUtils.MillionFormat.format(CatalogConstants.DEDUCCION_CIEGA) + "%", style10Bold);
                ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
                for (Pair<Month, Month> pair : periods) {
                    ExcelHelper.setCellDecimalStyled(row4, COL2++,
                        NumericUtils.safeBg(monthRows.get(pair.getLeft()).deduccionCiega.getValue()),
                        moneyStyle);
                }
                ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                    totalRow.deduccionCiega.getValue()), moneyBoldStyle);
            }

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Total Egresos", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).egresosTotal.getValue()),
                    moneyDeepRed);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.egresosTotal.getValue()), moneyYellowBoldStyle);

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Utilidad Fiscal", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).utilidad.getValue()),
                    moneyDeepRed);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.utilidad.getValue()), moneyYellowBoldStyle);

            // These five rows have no total cell, matching the screen, where totals for them are
            // neither shown nor computed.
            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Límite Inferior", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "-", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).limiteInferior.getValue()),
                    moneyStyle);
            }

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Base Excedente", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).baseExcedente.getValue()),
                    moneyStyle);
            }

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "% Excedente", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "x", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).porcentajeExcedente.getValue()),
                    moneyStyle);
            }

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Excedente", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).excedente.getValue()),
                    moneyStyle);
            }

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Cuota Fija", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "+", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).cuotaFija.getValue()),
                    moneyStyle);
            }

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "ISR Determinado", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).determinado.getValue()),
                    moneyDeepRed);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.determinado.getValue()), moneyYellowBoldStyle);

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "ISR Retenido", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "-", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).retenido.getValue()),
                    moneyStyle);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.retenido.getValue()), moneyBoldStyle);

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Otros Acreditamientos", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "-", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).otrosAcreditamientos.getValue()),
                    moneyStyle);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.otrosAcreditamientos.getValue()), moneyBoldStyle);

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Subsidio al Empleo", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "-", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).subsidioEmpleoIsr.getValue()),
                    moneyStyle);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.subsidioEmpleoIsr.getValue()), moneyBoldStyle);

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "ISR por Pagar", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).porPagar.getValue()),
                    moneyDeepRed);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.porPagar.getValue()), moneyYellowBoldStyle);


            // Three empty rows separate the ISR calculation from the additional information
            // section.
            ROW += 3;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, 0, "INFORMACIÓN ADICIONAL", style10Regular);

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            // The Excel labels do not all match the screen. For example, the screen's "ISR
            // Retenido" in this section is exported as "ISR que me Retuvieron", and both subsidy
            // rows are exported as "Subsidio al Empleo".
            ExcelHelper.setCellStringStyled(row4, COL2++, "ISR que me Retuvieron", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).queMeRetuvieron.getValue()),
                    moneyStyle);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.queMeRetuvieron.getValue()), moneyBoldStyle);

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Ret de ISR por Sueldos", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).sueldos.getValue()),
                    moneyStyle);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.sueldos.getValue()), moneyBoldStyle);

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Reintegro de ISR", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).reintegrado.getValue()),
                    moneyStyle);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.reintegrado.getValue()), moneyBoldStyle);

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Compensación de ISR", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).compensado.getValue()),
                    moneyStyle);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.compensado.getValue()), moneyBoldStyle);


            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "ISR por Sueldos Neto", style10Regular);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).sueldosNeto.getValue()),
                    moneyDeepRed);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.sueldosNeto.getValue()), moneyYellowBoldStyle);

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Subsidio al Empleo", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).subsidioEmpleo.getValue()),
                    moneyStyle);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.subsidioEmpleo.getValue()), moneyBoldStyle);

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Retención de IMSS", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).imss.getValue()),
                    moneyStyle);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.imss.getValue()), moneyBoldStyle);

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Retención de Infonavit", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).infonavit.getValue()),
                    moneyStyle);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.infonavit.getValue()), moneyBoldStyle);

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Retención de Fonacot", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).fonacot.getValue()),
                    moneyStyle);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.fonacot.getValue()), moneyBoldStyle);


            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Percepciones Exentas", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).perExentasTrabajador.getValue()),
                    moneyStyle);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.perExentasTrabajador.getValue()), moneyBoldStyle);


            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Percepciones Exentas Ded. al 47%", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).perExentasTrabajadorDedAl47.getValue()),
                    moneyStyle);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.perExentasTrabajadorDedAl47.getValue()), moneyBoldStyle);

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "Percepciones Exentas Ded. al 53%", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).perExentasTrabajadorDedAl53.getValue()),
                    moneyStyle);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.perExentasTrabajadorDedAl53.getValue()), moneyBoldStyle);

            COL2 = 0;
            row4 = ExcelHelper.getOrCreateRow(sheet, ROW++);
            ExcelHelper.setCellStringStyled(row4, COL2++, "ISR Efectivamente Pagado", style10Bold);
            ExcelHelper.setCellStringStyled(row4, COL2++, "=", style10BoldC);
            for (Pair<Month, Month> pair : periods) {
                ExcelHelper.setCellDecimalStyled(row4, COL2++,
                    NumericUtils.safeBg(monthRows.get(pair.getLeft()).impuestoPagado.getValue()),
                    moneyStyle);
            }
            ExcelHelper.setCellDecimalStyled(row4, COL2++, NumericUtils.safeBg(
                totalRow.impuestoPagado.getValue()), moneyBoldStyle);

            // The workbook is written to the temporary file only after all rows are filled, and
            // the written file is then opened with the desktop's default handler.
            GuiUtils.openFile(ExcelHelper.writeWorkbookToFile(workbook, file));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Calculates one period's ISR, fills its row, saves it and refreshes the totals. Steps run in
     * this order: closed-month checks, previous-period check, recalculation confirmation, input
     * defaults and validation, the server-side data fetch, the arithmetic, filling the fields,
     * saving, and totals. A failed check throws before any field is changed.
     */
    void calculateMonth(PeriodRow periodRow) {
        int year = ((Number) yearSelector.getSelectedItem()).intValue();
        // Uses the period's first month number (1 to 12). A true result means the month is closed,
        // and calculation stops with a message naming it.
        if (getCatalogoDao().validarRangoPoliza(year, periodRow.period.getLeft().getValue())) {
            throw new RuntimeException("El mes '" +
                CatalogConstants.monthNameByMonth(periodRow.period.getLeft()) + "' ha sido cerrado");
        }
        // A quarter also requires its other two months to be open
        if (periodRow.period.getLeft() != periodRow.period.getRight()) {
            // Month.plus wraps around December, but quarters start in January, April, July or
            // October, so the next two months stay inside the quarter. For example, April checks
            // May and June.
            Month m = periodRow.period.getLeft().plus(1L);
            if (getCatalogoDao().validarRangoPoliza(year, m.getValue())) {
                throw new RuntimeException("El mes '" +
                    CatalogConstants.monthNameByMonth(m) + "' ha sido cerrado");
            }
            m = m.plus(1L);
            if (getCatalogoDao().validarRangoPoliza(year, m.getValue())) {
                throw new RuntimeException("El mes '" +
                    CatalogConstants.monthNameByMonth(m) + "' ha sido cerrado");
            }
        }
        // January has no previous period. Any other period requires the one before it to be
        // calculated: the previous month for monthly rows (March needs February) or the month
        // three earlier for quarterly rows (the April quarter needs the January one).
        if (periodRow.period.getLeft().getValue() > Month.JANUARY.getValue()) {
            PeriodRow previousRow = monthRows.get(!periodRow.isQuarterly ? periodRow.period.getLeft().minus(1L) :
                periodRow.period.getLeft().minus(3L));
            if (previousRow.status == 0) {
                throw new RuntimeException("El cálculo del mes anterior no ha sido realizado");
            }
        }
        // Recalculating a saved period asks for confirmation first. An OK_CANCEL dialog returns
        // OK_OPTION, which has the same value as YES_OPTION in Swing, so OK continues and Cancel
        // or closing the dialog returns without changes.
        if (periodRow.status > 0) {
            int sel = JOptionPane.showConfirmDialog(getWindow(),
                "¿Desea recalcular el periodo seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
            if (sel != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // Empty editable inputs are set to zero, on screen as well, before validation and
        // arithmetic. Otras Deducciones is touched only for non-annual rows, which have that
        // field.
        if (!periodRow.isAnnual && periodRow.otrasDeducciones.getValue() == null) {
            periodRow.otrasDeducciones.setValue(NumericUtils.ZERO);
        }
        if (periodRow.retenido.getValue() == null) {
            periodRow.retenido.setValue(NumericUtils.ZERO);
        }
        if (periodRow.otrosAcreditamientos.getValue() == null) {
            periodRow.otrosAcreditamientos.setValue(NumericUtils.ZERO);
        }
        if (periodRow.subsidioEmpleoIsr.getValue() == null) {
            periodRow.subsidioEmpleoIsr.setValue(NumericUtils.ZERO);
        }
        // Negative inputs abort with a message naming the field. At this point zeros may already
        // have been written into empty fields.
        if (!periodRow.isAnnual && NumericUtils.ltZero(periodRow.otrasDeducciones.getValue())) {
            throw new RuntimeException("El valor de 'Otras Deducciones' es negativo");
        }
        if (NumericUtils.ltZero(periodRow.retenido.getValue())) {
            throw new RuntimeException("El valor de 'ISR Retenido' es negativo");
        }
        if (NumericUtils.ltZero(periodRow.otrosAcreditamientos.getValue()) ) {
            throw new RuntimeException("El valor de 'Otros Acreditamientos' es negativo");
        }
        if (NumericUtils.ltZero(periodRow.subsidioEmpleoIsr.getValue())) {
            throw new RuntimeException("El valor de 'Sub. al Empleo' es negativo");
        }
        // Income, expenses and payroll figures come from the server for the period's first month,
        // also for quarters. The second argument is always false here.
        CalculoDirectoDto dto = getCatalogoDao().calcularDirectoMesExtra(YearMonth.of(year, periodRow.period.getLeft()),
            false);

        BigDecimal ingresosTotal = dto.getIngresos();
        BigDecimal deduccionesOpcional = null;
        BigDecimal deducciones = null;
        BigDecimal retenido = periodRow.retenido.getValue();
        BigDecimal otrosAcreditamientos = periodRow.otrosAcreditamientos.getValue();
        BigDecimal subsidioEmpleoISR = periodRow.subsidioEmpleoIsr.getValue();
        BigDecimal egresos;
        // Non-annual rows use itemised expenses: paid expenses plus IEPS, ISH, other taxes,
        // payroll and Otras Deducciones. For example, 3,000 + 100 + 0 + 50 + 800 + 50 gives 4,000.
        // Annual rows instead use DEDUCCION_CIEGA percent of income.
        if (!periodRow.isAnnual) {
            BigDecimal otrasDeducciones = periodRow.otrasDeducciones.getValue();
            otrasDeducciones = NumericUtils.safeBg(otrasDeducciones);
            egresos = NumericUtils.bgAdd(dto.getEgresos(), dto.getIepsPagado(),
                dto.getIshPagado(), dto.getOtrosImpuestosPagado(),
                dto.getGastosNomina(), otrasDeducciones);
        } else {
            deduccionesOpcional = NumericUtils.bgAmountOfPercent(ingresosTotal, CatalogConstants.DEDUCCION_CIEGA);
            egresos = deduccionesOpcional;
        }
        // Utilidad is income minus expenses. For example, 10,000 income and 4,000 expenses give
        // 6,000.
        BigDecimal utilidad = NumericUtils.bgDel(ingresosTotal, egresos);
        // The lease tariff result is used by index: 1 Límite Inferior, 2 Base Excedente, 3 %
        // Excedente, 4 Excedente, 5 Cuota Fija, 6 ISR Determinado. Index 0 is not read. The
        // quarterly flag is passed on, so the same utilidad can produce a different result per
        // layout.
        BigDecimal[] values = TaxUtils.computeIsrLease(getCompanyService(),
            year, periodRow.isQuarterly, utilidad);

        // Credits are subtracted only when the determined ISR is positive, and the result is
        // floored at zero. For example, 1,000 − 300 − 200 − 0 gives 500, while 1,000 − 1,200 − 0 −
        // 0 gives 0.
        BigDecimal isrPorPagar = values[6];
        if (NumericUtils.gtZero(isrPorPagar)) {
            isrPorPagar = NumericUtils.bgDel(isrPorPagar,
                retenido, otrosAcreditamientos, subsidioEmpleoISR);
            if (NumericUtils.ltZero(isrPorPagar)) {
                isrPorPagar = NumericUtils.ZERO;
            }
        }
        // Fields are filled only after every check and computation has succeeded, so a failure
        // earlier leaves the row's previous numbers on screen.
        periodRow.ingresosCobrados.setValue(dto.getIngresos());
        periodRow.ingresosTotal.setValue(ingresosTotal);
        if (!periodRow.isAnnual) {
            periodRow.egresosPagados.setValue(dto.getEgresos());
            periodRow.egresosIepsPagado.setValue(dto.getIepsPagado());
            periodRow.egresosIshPagado.setValue(dto.getIshPagado());
            periodRow.egresosOtrosImpuestosPagado.setValue(dto.getOtrosImpuestosPagado());
            periodRow.gastosNomina.setValue(dto.getGastosNomina());
        } else {
            periodRow.deduccionCiega.setValue(deduccionesOpcional);
        }
        periodRow.egresosTotal.setValue(egresos);
        periodRow.utilidad.setValue(utilidad);
        periodRow.limiteInferior.setValue(values[1]);
        periodRow.baseExcedente.setValue(values[2]);
        periodRow.porcentajeExcedente.setValue(values[3]);
        periodRow.excedente.setValue(values[4]);
        periodRow.cuotaFija.setValue(values[5]);
        periodRow.determinado.setValue(values[6]);
        periodRow.porPagar.setValue(isrPorPagar);
        periodRow.queMeRetuvieron.setValue(dto.getIsrQueMeRetuvieron());
        periodRow.sueldos.setValue(dto.getIsrRetenidoSueldos());
        periodRow.reintegrado.setValue(dto.getIsrReintegrado());
        periodRow.compensado.setValue(dto.getIsrCompensado());
        // The net salary ISR is computed by CfdiReportUtils.subtractAmounts from the salary ISR
        // withheld, the ISR reintegrated and the ISR compensated.
        periodRow.sueldosNeto.setValue(CfdiReportUtils.subtractAmounts(
            dto.getIsrRetenidoSueldos(), new BigDecimal[]{dto.getIsrReintegrado(),
            dto.getIsrCompensado()}));
        periodRow.subsidioEmpleo.setValue(dto.getSubsidioEmpleo());
        periodRow.imss.setValue(dto.getImss());
        periodRow.infonavit.setValue(dto.getInfonavit());
        periodRow.fonacot.setValue(dto.getFonacot());
        periodRow.perExentasTrabajador.setValue(dto.getNominaExento());
        periodRow.perExentasTrabajadorDedAl47.setValue(dto.getNominaExentoAl47());
        periodRow.perExentasTrabajadorDedAl53.setValue(dto.getNominaExentoAl53());

        // The row is serialised after all fields are set, so the saved JSON holds the new figures
        // along with the current editable inputs.
        JSONObject object = periodRow.toJson();
        // Status 0 means the period has no saved record yet, so a new lease record is created
        // under the first month's name as periodicidad, which is the key buildMonthlyPanel uses to
        // load it.
        if (periodRow.status == 0) {
            int taxes = getRecordService().saveEjercicioCodigo("F",
                "Arrendamiento",
                year, CatalogConstants.monthNameByMonth(periodRow.period.getLeft()), null,
                object.toString());
            // setStatus takes the created record's id onto the row. Later calls branch on the row's
            // status, so they update this record instead of creating another.
            periodRow.setStatus(taxes);
        } else {
            // An existing record is updated in place by the id held in status.
            getRecordService().setEjercicioNota(periodRow.status,
                object.toString());
        }
        // Totals are refreshed only after the row has been saved. A save failure therefore leaves
        // the total column unchanged even though the row shows the new figures.
        updateTotals();
        JOptionPane.showMessageDialog(getWindow(),
            "El cálculo ha terminado", "Información",
            JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Opens the monthly lease tax report for a calculated period. A period with status 0 is
     * rejected before any report is requested.
     */
    void showDetail(PeriodRow periodRow) {
        if (periodRow.status == 0) {
            throw new RuntimeException("No se ha realizado el cálculo del periodo");
        }
        int year = ((Number) yearSelector.getSelectedItem()).intValue();
        Map<String, Object> params = new HashMap<>();
        params.put("aplicaPara","Arrendamiento");
        // The report gets the period's first month as a YearMonth, also for quarters, plus the
        // fixed value "Arrendamiento" under aplicaPara.
        params.put("mes", YearMonth.of(year, periodRow.period.getLeft()));
        getBean(JasperReportService.class).showAwt(MonthlyTaxReport.class,
            params);
    }

    /**
     * Saves the effectively paid ISR typed into a period's row. It refuses periods that have not
     * been calculated, because without a saved record (status 0) there is nothing to update.
     */
    void saveEffectivelyPaid(PeriodRow periodRow) {
        if (periodRow.status == 0) {
            throw new RuntimeException("El cálculo no ha sido realizado, " +
                "no puede guardar el impuesto efectivamente pagado");
        }

        // Only the Efectivamente Pagado total is recomputed here, from every period's current
        // value. The other totals are not touched because no other field changes.
        BigDecimal totalPagado = NumericUtils.ZERO;
        for (Pair<Month, Month> pair : periods) {
            PeriodRow row2 = monthRows.get(pair.getLeft());
            totalPagado = NumericUtils.bgAdd(totalPagado,
                row2.impuestoPagado.getValue());
        }
        totalRow.impuestoPagado.setValue(totalPagado);
        // The whole row is serialised and written over the period's existing record, so any edited
        // but not yet recalculated inputs in that row are saved too.
        JSONObject object = periodRow.toJson();
        getRecordService().setEjercicioNota(periodRow.status,
            object.toString());
        JOptionPane.showMessageDialog(getWindow(),
            "El cálculo ha sido guardado", "Información",
            JOptionPane.INFORMATION_MESSAGE);
    }
}
