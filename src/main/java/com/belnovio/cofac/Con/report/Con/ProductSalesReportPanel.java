/*
 * Swing form that lets the user pick a sale type and one period kind (day range, weeks, months or
 * two-month blocks), splits the chosen span into consecutive date groups, and shows per-product
 * quantities and amounts for each group with row and column totals. buildReportInfo reads the
 * controls, validates them, runs one sales query over the whole span and folds the returned sales
 * into rows keyed by product code and entity description. generateReport stores that result in the
 * reportInfo field and lays it out as a grid. exportExcel reads the stored report and writes the
 * same grid to a temporary .xlsx workbook that it then opens, so a report must be generated before
 * exporting. updatePeriodFieldsEnabled and reloadData tie control enablement to the session's
 * editable flag and the selected radio button.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ReporteVentasAgrupadorDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ReporteVentasGrupoDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ReporteVentasInfoDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.ExcelHelper;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.jdesktop.swingx.JXDatePicker;

public class ProductSalesReportPanel extends AbstractFormPanel {

    /**
     * Holds NamedObject items whose ids are 1, 2 and 0; the selected id decides the remisiones
     * filter in buildReportInfo and the wording of buildReportTitle.
     */
    JComboBox typeCombo;
    /**
     * The four period radios share periodGroup, so selecting one deselects the others;
     * buildReportInfo and buildReportTitle test them in order and act only on the first one
     * selected.
     */
    JRadioButton weekRadio;
    JRadioButton monthRadio;
    JRadioButton bimesterRadio;
    JRadioButton dateRangeRadio;
    ButtonGroup periodGroup;
    /**
     * Day-range bounds; buildReportInfo rejects a null date or a span of more than 31 days.
     */
    JXDatePicker fromDatePicker;
    JXDatePicker toDatePicker;
    /**
     * Week-range bounds; the user picks any day and the surrounding week is used, since
     * buildReportInfo widens the start back to a Monday.
     */
    JXDatePicker weekFromPicker;
    JXDatePicker weekToPicker;
    /**
     * The year combo holds Integer years and the month combos hold NamedObject items with ids 0 to
     * 11, so a month's combo index equals its id.
     */
    JComboBox monthYearCombo;
    JComboBox monthFromCombo;
    JComboBox monthToCombo;
    /**
     * Bimester combos hold ids 1 to 6 at indexes 0 to 5; buildReportInfo turns an id into a
     * starting month offset.
     */
    JComboBox bimesterYearCombo;
    JComboBox bimesterFromCombo;
    JComboBox bimesterToCombo;
    /**
     * Placeholder for the results grid; generateReport replaces its whole content on every
     * successful run.
     */
    JPanel reportPanel;

    /**
     * Last report built by generateReport; stays null until the first successful run, and
     * exportExcel refuses to run while it is null.
     */
    ReporteVentasInfoDto reportInfo;

    @Override
    public String getTitle() {
        return "Reportes » PDV Por Productos";
    }

    @Override
    public String getDescription() {
        return "Consultar las ventas realizas por producto";
    }

    /**
     * Builds every control, fills the year, month and bimester combos, lays out five bordered
     * selector panels, the button row and the result area, then sets the default type and period.
     */
    @Override
    protected JComponent createFormContent() {
        // Items are added in id order 1, 2, 0, so index 2 is the "both" entry with id 0 that is
        // selected later by setSelectedIndex(2).
        typeCombo = GuiUtils.createComboBox(CollectionUtils.toList(
                new NamedObject(1, "Solo Ventas"),
                new NamedObject(2, "Solo Remisiones"),
                new NamedObject(0, "Ventas y Remisiones")));
        weekRadio = GuiUtils.createRadioButton("Ventas por Semana");
        monthRadio = GuiUtils.createRadioButton("Ventas por Mes");
        bimesterRadio = GuiUtils.createRadioButton("Ventas por Bimestre");
        dateRangeRadio = GuiUtils.createRadioButton("Ventas por Rango de Fechas");
        periodGroup = new ButtonGroup();
        periodGroup.add(weekRadio);
        periodGroup.add(monthRadio);
        periodGroup.add(bimesterRadio);
        periodGroup.add(dateRangeRadio);
        fromDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
        toDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());

        // The pattern shows a week number and year instead of a day, so the week pickers display
        // the chosen week.
        SimpleDateFormat weekDateFormat = new SimpleDateFormat("w - yyyy");
        weekFromPicker = GuiUtils.createDatePicker(weekDateFormat, new Date());
        // Showing week numbers in the month view lets the user see which week a clicked day
        // belongs to.
        weekFromPicker.getMonthView().setShowingWeekNumber(true);
        weekToPicker = GuiUtils.createDatePicker(weekDateFormat, new Date());
        weekToPicker.getMonthView().setShowingWeekNumber(true);

        monthYearCombo = GuiUtils.createComboBox();
        monthFromCombo = GuiUtils.createComboBox();
        monthToCombo = GuiUtils.createComboBox();
        bimesterYearCombo = GuiUtils.createComboBox();
        bimesterFromCombo = GuiUtils.createComboBox();
        bimesterToCombo = GuiUtils.createComboBox();
        reportPanel = new JPanel();

        //Load combos year values
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(new Date());
        int currentYear = calendar.get(Calendar.YEAR);

        // Years run from 2014 up to and including the current year; with a current year of 2016
        // the combos get 2014, 2015 and 2016.
        for (int i = 2014; i <= currentYear; i++) {
            monthYearCombo.addItem(i);
            bimesterYearCombo.addItem(i);
        }
        // Selection by value works because the items are autoboxed Integers and equal to
        // currentYear.
        monthYearCombo.setSelectedItem(currentYear);
        bimesterYearCombo.setSelectedItem(currentYear);
        // Month ids 0 to 11 are used directly as month offsets from January in buildReportInfo, so
        // they must stay zero-based.
        for (int i = 0; i <= 11; i++) {
            monthFromCombo.addItem(new NamedObject(i, CatalogConstants.monthNameByIndex(i)));
            monthToCombo.addItem(new NamedObject(i, CatalogConstants.monthNameByIndex(i)));
        }
        // Bimester ids are one-based; buildReportInfo maps id n to a start offset of 2n - 2
        // months, e.g. id 3 starts in May.
        bimesterFromCombo.addItem(new NamedObject(1, "Bimestre 1"));
        bimesterFromCombo.addItem(new NamedObject(2, "Bimestre 2"));
        bimesterFromCombo.addItem(new NamedObject(3, "Bimestre 3"));
        bimesterFromCombo.addItem(new NamedObject(4, "Bimestre 4"));
        bimesterFromCombo.addItem(new NamedObject(5, "Bimestre 5"));
        bimesterFromCombo.addItem(new NamedObject(6, "Bimestre 6"));
        bimesterToCombo.addItem(new NamedObject(1, "Bimestre 1"));
        bimesterToCombo.addItem(new NamedObject(2, "Bimestre 2"));
        bimesterToCombo.addItem(new NamedObject(3, "Bimestre 3"));
        bimesterToCombo.addItem(new NamedObject(4, "Bimestre 4"));
        bimesterToCombo.addItem(new NamedObject(5, "Bimestre 5"));
        bimesterToCombo.addItem(new NamedObject(6, "Bimestre 6"));
        monthFromCombo.setSelectedIndex(0);
        monthToCombo.setSelectedIndex(0);
        bimesterFromCombo.setSelectedIndex(0);
        bimesterToCombo.setSelectedIndex(0);
        // The trailing "!" in each MigLayout column constraint fixes the column width so the
        // selector panels keep their size.
        JPanel panelTipo = new JPanel(new MigLayout("insets 0", "[150!]"));
        panelTipo.add(GuiUtils.createSimpleLabel("Tipo de Ventas"), "wrap");
        panelTipo.add(typeCombo, "growx, wrap");
        JPanel panelDias = new JPanel(new MigLayout("insets 0", "[50!]5[120!]"));
        panelDias.add(dateRangeRadio, "span 2, align left, wrap");
        panelDias.add(new JLabel("Desde"), "align left");
        panelDias.add(fromDatePicker, "align left, growx, wrap");
        panelDias.add(new JLabel("Hasta"), "align left");
        panelDias.add(toDatePicker, "align left, growx");
        JPanel panelSemanas = new JPanel(new MigLayout("insets 0", "[50!]5[90!]"));
        panelSemanas.add(weekRadio, "span 2, align left, wrap");
        panelSemanas.add(new JLabel("Desde"), "align left");
        panelSemanas.add(weekFromPicker, "align left, growx, wrap");
        panelSemanas.add(new JLabel("Hasta"), "align left");
        panelSemanas.add(weekToPicker, "align left, growx");
        JPanel panelMeses = new JPanel(new MigLayout("insets 0", "[50!]5[90!]"));
        panelMeses.add(monthRadio, "span 2, align left, wrap");
        panelMeses.add(new JLabel("Año"), "align left");
        panelMeses.add(monthYearCombo, "align left, growx, wrap");
        panelMeses.add(new JLabel("Desde"), "align left");
        panelMeses.add(monthFromCombo, "align left, growx, wrap");
        panelMeses.add(new JLabel("Hasta"), "align left");
        panelMeses.add(monthToCombo, "align left, growx");
        JPanel panelBimestres = new JPanel(new MigLayout("insets 0", "[50!]5[170!]"));
        panelBimestres.add(bimesterRadio, "span 2, align left, wrap");
        panelBimestres.add(new JLabel("Año"), "align left");
        panelBimestres.add(bimesterYearCombo, "align left, growx, wrap");
        panelBimestres.add(new JLabel("Desde"), "align left");
        panelBimestres.add(bimesterFromCombo, "align left, growx, wrap");
        panelBimestres.add(new JLabel("Hasta"), "align left");
        panelBimestres.add(bimesterToCombo, "align left, growx, wrap");
        // Each selector panel gets the same compound border: a lowered etched line plus 5 pixels
        // of inner padding.
        panelTipo.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelDias.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelSemanas.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelMeses.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelBimestres.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JPanel buttonsPanel = new JPanel(new MigLayout("insets 0", "[]10[]"));
        // Both actions are handed this panel so they can reach its methods.
        buttonsPanel.add(GuiUtils.createButton(new GenerateReportAction((this))));
        buttonsPanel.add(GuiUtils.createButton(new ProductSalesExportAction(this)));

        // Five fixed columns hold the selector panels and a sixth fill-grow column takes extra
        // width; the fourth row grows so the results area gets the remaining height.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[]5[]5[]5[]5[]5[fill,grow]", "3[]3[]3[]3[fill,grow]"));
        panel.add(panelTipo, "grow");
        panel.add(panelDias, "grow");
        panel.add(panelSemanas, "grow");
        panel.add(panelMeses, "grow");
        panel.add(panelBimestres, "grow, wrap");
        // Spanning the five selector columns centres the buttons under them.
        panel.add(buttonsPanel, "span 5, align center, wrap");

        // The separator and reportPanel span all columns and sit in the growing row set up in the
        // row constraints.
        panel.add(DefaultComponentFactory.getInstance().createSeparator("Resultados"), "span, width 100%, growx, wrap 5");
        panel.add(reportPanel, "span, grow");

        // One listener instance is attached to all four radios, so any change of period kind
        // reaches the same handler.
        RefreshListener buttonEnabler = new RefreshListener(this);
        dateRangeRadio.addActionListener(buttonEnabler);
        weekRadio.addActionListener(buttonEnabler);
        monthRadio.addActionListener(buttonEnabler);
        bimesterRadio.addActionListener(buttonEnabler);

        // AbstractButton.setSelected fires no ActionEvent, so the listeners above do not run for
        // this initial selection.
        typeCombo.setSelectedIndex(2);
        dateRangeRadio.setSelected(true);

        return panel;
    }

    /**
     * Each period input is enabled only when the session is editable and its own radio is
     * selected, so at most one group of inputs is active at a time.
     */
    final void updatePeriodFieldsEnabled(){
        fromDatePicker.setEnabled(getSession().isEditable() && dateRangeRadio.isSelected());
        toDatePicker.setEnabled(getSession().isEditable() && dateRangeRadio.isSelected());
        weekFromPicker.setEnabled(getSession().isEditable() && weekRadio.isSelected());
        weekToPicker.setEnabled(getSession().isEditable() && weekRadio.isSelected());
        monthYearCombo.setEnabled(getSession().isEditable() && monthRadio.isSelected());
        monthFromCombo.setEnabled(getSession().isEditable() && monthRadio.isSelected());
        monthToCombo.setEnabled(getSession().isEditable() && monthRadio.isSelected());
        bimesterYearCombo.setEnabled(getSession().isEditable() && bimesterRadio.isSelected());
        bimesterFromCombo.setEnabled(getSession().isEditable() && bimesterRadio.isSelected());
        bimesterToCombo.setEnabled(getSession().isEditable() && bimesterRadio.isSelected());
    }

    /**
     * Enables the type combo and period radios from the session's editable flag, then refreshes
     * the period inputs so they match both that flag and the current radio.
     */
    @Override
    protected void reloadData() {
        typeCombo.setEnabled(getSession().isEditable());
        dateRangeRadio.setEnabled(getSession().isEditable());
        weekRadio.setEnabled(getSession().isEditable());
        monthRadio.setEnabled(getSession().isEditable());
        bimesterRadio.setEnabled(getSession().isEditable());
        updatePeriodFieldsEnabled();
    }

    /**
     * Builds the data first, so any validation exception from buildReportInfo escapes before the
     * field or the panel change and the previous report stays available for export.
     */
    final void generateReport(){
        // The local shadows the field; it is copied to the field only once a report exists.
        ReporteVentasInfoDto reportInfo = buildReportInfo();
        if (reportInfo == null) {
            return;
        }
        this.reportInfo = reportInfo;

        // Each row is one label cell, two cells per group (quantity and amount) and two total
        // cells; header labels span 2 so they sit over each pair, e.g. 3 groups give 1 + 6 + 2 = 9
        // columns.
        JPanel contentPanel = new JPanel(new MigLayout("insets 0"));
        contentPanel.add(GuiUtils.createBoldLabel(reportInfo.getTitulo()));
        for(ReporteVentasGrupoDto grupo : reportInfo.getGrupos()) {
            contentPanel.add(GuiUtils.createSimpleLabel(grupo.getNombre()), "gapx 10, span 2, al c");
        }
        contentPanel.add(GuiUtils.createBoldLabel("Total"), "gapx 10, span 2, al c, wrap");

        BigDecimal totalCantidad = NumericUtils.ZERO;
        BigDecimal totalImporte = NumericUtils.ZERO;
        for(String[] agrupadorParts : reportInfo.getAgrupadores()) {
            // The key is code and entity joined with "|", the same form buildReportInfo used to
            // fill ventasMap, so every listed row has an entry.
            ReporteVentasAgrupadorDto agrupador = reportInfo.getVentasMap().get(agrupadorParts[0] + "|" + agrupadorParts[2]);

            // The entity is appended in parentheses only when non-empty; description "ABC" with
            // entity "X" shows "ABC (X)", and with an empty entity just "ABC".
            StringBuilder sb = new StringBuilder(agrupadorParts[1]);
            if (agrupadorParts[2].length() > 0) {
                sb.append(" (");
                sb.append(agrupadorParts[2]);
                sb.append(")");
            }
            JLabel label = GuiUtils.createSimpleLabel(sb.toString());
            // The product code is shown only as a tooltip on screen, while the export gives it its
            // own column.
            label.setToolTipText("Código: " + agrupadorParts[0]);

            contentPanel.add(label);

            // Index i lines up with the group order because each row's lists were created from the
            // same grupos list.
            for(int i = 0; i < reportInfo.getGrupos().size(); i++) {
                contentPanel.add(createAmountField(agrupador.getCantidades().get(i), false, false, false), "gapx 10, w 60!");
                contentPanel.add(createAmountField(agrupador.getImportes().get(i), false, false, true), "w 80!");
            }
            // Row totals are bold; the grand totals are summed here from the rows rather than read
            // from the groups.
            BigDecimal cantidad = agrupador.getCantidad();
            contentPanel.add(createAmountField(cantidad, true, false, false), "gapx 10, w 60!");
            totalCantidad = NumericUtils.bgAdd(totalCantidad, cantidad);
            BigDecimal total = agrupador.getTotal();
            contentPanel.add(createAmountField(total, true, false, true), "w 80!, wrap");
            totalImporte = NumericUtils.bgAdd(totalImporte, total);
        }
        // The footer row takes per-group totals from the group objects and the grand totals from
        // the running sums above, shown bold and blue.
        contentPanel.add(GuiUtils.createBoldLabel("Total"));
        for(ReporteVentasGrupoDto grupo : reportInfo.getGrupos()) {
            contentPanel.add(createAmountField(grupo.getCantidad(), true, false, false), "gapx 10, w 60!");
            contentPanel.add(createAmountField(grupo.getTotal(), true, false, true), "w 80!");
        }
        contentPanel.add(createAmountField(totalCantidad, true, true, false), "gapx 10, w 60!");
        contentPanel.add(createAmountField(totalImporte, true, true, true), "w 80!, wrap");

        // Wrapping in a scroll pane keeps wide or long reports reachable; the unit increment of 6
        // pixels sets how far one scroll step moves.
        JScrollPane scrollPane = new JScrollPane(contentPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getVerticalScrollBar().setUnitIncrement(6);
        // The old content is removed so only the latest report is shown, and a BorderLayout lets
        // the scroll pane fill the whole area.
        reportPanel.removeAll();
        reportPanel.setLayout(new BorderLayout());
        reportPanel.add(scrollPane, BorderLayout.CENTER);
        reportPanel.updateUI();
    }

    /**
     * Reads the current controls, so it reflects the same state buildReportInfo just used; e.g.
     * type id 2 with the month radio and year 2020 gives "Productos de Remisiones por Mes del
     * 2020".
     */
    private String buildReportTitle(){
        //Tipo
        int selectedType = ((NamedObject)typeCombo.getSelectedItem()).getId();
        String titulo = selectedType == 1 ? "Ventas" : (selectedType == 2 ? "Remisiones" : "Ventas y Remisiones");
        if (dateRangeRadio.isSelected()) {
            titulo += " por Día";
        }else
        if (weekRadio.isSelected()) {
            // The week title takes the calendar year of the starting week's picked date.
            Calendar calendar = DateUtils.getCalendar();
            calendar.setTime(weekFromPicker.getDate());
            int selectedYear = calendar.get(Calendar.YEAR);
            titulo += " por Semana del " + selectedYear;
        }else
        if (monthRadio.isSelected()) {
            int selectedYear = ((Number)monthYearCombo.getSelectedItem()).intValue();
            titulo += " por Mes del " + selectedYear;
        }else {
            int selectedYear = ((Number)bimesterYearCombo.getSelectedItem()).intValue();
            titulo += " por Bimestre del " + selectedYear;
        }
        return "Productos de " + titulo;
    }

    /**
     * Column 0 holds the code, column 1 the description, then each group and the total get a
     * three-column block of spacer, quantity and amount.
     */
    final void exportExcel(){
        // Export reuses the groups and rows from the last generated report, so "Generar" must run
        // first. The title is taken from that same report.
        if (reportInfo == null) {
            throw new RuntimeException("Debe generar el reporte primero");
        }

        String title = reportInfo.getTitulo();

        try {
            // The workbook goes to a temporary file that the JVM deletes on exit, and it is opened
            // from there once written.
            File tempFile = File.createTempFile("cofac", ".xlsx");
            tempFile.deleteOnExit();

            Workbook workbook = ExcelHelper.createWorkbookForFile(tempFile);

            Font boldFont = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
            Font regularFont = ExcelHelper.createFont(workbook, "Arial", 10, false, false);
            // Same as the bold font but blue; only the grand total cells use it.
            Font blueFont = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
            blueFont.setColor(IndexedColors.BLUE.getIndex());

            // One style is made per font and format pairing; quantity and amount styles differ
            // only in their data format index.
            CellStyle centeredBoldLabelStyle = workbook.createCellStyle();
            centeredBoldLabelStyle.setFont(boldFont);
            centeredBoldLabelStyle.setAlignment(HorizontalAlignment.CENTER);

            CellStyle boldLabelStyle = workbook.createCellStyle();
            boldLabelStyle.setFont(boldFont);
            boldLabelStyle.setAlignment(HorizontalAlignment.LEFT);

            CellStyle cantidadStyle = workbook.createCellStyle();
            cantidadStyle.setDataFormat((short) 4);
            cantidadStyle.setFont(regularFont);

            CellStyle importeStyle = workbook.createCellStyle();
            importeStyle.setDataFormat((short) 7);
            importeStyle.setFont(regularFont);

            CellStyle boldCantidadStyle = workbook.createCellStyle();
            boldCantidadStyle.setDataFormat((short) 4);
            boldCantidadStyle.setFont(boldFont);

            CellStyle boldImporteStyle = workbook.createCellStyle();
            boldImporteStyle.setDataFormat((short) 7);
            boldImporteStyle.setFont(boldFont);

            CellStyle blueCantidadStyle = workbook.createCellStyle();
            blueCantidadStyle.setDataFormat((short) 4);
            blueCantidadStyle.setFont(blueFont);

            CellStyle blueImporteStyle = workbook.createCellStyle();
            blueImporteStyle.setDataFormat((short) 7);
            blueImporteStyle.setFont(blueFont);

            Sheet sheet = ExcelHelper.createSheet(workbook, "Hoja 1");
            int currentRow = 0;
            int currentCol = 0;
            // POI widths are in 1/256 of a character: 3840 is 15 characters for the code and 15 *
            // 512 is 30 for the description; each group adds 2, 8 and 12 character columns, and
            // the total block uses 2, 8 and 10.
            sheet.setColumnWidth(currentCol++, 3840);
            sheet.setColumnWidth(currentCol++, 15 * 512);
            for(int i = 0; i < reportInfo.getGrupos().size(); i++) {
                sheet.setColumnWidth(currentCol++, 512);
                sheet.setColumnWidth(currentCol++, 2048);
                sheet.setColumnWidth(currentCol++, 3072);
            }
            sheet.setColumnWidth(currentCol++, 512);
            sheet.setColumnWidth(currentCol++, 2048);
            sheet.setColumnWidth(currentCol++, 2560);

            Row row = ExcelHelper.getOrCreateRow(sheet, currentRow);
            currentCol = 0;
            // The title merges columns 0 and 1; adding 3 then skips the first spacer column, so
            // with two groups the headers merge columns 3-4 and 6-7 and "Total" merges 9-10.
            sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(currentRow, currentCol, currentRow, currentCol + 1)));
            ExcelHelper.setCellStringStyled(row, currentCol, title, boldLabelStyle);
            currentCol += 3;

            for(ReporteVentasGrupoDto grupo : reportInfo.getGrupos()) {
                sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(currentRow, currentCol, currentRow, currentCol + 1)));
                ExcelHelper.setCellStringStyled(row, currentCol, grupo.getNombre(), centeredBoldLabelStyle);
                currentCol += 3;
            }

            sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(currentRow, currentCol, currentRow, currentCol + 1)));
            ExcelHelper.setCellStringStyled(row, currentCol, "Total", centeredBoldLabelStyle);
            currentRow++;

            BigDecimal totalCantidad = NumericUtils.ZERO;
            BigDecimal totalImporte = NumericUtils.ZERO;
            for(String[] agrupadorParts : reportInfo.getAgrupadores()) {
                // Same code and entity key as on screen, pointing to the row built in
                // buildReportInfo.
                ReporteVentasAgrupadorDto agrupador = reportInfo.getVentasMap().get(agrupadorParts[0] + "|" + agrupadorParts[2]);
                row = ExcelHelper.getOrCreateRow(sheet, currentRow++);
                currentCol = 0;

                // Same description text as the screen label, with the entity in parentheses only
                // when present.
                StringBuilder sb = new StringBuilder(agrupadorParts[1]);
                if (agrupadorParts[2].length() > 0) {
                    sb.append(" (");
                    sb.append(agrupadorParts[2]);
                    sb.append(")");
                }

                ExcelHelper.setCellStringStyled(row, currentCol++, agrupadorParts[0], centeredBoldLabelStyle);
                ExcelHelper.setCellStringStyled(row, currentCol++, sb.toString(), boldLabelStyle);

                // Each leading increment skips a group's spacer column, so quantity and amount
                // land under that group's merged header, e.g. columns 3 and 4 for the first group.
                for(int i = 0; i < reportInfo.getGrupos().size(); i++) {
                    currentCol++;
                    ExcelHelper.setCellDecimalStyled(row, currentCol++, agrupador.getCantidades().get(i), cantidadStyle);
                    ExcelHelper.setCellDecimalStyled(row, currentCol++, agrupador.getImportes().get(i), importeStyle);
                }
                // Skips the total block's spacer so the row totals line up under the merged
                // "Total" header.
                currentCol++;
                BigDecimal cantidad = agrupador.getCantidad();
                ExcelHelper.setCellDecimalStyled(row, currentCol++, cantidad, boldCantidadStyle);
                totalCantidad = NumericUtils.bgAdd(totalCantidad, cantidad);
                BigDecimal total = agrupador.getTotal();
                ExcelHelper.setCellDecimalStyled(row, currentCol++, total, boldImporteStyle);
                totalImporte = NumericUtils.bgAdd(totalImporte, total);
            }

            // The footer starts at column 1 so "Total" sits in the description column, leaving the
            // code column empty.
            row = ExcelHelper.getOrCreateRow(sheet, currentRow++);
            currentCol = 1;
            ExcelHelper.setCellStringStyled(row, currentCol++, "Total", centeredBoldLabelStyle);

            for(ReporteVentasGrupoDto grupo : reportInfo.getGrupos()) {
                currentCol++;
                ExcelHelper.setCellDecimalStyled(row, currentCol++, grupo.getCantidad(), boldCantidadStyle);
                ExcelHelper.setCellDecimalStyled(row, currentCol++, grupo.getTotal(), boldImporteStyle);
            }
            currentCol++;
            ExcelHelper.setCellDecimalStyled(row, currentCol++, totalCantidad, blueCantidadStyle);
            ExcelHelper.setCellDecimalStyled(row, currentCol++, totalImporte, blueImporteStyle);

            // The stream is closed in finally whether or not writing succeeds; a failure while
            // closing is swallowed, so only write failures surface.
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(tempFile);
                workbook.write(outputStream);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {}
                    }
                }

            // The file is opened only after the workbook has been fully written and its stream
            // closed.
            GuiUtils.openFile(tempFile);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException(ex);
            }
    }

    /**
     * Turns the selected period kind into an ordered list of date groups, queries sales once for
     * the span from the first group's start to the last group's end, and folds each sale into a
     * per-product row.
     */
    private ReporteVentasInfoDto buildReportInfo(){

        List<ReporteVentasGrupoDto> grupos = new ArrayList<>();
        Boolean remisiones;

        int selectedIndex = ((NamedObject)typeCombo.getSelectedItem()).getId();
        // Id 1 maps to FALSE, id 2 to TRUE and id 0 to null; the value goes straight into the
        // sales query.
        remisiones = (selectedIndex == 1 ? Boolean.FALSE : (selectedIndex == 2 ? Boolean.TRUE : null));
        //Day range
        if (dateRangeRadio.isSelected()) {
            // Both bounds are required before any date arithmetic.
            if (fromDatePicker.getDate() == null || toDatePicker.getDate() == null) {
                throw new RuntimeException("Seleccione una fecha válida");
            }
            Date diaInicial = DateUtils.trimDate(fromDatePicker.getDate());
            Date diaFinal  = DateUtils.dateEndDay(toDatePicker.getDate());
            long days = DateUtils.getDatesDifferenceInDays(diaInicial, diaFinal);
            // Spans whose day difference is above 31 are rejected, which caps the number of day
            // groups and grid columns.
            if (days > 31){
                throw new RuntimeException("La diferencia en días no debe ser mayor a 31");
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(diaInicial);
            // One group per day, advancing a day at a time while still before the end bound; the
            // title is the formatted date and the short name its first two characters.
            while (DateUtils.lt(calendar.getTime(), diaFinal)) {
                Date from = calendar.getTime();
                String titulo = FormatUtils.SimpleDateFormat.format(from);
                grupos.add(new ReporteVentasGrupoDto(titulo, titulo.substring(0, 2), from, DateUtils.dateEndDay(from)));
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
        }else
        //Week range
        if (weekRadio.isSelected()) {
            Date diaInicial = DateUtils.trimDate(weekFromPicker.getDate());
            Date diaFinal  = DateUtils.dateEndDay(weekToPicker.getDate());
            Calendar calendar = DateUtils.getCalendar();
            calendar.setTime(diaInicial);
            // Week-based year times 100 plus week number gives a sortable number, e.g. week 5 of
            // 2021 becomes 202105 and week 52 becomes 202152.
            int year1 = calendar.getWeekYear();
            int week1 = calendar.get(Calendar.WEEK_OF_YEAR);
            calendar.setTime(diaFinal);
            int year2 = calendar.getWeekYear();
            int week2 = calendar.get(Calendar.WEEK_OF_YEAR);
            int weekNo1 = year1 * 100 + week1;
            int weekNo2  = year2 * 100 + week2;
            // Three checks in turn: the end week must not precede the start week, the gap must not
            // exceed 53, and both weeks must share a week-based year.
            if (weekNo1 > weekNo2) {
                throw new RuntimeException("La semana 'hasta' debe ser mayor o igual a la semana 'desde'");
            }
            if (weekNo2 - weekNo1 > 53) {
                throw new RuntimeException("La diferencia de semanas no puede ser mayor a 1 año");
            }
            // Both weeks must fall in the same week-based year.
            if (year1 != year2) {
                throw new RuntimeException("Las semanas caen en diferente año");
            }
            //Calc w2 end of week
            calendar.setTime(diaFinal);
            while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            calendar.getTime();
            //Calc w1 start of week
            calendar.setTime(diaInicial);
            while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                calendar.add(Calendar.DAY_OF_YEAR, -1);
            }

            //Now build array
            while (calendar.getWeekYear() < year2 || (calendar.getWeekYear() == year2 && calendar.get(Calendar.WEEK_OF_YEAR) <= week2)) {
                Date from = calendar.getTime();
                calendar.add(Calendar.DAY_OF_YEAR, 7);
                calendar.add(Calendar.MILLISECOND, -1);
                Date to = calendar.getTime();
                String title = "Semana " + Integer.toString(calendar.get(Calendar.WEEK_OF_YEAR));
                // substring(7) drops the seven characters "Semana " so the short name is just the
                // week number.
                grupos.add(new ReporteVentasGrupoDto(title, title.substring(7), from, to));
                // Adding the millisecond back puts the calendar on the next Monday's start for the
                // following group.
                calendar.add(Calendar.MILLISECOND, 1);
            }
        }else
        //Month range
        if (monthRadio.isSelected()) {
            //Seleccionar el mes y el año
            int mes1 = monthFromCombo.getSelectedIndex();
            // Indexes stand in for month ids, which holds because month items are stored with id
            // equal to index.
            int mes2 = monthToCombo.getSelectedIndex();
            if (mes1 > mes2) {
                throw new RuntimeException("El mes 'Hasta' debe ser mayor o igual al mes 'Desde'");
            }
            int year = ((Number)monthYearCombo.getSelectedItem()).intValue();
            for(int mes = mes1; mes <= mes2; mes++) {
                NamedObject namedObject = (NamedObject)monthFromCombo.getItemAt(mes);
                // The calendar is reset to January 1 at midnight before each month is added; id 2
                // gives a start of March 1 and an end at the last millisecond of March 31.
                Calendar calendar = DateUtils.getCalendar();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                calendar.add(Calendar.MONTH, namedObject.getId());
                Date from = calendar.getTime();
                calendar.add(Calendar.MONTH, 1);
                calendar.add(Calendar.MILLISECOND, -1);
                Date to = calendar.getTime();
                grupos.add(new ReporteVentasGrupoDto(namedObject.toString(), namedObject.toString(), from, to));
            }
        }else
        //Bimester range
        if (bimesterRadio.isSelected()) {
            //Seleccionar el bimestre y el año
            int mes1 = bimesterFromCombo.getSelectedIndex();
            int mes2 = bimesterToCombo.getSelectedIndex();
            if (mes1 > mes2) {
                throw new RuntimeException("El bimestre 'Hasta' debe ser mayor o igual al mes 'Desde'");
            }
            int year = ((Number)bimesterYearCombo.getSelectedItem()).intValue();
            for(int mes = mes1; mes <= mes2; mes++) {
                NamedObject namedObject = (NamedObject)bimesterFromCombo.getItemAt(mes);
                // Same reset as the months; id 3 adds 4 months for a May 1 start, and adding 2
                // months minus 1 ms ends the group at the last instant of June.
                Calendar calendar = DateUtils.getCalendar();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                calendar.add(Calendar.MONTH, (namedObject.getId() * 2) - 2);
                Date from = calendar.getTime();
                calendar.add(Calendar.MONTH, 2);
                calendar.add(Calendar.MILLISECOND, -1);
                Date to = calendar.getTime();
                grupos.add(new ReporteVentasGrupoDto(namedObject.toString(), namedObject.toString(), from, to));
            }
        }
        // agrupadores keeps each row's code, description and entity in first-seen order; ventasMap
        // maps "code|entity" to the row that sums its sales.
        List<String[]> agrupadores = new ArrayList<>();
        Map<String, ReporteVentasAgrupadorDto> ventasMap = new HashMap<>();
        Date from = grupos.get(0).getFrom();
        Date to = grupos.get(grupos.size() - 1).getTo();
        // One query covers the whole span; per-group amounts are split out when each sale is added
        // to its row.
        List<ProductoVentaDto> products = getCatalogoDao().findProductosVentaPorPeriodo(
            from, to,
            true, remisiones);
        for(ProductoVentaDto product : products) {
            // Trimming to empty makes null and blank entities share one key and drops the
            // parenthesised suffix from the row label.
            product.setEntidadDescripcion(StringUtils.trimToEmpty(product.getEntidadDescripcion()));
            String key = product.getProductoCodigo() + "|" + product.getEntidadDescripcion();
            ReporteVentasAgrupadorDto agrupador = ventasMap.get(key);
            if (agrupador == null) {
                // A row is created, sized from grupos, only the first time a key appears, so each
                // product and entity pair is listed once.
                ventasMap.put(key, agrupador = new ReporteVentasAgrupadorDto(grupos));
                agrupadores.add(new String[]{product.getProductoCodigo(), product.getProductoDescripcion(), product.getEntidadDescripcion()});
            }
            agrupador.sum(product);
        }
        // Order by description
        List<String[]> sortedAgrupadores = agrupadores.stream().sorted((a1, a2) -> {
            int i = a1[1].compareTo(a2[1]);
            if (i == 0) {
                i = a1[2].compareTo(a2[2]);
            }
            return i;
        }).collect(Collectors.toList());
        // The title is built from the controls at this moment; the second argument is passed as
        // null.
        return new ReporteVentasInfoDto(buildReportTitle(), null, grupos, sortedAgrupadores, ventasMap);
    }

    /**
     * Builds a read-only, right-aligned cell: importe picks the currency format, bold keeps the
     * font name and size but switches to bold, and blue is used only for the grand totals.
     */
    private JTextField createAmountField(BigDecimal amount, boolean bold, boolean blue, boolean importe){
        JTextField textField = GuiUtils.createTextField();
        textField.setText((importe ? FormatUtils.MillionFormatCurrency : FormatUtils.MillionFormat).format(amount));
        textField.setHorizontalAlignment(SwingConstants.RIGHT);
        GuiUtils.setReadOnly(textField);
        if (bold) {
            java.awt.Font font = textField.getFont();
            textField.setFont(new java.awt.Font(font.getFontName(), java.awt.Font.BOLD, font.getSize()));
        }
        if (blue) {
            textField.setForeground(Color.blue);
        }
        return textField;
    }
}
