/*
 * Builds a Swing form that tabulates sales amounts for a chosen period, with one row per day,
 * week, month or bimester and one column per seller or per payment method. renderReport calls
 * buildReportData, which turns the selected period radio and its pickers into a list of time
 * groups, picks the column keys, optionally lets the user exclude products through
 * RegularizarVentasDialog, then fetches the sales and adds each one into its column's accumulator.
 * The finished ReporteVentasInfoDto is kept in reportInfo and laid out as a grid. exportExcel,
 * showSummaryWindow and showDetailWindow all read that stored report, so calling them before a
 * successful render throws. Control enabling follows the session's active flag through reloadData
 * and updatePeriodFieldsEnabled.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.Con.regularizacion.RegularizarVentasDialog;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaReporteSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.ReporteVentasAgrupadorDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ReporteVentasGrupoDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ReporteVentasInfoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.RemotoDto;
import com.belnovio.cofac.facade.reports.SalesReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

public class PdvSalesReportPanel extends AbstractFormPanel {

    /**
     * Column dimension of the report; bySellerRadio becomes the sellers flag in buildReportData
     * and decides whether onlySellersWithMovementsCheck is enabled.
     */
    JRadioButton bySellerRadio, byPaymentMethodRadio;
    /**
     * Item ids 1, 2 and 0 become showRemissions FALSE, TRUE and null in buildReportData, and pick
     * the wording of the titles.
     */
    JComboBox documentTypeCombo;
    ButtonGroup groupingGroup;
    /**
     * Used only with seller grouping: after all sales are summed, columns whose total is not above
     * zero are dropped.
     */
    JCheckBox onlySellersWithMovementsCheck;

    /**
     * periodGroup keeps exactly one selected; the selected radio decides which of the pickers and
     * combos below buildReportData reads.
     */
    JRadioButton byWeekRadio, byMonthRadio, byBimesterRadio, byDateRangeRadio;
    ButtonGroup periodGroup;

    JXDatePicker fromDatePicker, toDatePicker;

    /**
     * Week pickers: the user picks any date and the week containing it is used as the range end.
     */
    JXDatePicker fromWeekPicker, toWeekPicker;

    /**
     * monthYearCombo holds the year for month mode; the month combos hold ids 0 to 11 used as
     * month offsets from January.
     */
    JComboBox monthYearCombo, fromMonthCombo;

    JComboBox toMonthCombo, bimesterYearCombo;

    /**
     * Bimester combos hold ids 1 to 6; buildReportData turns id n into a start-month offset of
     * 2n-2.
     */
    JComboBox fromBimesterCombo, toBimesterCombo;

    /**
     * Emptied and refilled on each successful render.
     */
    JPanel resultsPanel;

    /**
     * Last report built; null until the first render succeeds, and left unchanged when a
     * regularized run is cancelled, because renderReport returns before assigning it.
     */
    ReporteVentasInfoDto reportInfo;

    @Override
    public String getTitle() {
        return "Reportes » PDV Por Ventas";
    }

    @Override
    public String getDescription() {
        return "Consultar e imprimir las ventas realizadas en un periodo de tiempo";
    }

    /**
     * Creates every control, fills the year, month and bimester combos, lays the five option
     * groups and the action buttons out in one row, then attaches listeners and sets defaults.
     * Defaults are set with setSelected, which fires no ActionEvent, so the period fields' enabled
     * state is not set by the listeners here but by updatePeriodFieldsEnabled via reloadData.
     */
    @Override
    protected JComponent createFormContent() {
        bySellerRadio = GuiUtils.createRadioButton("Por Vendedor");
        byPaymentMethodRadio = GuiUtils.createRadioButton("Por Forma de Pago");

        // Item order matters: index 2 is the combined option with id 0, which is the default
        // selected near the end of this method.
        documentTypeCombo = GuiUtils.createComboBox(CollectionUtils.toList(
                new NamedObject(1, "Solo Ventas"),
                new NamedObject(2, "Solo Remisiones"),
                new NamedObject(0, "Ventas y Remisiones")));

        groupingGroup = new ButtonGroup();
        groupingGroup.add(bySellerRadio);
        groupingGroup.add(byPaymentMethodRadio);

        onlySellersWithMovementsCheck = GuiUtils.createCheckBox("Vendedores con Movs");
        onlySellersWithMovementsCheck.setToolTipText("Mostrar solo vendedores que tienen movimientos");
        onlySellersWithMovementsCheck.setSelected(true);

        byWeekRadio = GuiUtils.createRadioButton("Ventas por Semana");
        byMonthRadio = GuiUtils.createRadioButton("Ventas por Mes");
        byBimesterRadio = GuiUtils.createRadioButton("Ventas por Bimestre");
        byDateRangeRadio = GuiUtils.createRadioButton("Ventas por Rango de Fechas");
        periodGroup = new ButtonGroup();
        periodGroup.add(byWeekRadio);
        periodGroup.add(byMonthRadio);
        periodGroup.add(byBimesterRadio);
        periodGroup.add(byDateRangeRadio);

        fromDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
        toDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());

        // Pattern "w - yyyy" shows the week-of-year number, a dash and the year instead of a full
        // date.
        final SimpleDateFormat format = new SimpleDateFormat("w - yyyy");
        fromWeekPicker = GuiUtils.createDatePicker(format, new Date());
        fromWeekPicker.getMonthView().setShowingWeekNumber(true);
        toWeekPicker = GuiUtils.createDatePicker(format, new Date());
        toWeekPicker.getMonthView().setShowingWeekNumber(true);

        monthYearCombo = GuiUtils.createComboBox();
        fromMonthCombo = GuiUtils.createComboBox();

        toMonthCombo = GuiUtils.createComboBox();
        bimesterYearCombo = GuiUtils.createComboBox();

        fromBimesterCombo = GuiUtils.createComboBox();
        toBimesterCombo = GuiUtils.createComboBox();

        resultsPanel = new JPanel();

        // Years offered run from 2014 through the current year, and the current year is
        // preselected in both year combos.
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(new Date());
        int currentYear = calendar.get(Calendar.YEAR);
        for (int i = 2014; i <= currentYear; i++) {
            monthYearCombo.addItem(i);
            bimesterYearCombo.addItem(i);
        }
        monthYearCombo.setSelectedItem(currentYear);
        bimesterYearCombo.setSelectedItem(currentYear);

        // Ids 0 to 11 are added to January of the chosen year in buildReportData, so id 0 is the
        // first month.
        for (int i = 0; i <= 11; i++) {
            fromMonthCombo.addItem(new NamedObject(i, CatalogConstants.monthNameByIndex(i)));
            toMonthCombo.addItem(new NamedObject(i, CatalogConstants.monthNameByIndex(i)));
        }

        fromBimesterCombo.addItem(new NamedObject(1, "Bimestre 1"));
        fromBimesterCombo.addItem(new NamedObject(2, "Bimestre 2"));
        fromBimesterCombo.addItem(new NamedObject(3, "Bimestre 3"));
        fromBimesterCombo.addItem(new NamedObject(4, "Bimestre 4"));
        fromBimesterCombo.addItem(new NamedObject(5, "Bimestre 5"));
        fromBimesterCombo.addItem(new NamedObject(6, "Bimestre 6"));

        toBimesterCombo.addItem(new NamedObject(1, "Bimestre 1"));
        toBimesterCombo.addItem(new NamedObject(2, "Bimestre 2"));
        toBimesterCombo.addItem(new NamedObject(3, "Bimestre 3"));
        toBimesterCombo.addItem(new NamedObject(4, "Bimestre 4"));
        toBimesterCombo.addItem(new NamedObject(5, "Bimestre 5"));
        toBimesterCombo.addItem(new NamedObject(6, "Bimestre 6"));

        // Start both month and both bimester combos on their first item.
        fromMonthCombo.setSelectedIndex(0);
        toMonthCombo.setSelectedIndex(0);
        fromBimesterCombo.setSelectedIndex(0);
        toBimesterCombo.setSelectedIndex(0);

        // Fixed-width MigLayout columns keep each option box from resizing with its content.
        final JPanel p1 = new JPanel(new MigLayout("insets 0", "[140!]"));
        p1.add(bySellerRadio, "wrap");
        p1.add(byPaymentMethodRadio, "wrap");
        p1.add(documentTypeCombo, "growx, wrap");
        p1.add(onlySellersWithMovementsCheck);

        final JPanel p2 = new JPanel(new MigLayout("insets 0", "[50!]5[120!]"));
        p2.add(byDateRangeRadio, "span 2, align left, wrap");
        p2.add(new JLabel("Desde"), "align left");
        p2.add(fromDatePicker, "align left, growx, wrap");
        p2.add(new JLabel("Hasta"), "align left");
        p2.add(toDatePicker, "align left, growx");

        final JPanel p3 = new JPanel(new MigLayout("insets 0", "[50!]5[90!]"));
        p3.add(byWeekRadio, "span 2, align left, wrap");
        p3.add(new JLabel("Desde"), "align left");
        p3.add(fromWeekPicker, "align left, growx, wrap");
        p3.add(new JLabel("Hasta"), "align left");
        p3.add(toWeekPicker, "align left, growx");

        final JPanel p4 = new JPanel(new MigLayout("insets 0", "[50!]5[90!]"));
        p4.add(byMonthRadio, "span 2, align left, wrap");
        p4.add(new JLabel("Año"), "align left");
        p4.add(monthYearCombo, "align left, growx, wrap");
        p4.add(new JLabel("Desde"), "align left");
        p4.add(fromMonthCombo, "align left, growx, wrap");
        p4.add(new JLabel("Hasta"), "align left");
        p4.add(toMonthCombo, "align left, growx");

        final JPanel p5 = new JPanel(new MigLayout("insets 0", "[50!]5[170!]"));
        p5.add(byBimesterRadio, "span 2, align left, wrap");
        p5.add(new JLabel("Año"), "align left");
        p5.add(bimesterYearCombo, "align left, growx, wrap");
        p5.add(new JLabel("Desde"), "align left");
        p5.add(fromBimesterCombo, "align left, growx, wrap");
        p5.add(new JLabel("Hasta"), "align left");
        p5.add(toBimesterCombo, "align left, growx, wrap");

        p1.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        p2.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        p3.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        p4.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        p5.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        final JPanel panel = new JPanel(new MigLayout("insets 0", "[]10[]10[]10[]"));

        // The four report actions each receive this panel; they share the stored reportInfo
        // through the methods below.
        panel.add(GuiUtils.createButton(new GenerateSalesReportAction(this)));
        panel.add(GuiUtils.createButton(new ExportAction(this)));
        panel.add(GuiUtils.createButton(new ImprimirAgrupadorAction(this)));
        panel.add(GuiUtils.createButton(new PrintByDateAction(this)));

        final JPanel top = new JPanel(new MigLayout("insets 0", "[]5[]5[]5[]5[]5[fill,grow]", "3[]3[]3[]3[]3[fill,grow]"));
        top.add(p1, "grow");
        top.add(p2, "grow");
        top.add(p3, "grow");
        top.add(p4, "grow");
        top.add(p5, "grow, wrap");
        top.add(panel, "span 5, align center, wrap");
        // renderReport takes the regularized flag; a true value opens the product selection dialog
        // before the sales query.
        top.add(GuiUtils.createBoldLabel("(Mantenga presionado control + shift al momento de dar clic para generar el reporte regularizado)"), "span 5, al c, wrap 5");
        top.add(DefaultComponentFactory.getInstance().createSeparator("Resultados"), "span, width 100%, growx, wrap 5");
        top.add(resultsPanel, "span, grow");

        // A single PrintDateListener instance handles all four period radios.
        PrintDateListener periodListener = new PrintDateListener(this);

        // Grouping changes only toggle the seller filter checkbox; they do not rebuild the report.
        bySellerRadio.addActionListener(event -> updateSellerOptionEnabled());
        byPaymentMethodRadio.addActionListener(event -> updateSellerOptionEnabled());
        byDateRangeRadio.addActionListener(periodListener);
        byWeekRadio.addActionListener(periodListener);
        byMonthRadio.addActionListener(periodListener);
        byBimesterRadio.addActionListener(periodListener);

        // Defaults: seller columns, both document types, date-range periods.
        bySellerRadio.setSelected(true);
        documentTypeCombo.setSelectedIndex(2);
        byDateRangeRadio.setSelected(true);

        return top;
    }

    /**
     * The movements filter only applies when columns are sellers, so it is disabled for
     * payment-method grouping.
     */
    private void updateSellerOptionEnabled() {
        onlySellersWithMovementsCheck.setEnabled(bySellerRadio.isSelected());
    }

    /**
     * Each period control is enabled only while the session is active and its own period radio is
     * selected; all others are disabled so only the active mode's inputs can be edited.
     */
    final void updatePeriodFieldsEnabled() {
        fromDatePicker.setEnabled(getSession().isActive() && byDateRangeRadio.isSelected());
        toDatePicker.setEnabled(getSession().isActive() && byDateRangeRadio.isSelected());
        fromWeekPicker.setEnabled(getSession().isActive() && byWeekRadio.isSelected());
        toWeekPicker.setEnabled(getSession().isActive() && byWeekRadio.isSelected());
        monthYearCombo.setEnabled(getSession().isActive() && byMonthRadio.isSelected());
        fromMonthCombo.setEnabled(getSession().isActive() && byMonthRadio.isSelected());
        toMonthCombo.setEnabled(getSession().isActive() && byMonthRadio.isSelected());
        bimesterYearCombo.setEnabled(getSession().isActive() && byBimesterRadio.isSelected());
        fromBimesterCombo.setEnabled(getSession().isActive() && byBimesterRadio.isSelected());
        toBimesterCombo.setEnabled(getSession().isActive() && byBimesterRadio.isSelected());
    }

    /**
     * Enables or disables every option control from the session's active flag, then reapplies the
     * per-period enabling.
     */
    @Override
    protected void reloadData() {
        bySellerRadio.setEnabled(getSession().isActive());
        byPaymentMethodRadio.setEnabled(getSession().isActive());
        documentTypeCombo.setEnabled(getSession().isActive());
        byDateRangeRadio.setEnabled(getSession().isActive());
        byWeekRadio.setEnabled(getSession().isActive());
        byMonthRadio.setEnabled(getSession().isActive());
        byBimesterRadio.setEnabled(getSession().isActive());

        updatePeriodFieldsEnabled();
    }

    /**
     * A null result means the regularization dialog was cancelled; the previous grid and
     * reportInfo stay in place. Otherwise the grid has a header row (title, one label per column,
     * Total), one row per time group with each column's amount at the group's index plus the group
     * total, and a bottom row with column totals and a grand total. The grand total is the running
     * sum of group totals, shown bold and blue.
     */
    void renderReport(boolean regularized) {
        ReporteVentasInfoDto result = buildReportData(regularized);
        if (result == null) {
            return;
        }

        reportInfo = result;

        final JPanel container = new JPanel(new MigLayout("insets 0"));

        container.add(GuiUtils.createBoldLabel(result.getTitulo()));
        // strings[1] is the display label; strings[0] is the key into getVentasMap.
        for (String[] strings : result.getAgrupadores()) {
            container.add(GuiUtils.createSimpleLabel(strings[1]), "al c");
        }
        container.add(GuiUtils.createBoldLabel("Total"), "al c, wrap");

        BigDecimal totalImportes = NumericUtils.ZERO;
        for (int i = 0; i < result.getGrupos().size(); i++) {
            ReporteVentasGrupoDto grupo = result.getGrupos().get(i);

            container.add(GuiUtils.createSimpleLabel(grupo.getNombre()));

            for (String[] strings : result.getAgrupadores()) {
                // Amount at index i of the column's importes, the same position as this group row
                // in getGrupos.
                BigDecimalTextField bgf = createAmountField(result.getVentasMap().get(strings[0]).getImportes().get(i), false, false);
                container.add(bgf, "w 100!");
            }

            BigDecimalTextField bgf = createAmountField(grupo.getTotal(), true, false);
            container.add(bgf, "w 100!, wrap");
            totalImportes = NumericUtils.bgAdd(totalImportes, grupo.getTotal());
        }

        container.add(GuiUtils.createBoldLabel("Total"));
        for (String[] strings : result.getAgrupadores()) {
            BigDecimalTextField bgf = createAmountField(result.getVentasMap().get(strings[0]).getTotal(), true, false);
            container.add(bgf, "w 100!");
        }
        // Only the grand total uses both bold and the blue colour.
        BigDecimalTextField bgf = createAmountField(totalImportes, true, true);
        container.add(bgf, "w 100!, wrap");

        final JLabel conRegularizacion = regularized ? GuiUtils.createColoredSimpleLabel("Reporte generado con regularización", Color.red) : GuiUtils.createSimpleLabel("Reporte generado sin regularización");
        // "skip 1" leaves the name column empty so the note starts under the amount columns.
        container.add(conRegularizacion, "skip 1, span");

        final JScrollPane scrollPane = new JScrollPane(container);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getVerticalScrollBar().setUnitIncrement(6);

        // Old results are removed and the layout reset before the new scroll pane is added;
        // updateUI makes the panel redraw with the new content.
        resultsPanel.removeAll();
        resultsPanel.setLayout(new BorderLayout());
        resultsPanel.add(scrollPane, BorderLayout.CENTER);
        resultsPanel.updateUI();
    }

    /**
     * Combines the document type and the period mode, e.g. id 2 in month mode with year Y gives
     * "Remisiones por Mes del Y". Week mode takes the calendar YEAR of the start picker's date;
     * month and bimester modes use their year combos.
     */
    private String buildReportTitle() {
        final int aid = ((NamedObject) documentTypeCombo.getSelectedItem()).getId();
        String aname = aid == 1 ? "Ventas" : aid == 2 ? "Remisiones" : "Ventas y Remisiones";
        final String name;
        if (byDateRangeRadio.isSelected()) name = aname + " por Día";
        else if (byWeekRadio.isSelected()) {
            Calendar cal = DateUtils.getCalendar();
            cal.setTime(fromWeekPicker.getDate());
            int year = cal.get(Calendar.YEAR);
            name = aname + " por Semana del " + year;
        } else if (byMonthRadio.isSelected()) {

            int year = ((Number) monthYearCombo.getSelectedItem()).intValue();
            name = aname + " por Mes del " + year;
        } else {
            int year = ((Number) bimesterYearCombo.getSelectedItem()).intValue();
            name = aname + " por Bimestre del " + year;
        }
        return name;
    }

    /**
     * Subtitle of the report, naming the unit of one row: day, week, month or bimester.
     */
    private String buildPeriodLabel() {
        if (byDateRangeRadio.isSelected()) {
            return "Día";
        } else if (byWeekRadio.isSelected()) {
            return "Semana";
        } else if (byMonthRadio.isSelected()) {
            return "Mes";
        } else {
            return "Bimestre";
        }
    }

    /**
     * Writes the stored report to a temporary .xlsx with the same layout as the on-screen grid
     * (header, one row per group, totals row) and opens it. Any failure is printed and rethrown
     * wrapped in a RuntimeException; the temp file is removed when the JVM exits.
     */
    final void exportExcel() {
        if (reportInfo == null) {
            throw new RuntimeException("Debe generar el reporte primero");
        }

        // The title is taken from that same report.
        final String title = reportInfo.getTitulo();

        try {
            File file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
            Workbook wb = ExcelHelper.createWorkbookForFile(file);

            // Bold font for headings and group names, plain font for amounts.
            Font font = ExcelHelper.createFont(wb, "Arial", 10, true, false);
            Font font2 = ExcelHelper.createFont(wb, "Arial", 10, false, false);

            final CellStyle style = wb.createCellStyle();
            style.setFont(font);
            style.setAlignment(HorizontalAlignment.CENTER);

            final CellStyle style2 = wb.createCellStyle();
            style2.setDataFormat((short) 7);
            style2.setFont(font2);

            Sheet hoja = ExcelHelper.createSheet(wb, "Hoja 1");

            // idx is the next row to create; row 0 holds the header.
            int idx = 0;

            Row row = ExcelHelper.getOrCreateRow(hoja, idx++);
            int column = 0;
            ExcelHelper.setCellStringStyled(row, column++, title, style);
            for (String[] strings : reportInfo.getAgrupadores()) {
                ExcelHelper.setCellStringStyled(row, column++, strings[1], style);
            }
            ExcelHelper.setCellStringStyled(row, column++, "Total", style);

            BigDecimal totalImportes = NumericUtils.ZERO;
            // Columns are written in agrupadores order so they line up with the header cells.
            for (int i = 0; i < reportInfo.getGrupos().size(); i++) {
                row = ExcelHelper.getOrCreateRow(hoja, idx++);
                column = 0;

                ReporteVentasGrupoDto grupo = reportInfo.getGrupos().get(i);

                ExcelHelper.setCellStringStyled(row, column++, grupo.getNombre(), style);

                for (String[] chs : reportInfo.getAgrupadores()) {
                    ReporteVentasAgrupadorDto m = reportInfo.getVentasMap().get(chs[0]);
                    ExcelHelper.setCellDecimalStyled(row, column++, m.getImportes().get(i), style2);
                }

                ExcelHelper.setCellDecimalStyled(row, column++, grupo.getTotal(), style2);
                // Grand total is accumulated from group totals, as in renderReport.
                totalImportes = NumericUtils.bgAdd(totalImportes, grupo.getTotal());
            }

            // Totales
            row = ExcelHelper.getOrCreateRow(hoja, idx++);
            column = 0;

            ExcelHelper.setCellStringStyled(row, column++, "Total", style);

            for (String[] strings : reportInfo.getAgrupadores()) {
                ReporteVentasAgrupadorDto v = reportInfo.getVentasMap().get(strings[0]);
                ExcelHelper.setCellDecimalStyled(row, column++, v.getTotal(), style2);
            }
            ExcelHelper.setCellDecimalStyled(row, column++, totalImportes, style2);

            // The stream is closed in finally; a close error is ignored so it cannot replace a
            // write error or stop the file from being opened.
            FileOutputStream file1 = null;
            try {
                file1 = new FileOutputStream(file);
                wb.write(file1);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                if (file1 != null) {
                    try {
                        file1.close();
                    } catch (IOException ex) {
                        // Ignorar
                    }
                }
            }

            GuiUtils.openFile(file);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * Collapses the stored grid into one group per column, each holding that column's total with
     * label strings[1], and shows it through JasperReportService under the "info" key. Title and
     * subtitle come from the grouping radio at call time, not from the stored report, so only the
     * wording follows later radio changes.
     */
    final void showSummaryWindow() {
        if (reportInfo == null) {
            throw new RuntimeException("Debe generar el reporte primero");
        }

        List<ReporteVentasGrupoDto> grupos = new ArrayList<>();

        for (String[] strings : reportInfo.getAgrupadores()) {
            ReporteVentasAgrupadorDto ag = reportInfo.getVentasMap().get(strings[0]);
            grupos.add(new ReporteVentasGrupoDto(strings[1], strings[1], null, null, null, ag.getTotal()));
        }

        final int aid = ((NamedObject) documentTypeCombo.getSelectedItem()).getId();
        String aname = aid == 1 ? "Ventas" : aid == 2 ? "Remisiones" : "Ventas y Remisiones";
        ReporteVentasInfoDto info;
        if (bySellerRadio.isSelected()) {
            info = new ReporteVentasInfoDto(aname + " por Vendedor", "Vendedor", grupos, null, null);
        } else {
            info = new ReporteVentasInfoDto(aname + " por Forma de Pago", "Forma de Pago", grupos, null, null);
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("info", info);

        getBean(JasperReportService.class).showAwt(SalesReport.class, map);
    }

    /**
     * Shows the per-period rows of the stored report with its own title and subtitle; columns and
     * the amounts map are passed as null, so only group data reaches the report.
     */
    final void showDetailWindow() {
        if (reportInfo == null) {
            throw new RuntimeException("Debe generar el reporte primero");
        }

        ReporteVentasInfoDto info = new ReporteVentasInfoDto(reportInfo.getTitulo(), reportInfo.getSubtitulo(), reportInfo.getGrupos(), null, null);

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("info", info);

        getBean(JasperReportService.class).showAwt(SalesReport.class, map);
    }

    /**
     * Builds the time groups for the selected period, creates one accumulator per column over
     * those groups, optionally narrows the products through the regularization dialog, then adds
     * every fetched sale into the matching accumulator. Returns null only when that dialog is
     * cancelled; invalid inputs throw RuntimeException with a message for the user.
     */
    private ReporteVentasInfoDto buildReportData(boolean regularized) {
        List<ReporteVentasGrupoDto> grupos = new ArrayList<>();
        {
            final boolean sellers = this.bySellerRadio.isSelected();
            final int aid = ((NamedObject) documentTypeCombo.getSelectedItem()).getId();
            // Tri-state filter passed to both queries: FALSE for sales only, TRUE for remissions
            // only, null for both.
            final Boolean showRemissions = aid == 1 ? Boolean.FALSE : aid == 2 ? Boolean.TRUE : null;
            final boolean withSellerMovements = onlySellersWithMovementsCheck.isSelected();

            // Fechas a consultar
            if (byDateRangeRadio.isSelected()) {
                if (fromDatePicker.getDate() == null || toDatePicker.getDate() == null) {
                    throw new RuntimeException("Seleccione una fecha válida");
                }

                // Start is trimmed to the beginning of its day and end pushed to the end of its
                // day so whole days are covered.
                Date from = DateUtils.trimDate(fromDatePicker.getDate());
                Date to = DateUtils.dateEndDay(toDatePicker.getDate());

                // Ranges whose day difference exceeds 31 are rejected, which bounds the number of
                // rows.
                if (DateUtils.getDatesDifferenceInDays(from, to) > 31) {
                    throw new RuntimeException("La diferencia en días no debe ser mayor a 31");
                }

                Calendar cal = Calendar.getInstance();
                cal.setTime(from);

                // One group per day from the start until the cursor reaches the end; the short
                // label is the first two characters of the formatted date.
                while (DateUtils.lt(cal.getTime(), to)) {
                    Date date = cal.getTime();
                    String name = FormatUtils.SimpleDateFormat.format(date);
                    grupos.add(new ReporteVentasGrupoDto(name, name.substring(0, 2), date, DateUtils.dateEndDay(date)));
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                }
            } else if (byWeekRadio.isSelected()) {
                // Week mode reads the two week pickers, normalised like the date range.
                Date cfrom = DateUtils.trimDate(fromWeekPicker.getDate());
                Date cto = DateUtils.dateEndDay(toWeekPicker.getDate());

                Calendar cal = DateUtils.getCalendar();

                cal.setTime(cfrom);
                int fromYear = cal.get(Calendar.YEAR);
                int fromWeek = cal.get(Calendar.WEEK_OF_YEAR);
                int fromWeekYear = cal.getWeekYear();

                cal.setTime(cto);
                int toYear = cal.get(Calendar.YEAR);
                int toWeek = cal.get(Calendar.WEEK_OF_YEAR);
                int toWeekYear = cal.getWeekYear();

                // Encodes week-year and week as one sortable int: week 52 of week-year Y gives
                // Y*100+52 and week 1 of Y+1 gives (Y+1)*100+1, a difference of 49, which passes;
                // week 10 of Y to week 5 of Y+1 differ by 95 and are rejected.
                int fcf = fromWeekYear * 100 + fromWeek;
                int fct = toWeekYear * 100 + toWeek;

                if (fcf > fct) {
                    throw new RuntimeException("La semana 'hasta' debe ser mayor o igual a la semana 'desde'");
                }
                if (fct - fcf > 53) {
                    throw new RuntimeException("La diferencia de semanas no puede ser mayor a 1 año");
                }
                // The calendar YEAR of both dates must also match.
                if (fromYear != toYear) {
                    throw new RuntimeException("Las semanas caen en diferente año");
                }

                cal.setTime(cto);
                while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                }
                cal.getTime();

                // Move the start back to its Monday so the first group covers a full week.
                cal.setTime(cfrom);
                while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                    cal.add(Calendar.DAY_OF_YEAR, -1);
                }

                // Una semana por grupo, de lunes a domingo, hasta pasar la semana final
                while (!(cal.getWeekYear() >= toWeekYear && (cal.getWeekYear() != toWeekYear || cal.get(Calendar.WEEK_OF_YEAR) > toWeek))) {
                    Date semanaDesde = cal.getTime();
                    cal.add(Calendar.DAY_OF_YEAR, 7);
                    cal.add(Calendar.MILLISECOND, -1);
                    Date semanaHasta = cal.getTime();
                    String label = "Semana " + Integer.toString(cal.get(Calendar.WEEK_OF_YEAR));
                    // substring(7) strips "Semana " leaving just the week number as the short
                    // label.
                    grupos.add(new ReporteVentasGrupoDto(label, label.substring(7), semanaDesde, semanaHasta));
                    cal.add(Calendar.MILLISECOND, 1);
                }

            } else if (byMonthRadio.isSelected()) {
                // Ventas por Mes
                int from = fromMonthCombo.getSelectedIndex();
                // Month mode uses combo indexes; the range must not run backwards and stays within
                // the chosen year.
                int to = toMonthCombo.getSelectedIndex();
                if (from > to) {
                    throw new RuntimeException("El mes 'Hasta' debe ser mayor o igual al mes 'Desde'");
                }
                int year = ((Number) monthYearCombo.getSelectedItem()).intValue();

                // Generar meses
                for (int i = from; i <= to; i++) {
                    // Items are read from fromMonthCombo for every index, since both month combos
                    // hold the same list.
                    NamedObject nobject = (NamedObject) fromMonthCombo.getItemAt(i);

                    Calendar cal = DateUtils.getCalendar();
                    // Reset to the first instant of the year, then add the month id: id 3 gives
                    // the first day of the fourth month, and adding one month minus one
                    // millisecond gives the last instant of that month.
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.DAY_OF_YEAR, 1);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    cal.add(Calendar.MONTH, nobject.getId());

                    Date cfrom = cal.getTime();

                    cal.add(Calendar.MONTH, 1);
                    cal.add(Calendar.MILLISECOND, -1);

                    Date cto = cal.getTime();

                    grupos.add(new ReporteVentasGrupoDto(nobject.toString(), nobject.toString(), cfrom, cto));
                }
            } else if (byBimesterRadio.isSelected()) {
                // Bimester mode works like month mode with two-month groups.
                int from = fromBimesterCombo.getSelectedIndex();
                int to = toBimesterCombo.getSelectedIndex();
                if (from > to) {
                    throw new RuntimeException("El bimestre 'Hasta' debe ser mayor o igual al mes 'Desde'");
                }

                int year = ((Number) bimesterYearCombo.getSelectedItem()).intValue();

                // Generar bimestres
                for (int i = from; i <= to; i++) {
                    NamedObject nobject = (NamedObject) fromBimesterCombo.getItemAt(i);

                    Calendar cal = DateUtils.getCalendar();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.DAY_OF_YEAR, 1);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    // Id n starts at month offset 2n-2: id 3 starts at offset 4, the fifth month,
                    // and ends one millisecond before offset 6.
                    cal.add(Calendar.MONTH, nobject.getId() * 2 - 2);

                    Date cfrom = cal.getTime();

                    cal.add(Calendar.MONTH, 2);
                    cal.add(Calendar.MILLISECOND, -1);

                    Date cto = cal.getTime();

                    grupos.add(new ReporteVentasGrupoDto(nobject.toString(), nobject.toString(), cfrom, cto));
                }
            }

            // Each column is a pair of key and display label; m maps each key to the accumulator
            // built over the same grupos list.
            List<String[]> agrupadores = new ArrayList<>();
            final Map<String, ReporteVentasAgrupadorDto> m = new HashMap<>();

            if (sellers) {
                // Remote users are fetched and sorted by name. The inner loop only tests whether
                // the session's company id appears in listEmpresas(); when it does, the user gets
                // a column keyed and labelled by getUsuario, and break keeps it to one column per
                // user.
                List<RemotoDto> users = getCompanyService().findRemotos(null, CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
                Collections.sort(users, (o1, o2) -> o1.getNombre().compareTo(o2.getNombre()));
                for (RemotoDto su : users) {
                    for (EmpresaDto ce : getCompanyService().listEmpresas()) {
                        if (ce.getId() == getSession().getEmpresaId()) {
                            agrupadores.add(new String[]{su.getUsuario(),
                                    su.getUsuario()});
                            m.put(su.getUsuario(), new ReporteVentasAgrupadorDto(grupos));
                            break;
                        }
                    }
                }
            } else {
                // Payment grouping: six fixed columns keyed by the catalog descriptions plus
                // "Crédito", each with a short label.
                agrupadores.add(new String[]{PaymentFormCatalog.cash.getDescription(), "Efectivo"});
                agrupadores.add(new String[]{PaymentFormCatalog.nominativeCheck.getDescription(), "Cheque"});
                agrupadores.add(new String[]{PaymentFormCatalog.electronicFundsTransfer.getDescription(), "Transferencia"});
                agrupadores.add(new String[]{PaymentFormCatalog.creditCard.getDescription(), "T. Crédito"});
                agrupadores.add(new String[]{PaymentFormCatalog.debitCard.getDescription(), "T. Débito"});
                agrupadores.add(new String[]{"Crédito", "Crédito"});

                // Pagos
                m.put(PaymentFormCatalog.cash.getDescription(), new ReporteVentasAgrupadorDto(grupos));
                m.put(PaymentFormCatalog.nominativeCheck.getDescription(), new ReporteVentasAgrupadorDto(grupos));
                m.put(PaymentFormCatalog.electronicFundsTransfer.getDescription(), new ReporteVentasAgrupadorDto(grupos));
                m.put(PaymentFormCatalog.creditCard.getDescription(), new ReporteVentasAgrupadorDto(grupos));
                m.put(PaymentFormCatalog.debitCard.getDescription(), new ReporteVentasAgrupadorDto(grupos));
                m.put("Crédito", new ReporteVentasAgrupadorDto(grupos));
            }

            // Obtener rango de fechas
            Date from = grupos.get(0).getFrom();
            Date to = grupos.get(grupos.size() - 1).getTo();

            // Obtener subconjunto de ventas
            List<Integer> filteredProductos = null;

            // Regularized mode: each product sold in the range gets its share of the summed
            // product totals via bgPercentOf, rounded to two decimals, and the list goes to
            // RegularizarVentasDialog. Cancelling returns null; otherwise the chosen product ids
            // restrict the sales query.
            if (regularized) {
                List<ProductoVentaReporteSupport> formDtos = new ArrayList<>();
                // Obtener productos vendidos
                List<ProductoVentaDto> productos = getCatalogoDao().findProductosVentaPorPeriodo(from, to, false, showRemissions);

                BigDecimal totalDias = NumericUtils.ZERO;
                for (ProductoVentaDto k : productos) {
                    formDtos.add(new ProductoVentaReporteSupport(k));
                    totalDias = NumericUtils.bgAdd(totalDias, k.getTotal());
                }

                for (ProductoVentaReporteSupport k : formDtos) {
                    k.setPorcentaje(NumericUtils.bgRound(NumericUtils.bgPercentOf(k.getTotal(), totalDias), 2));
                }

                // Ascending sort then reverse leaves the largest share first.
                formDtos.sort((o1, o2) -> o1.getPorcentaje().compareTo(o2.getPorcentaje()));
                Collections.reverse(formDtos);

                RegularizarVentasDialog dialog = new RegularizarVentasDialog(getWindow(), formDtos);
                if (!dialog.showDialog()) {
                    return null;
                }
                filteredProductos = dialog.getIdsRegularizados();
            }

            // Obtener ventas
            List<VentaDto> ventas = getCatalogoDao().findVentasPorPeriodo(from, to, filteredProductos, sellers, showRemissions);
            for (VentaDto v : ventas) {
                // In payment grouping getCajero holds the payment key. A sale marked "Varios" is
                // split using its mpDetalle JSON: keys "1", "2" and so on, each with method "m"
                // and amount "p", read until the first missing key. The cash part is reduced by
                // positive change, e.g. cash 500 with change 50 counts 450.
                if (!sellers && "Varios".equals(v.getCajero())) {
                    // Venta con varias formas de pago: se reparte por cada una
                    VentaDto vd = new VentaDto();
                    vd.setId(v.getId());
                    vd.setFecha(v.getFecha());
                    vd.setTipo(v.getTipo());

                    JSONObject jmp = new JSONObject(v.getMpDetalle());
                    int jmps = 1;
                    while (jmp.has(Integer.toString(jmps))) {
                        JSONObject ms = jmp.getJSONObject(Integer.toString(jmps++));

                        String metodo = ms.getString("m");
                        BigDecimal total = ms.getBigDecimal("p");
                        if (PaymentFormCatalog.cash.getDescription().equals(metodo)) {
                            if (NumericUtils.gtZero(v.getCambio())) {
                                total = NumericUtils.bgDel(total, v.getCambio());
                            }
                        }

                        // The same vd is reused with only its total reset, so each part keeps the
                        // sale's id, date and type.
                        vd.setTotal(total);

                        ReporteVentasAgrupadorDto ma = m.get(metodo);
                        ma.sum(vd);
                    }

                } else {
                    // Any key not seen before, such as a seller missing from the remote list or
                    // another payment method, gets a new accumulator and a column appended at the
                    // end, labelled by its key.
                    ReporteVentasAgrupadorDto ma = m.get(v.getCajero());
                    if (ma == null) {
                        m.put(v.getCajero(), ma = new ReporteVentasAgrupadorDto(grupos));
                        agrupadores.add(new String[]{v.getCajero(),
                                v.getCajero()});
                    }

                    ma.sum(v);
                }
            }

            // Keeps only seller columns whose summed total is above zero, preserving their order;
            // m keeps all accumulators.
            if (sellers && withSellerMovements) {
                List<String[]> users = new ArrayList<>();
                for (String[] strings : agrupadores) {
                    if (NumericUtils.gtZero(m.get(strings[0]).getTotal())) {
                        users.add(strings);
                    }
                }
                agrupadores = users;
            }

            // Title and subtitle are read from the controls at build time.
            return new ReporteVentasInfoDto(buildReportTitle(), buildPeriodLabel(), grupos, agrupadores, m);
        }
    }

    /**
     * Read-only, right-aligned amount field; bold and colour are options used for totals and the
     * grand total.
     */
    private BigDecimalTextField createAmountField(BigDecimal val, boolean bold, boolean color) {
        BigDecimalTextField bd = GuiUtils.createBigDecimal(9, 2, FormatUtils.MillionFormat);
        bd.setHorizontalAlignment(SwingConstants.RIGHT);
        bd.setValue(val);
        GuiUtils.setReadOnly(bd);
        if (bold) {
            final java.awt.Font font = bd.getFont();
            bd.setFont(new java.awt.Font(font.getFontName(), java.awt.Font.BOLD, font.getSize()));
        }
        if (color) {
            bd.setForeground(Color.blue);
        }
        return bd;
    }
}
