/*
 * Builds a yearly IEPS worksheet inside a form panel. It shows one column per month plus a totals
 * column, and each month has buttons to calculate and print it. Choosing a year or reloading the
 * session rebuilds the grid from saved calculation records, but only when the catalog holds the
 * required keys. Calculating a month queries the DAO and derives the amount in favor or to charge.
 * It then stores the panel's JSON as a new record, whose id becomes the month panel's state, or
 * over the existing one. Every calculation or save re-sums the twelve months into the totals
 * column, and the grid can be exported to a spreadsheet.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIepsDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.facade.reports.MonthlyTaxReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.math.BigDecimal;
import java.time.Month;
import java.time.YearMonth;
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

/**
 * Form panel whose content is rebuilt for the selected year; the MonthPanel objects in monthCalcs
 * and totalCalc hold both the shown fields and the per-month calculation state that the action
 * buttons and the export read.
 */
public class IepsCalculoPanel extends AbstractFormPanel {

    @Override
    public String getTitle() {
        return "Impuestos » Cálculo de IEPS";
    }

    @Override
    public String getDescription() {
        return "Cálculo directo de los CFDI's de IEPS (Impuesto Especial sobre Productos y Servicios)";
    }

    /**
     * Holds Integer years, newest first; wherever a year is needed the selected item is cast to
     * Number.
     */
    JComboBox yearSelector;
    /**
     * One panel per month, filled by buildCalcPanel; every method that walks Month.values()
     * expects all twelve entries to be present.
     */
    Map<Month, MonthPanel> monthCalcs = new HashMap<>();
    /**
     * Column of sums over the twelve months; it is built with no month, status map or record id,
     * and only recalculateTotals writes its values.
     */
    MonthPanel totalCalc;

    JPanel resultPanel;
    /**
     * monthScroll holds the button and status header, labelScroll the row labels and valueScroll
     * the amounts; only valueScroll shows scrollbars.
     */
    JScrollPane monthScroll, labelScroll, valueScroll;

    @Override
    protected JComponent createFormContent() {
        yearSelector = GuiUtils.createAutocompletionComboBox();
        YearMonth today = YearMonth.now();
        // Lists every year from 2014 through the current one in descending order, so index 0 is
        // the current year and index 1 the previous one.
        IntStream.range(2014, today.getYear() + 1).boxed().sorted(Comparator.reverseOrder()).forEach(x -> {
            yearSelector.addItem(x);
        });
        // In January index 1 is preselected, otherwise index 0; with a current year Y, the list
        // reads Y, Y-1, and so on down to 2014, so January opens on Y-1.
        yearSelector.setSelectedIndex(today.getMonth() == Month.JANUARY ? 1 : 0);
        // The top row holds the year selector, the export button and a note, and the second row
        // gives resultPanel all the remaining space.
        JPanel pnl = new JPanel(new MigLayout("insets 0", "[]15[]15[fill,grow]", "[]10[fill,grow]"));
        pnl.add(yearSelector);
        pnl.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportSpreadsheetAction(this))));
        pnl.add(GuiUtils.createBoldLabel("NOTA*: para guardar el impuesto efectivamente pagado, capture la cantidad y presione ENTER"), "wrap");
        resultPanel = new JPanel(new BorderLayout());
        pnl.add(resultPanel, "span, grow");
        // Only SELECTED events rebuild, so the DESELECTED event that the combo box fires for the
        // old year does not cause a second rebuild.
        yearSelector.addItemListener(itemEvent -> {
            if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                try {
                    // Removing the children and resetting the layout before adding discards the
                    // previous year's grid; updateUI then makes the panel lay out and repaint the
                    // new content.
                    resultPanel.removeAll();
                    resultPanel.setLayout(new BorderLayout());
                    resultPanel.add(buildContentOrMessage(), BorderLayout.CENTER);
                    resultPanel.updateUI();
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        return pnl;
    }

    @Override
    protected void reloadData() {
        // Without a company in the session the selector is disabled and the result area is left
        // empty.
        yearSelector.setEnabled(getSession().hasEmpresa());
        // Drops the old month panels before any rebuild, so none remain when the message panel is
        // shown instead of the grid.
        monthCalcs.clear();
        resultPanel.removeAll();
        resultPanel.setLayout(new BorderLayout());
        if (getSession().hasEmpresa()) {
            resultPanel.add(buildContentOrMessage(), BorderLayout.CENTER);
        }
        resultPanel.updateUI();
    }

    /**
     * Shows the calculation grid only when the catalog has the first key and at least one of the
     * other three; having only the first key, or only the last three, returns a panel with two
     * large labels saying the tax is not configured.
     */
    private JPanel buildContentOrMessage() {
        boolean sw1 = getCatalogoDao().existePorClave("__323__");
        boolean sw2 = getCatalogoDao().existePorClave("__331__");
        boolean sw3 = getCatalogoDao().existePorClave("__336__");
        boolean sw4 = getCatalogoDao().existePorClave("__334__");
        if (sw1 && (sw2 || sw3 || sw4)) {
            return buildCalcPanel();
        } else {
            JPanel panel = new JPanel(new MigLayout());
            panel.add(GuiUtils.createBoldSizedLabel("El impuesto de IEPS no está configurado", 24), "gapleft 50, gaptop 50, wrap");
            panel.add(GuiUtils.createBoldSizedLabel("Debe tener ingresos por actividad empresarial", 24), "gapleft 50, gaptop 10");
            return panel;
        }
    }

    private JPanel buildCalcPanel() {
        int year = ((Number) yearSelector.getSelectedItem()).intValue();

        // Maps each month to a flag taken from the first status record of the year, compared
        // against the text "Cerrado"; the export uses these flags to color calculated months.
        Map<Month, Boolean> monthStatus = CfdiReportUtils.monthStatusByMonth(
            getRecordService().listStatusEjercicio(year, 1).get(0), "Cerrado");

        LicenciaDto license = getSession().getLicencia();
        // Loads the saved IEPS calculation records for the selected year.
        List<CalculoImpuestosDto> calculos = getCatalogoDao().calcularImpuestos(CollectionUtils.toList(
            FilterFactory.eq("e.aplicapara", "IEPS"),
            FilterFactory.eq("e.anio", year)
        ));

        // Indexes records by their periodicity string, and if two records share one, the later in
        // the list wins; the lookup key is monthNameByMonth, the same string calculateMonth passes
        // when it saves a record.
        Map<String, CalculoImpuestosDto> calculations = new HashMap<>();
        for (CalculoImpuestosDto calculo : calculos) {
            calculations.put(calculo.getPeriodicidad(), calculo);
        }

        // Header grid with thirteen fixed 70-pixel columns and 15-pixel gaps, matching the value
        // grid below, plus a trailing 30-pixel column; the label grid pairs a 170-pixel label with
        // a 20-pixel '=' cell and wraps after each pair.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!][30!]"));
        JPanel pnlLbl = new JPanel(new MigLayout("insets 5, wrap 2", "[170!]0[20!]"));
        // Uses the same thirteen 70-pixel columns and gaps as the header, so each amount sits
        // under its month's buttons; the thirteenth column is the total.
        JPanel pnlVal = new JPanel(new MigLayout("insets 5", "[70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!]"));

        // A month with no saved record gets id 0 and empty JSON, which leaves its panel in the
        // uncalculated state (state 0); otherwise the record id and its stored values are passed
        // to the panel.
        for (Month month : Month.values()) {
            CalculoImpuestosDto calculo = calculations.get(CatalogConstants.monthNameByMonth(month));
            int calcId = calculo != null ? calculo.getId() : 0;
            JSONObject json = VentaJsonUtils.parseJsonOrEmpty(calculo != null ? calculo.getValores() : null);
            MonthPanel monthCalc = new MonthPanel(this, month, monthStatus, calcId, json);
            // First header row: one calculate button per month, wrapping after December.
            panel.add(GuiUtils.createButton(new CalcularImpuestosAction(this, monthCalc, license)),
                "al c" + (month == Month.DECEMBER ? ", wrap" : ""));
            monthCalcs.put(month, monthCalc);
        }
        // Created after the month loop but before any totals cell is placed; the recalculateTotals
        // call at the end of this method depends on it.
        totalCalc = new MonthPanel(this, null, null, 0, null);
        // Second header row: one print button per month.
        for (Month month : Month.values()) {
            MonthPanel monthCalc = monthCalcs.get(month);
            panel.add(GuiUtils.createButton(new PrintAction2(this, monthCalc)),
                "al c" + (month == Month.DECEMBER ? ", wrap" : ""));
        }

        // Third header row: each month's status text, then the total's, which ends the row.
        for (Month month : Month.values()) {
            panel.add(monthCalcs.get(month).statusLabel, "align c");
        }
        panel.add(totalCalc.statusLabel, "align c, wrap");

        // Each of the eight rows below adds a label and an '=' cell to pnlLbl and thirteen cells
        // to pnlVal, keeping the two panels in step row by row; adding or removing a row means
        // changing both sides together.
        pnlLbl.add(GuiUtils.createSimpleLabel("Ingresos"));
        pnlLbl.add(createReadOnlyField("="));
        for (Month m : Month.values()) {
            pnlVal.add(GuiUtils.setReadOnly(monthCalcs.get(m).ingresos), "growx");
        }
        // The thirteenth cell is the total, and wrap ends the row.
        pnlVal.add(GuiUtils.setReadOnly(totalCalc.ingresos), "growx, wrap");

        pnlLbl.add(GuiUtils.createBoldLabel("IEPS Cobrado"));
        pnlLbl.add(createReadOnlyField("="));
        for (Month m : Month.values()) {
            pnlVal.add(GuiUtils.setReadOnly(monthCalcs.get(m).iepsCobrado), "growx");
        }
        pnlVal.add(GuiUtils.setReadOnly(totalCalc.iepsCobrado), "growx, wrap");

        pnlLbl.add(GuiUtils.createSimpleLabel("Egresos"));
        pnlLbl.add(createReadOnlyField("="));
        for (Month m : Month.values()) {
            pnlVal.add(GuiUtils.setReadOnly(monthCalcs.get(m).egresos), "growx");
        }
        pnlVal.add(GuiUtils.setReadOnly(totalCalc.egresos), "growx, wrap");

        pnlLbl.add(GuiUtils.createBoldLabel("IEPS Pagado"));
        pnlLbl.add(createReadOnlyField("="));
        for (Month m : Month.values()) {
            pnlVal.add(GuiUtils.setReadOnly(monthCalcs.get(m).iepsPagado), "growx");
        }
        pnlVal.add(GuiUtils.setReadOnly(totalCalc.iepsPagado), "growx, wrap");

        // monthly amounts stay editable, only the total is read-only
        pnlLbl.add(GuiUtils.createSimpleLabel("Acreditar con IEPS a Favor"));
        pnlLbl.add(createReadOnlyField("="));
        for (Month m : Month.values()) {
            pnlVal.add(monthCalcs.get(m).acreditarIepsAFavor, "growx");
        }
        pnlVal.add(GuiUtils.setReadOnly(totalCalc.acreditarIepsAFavor), "growx, wrap");

        pnlLbl.add(GuiUtils.createBoldLabel("IEPS a Favor"));
        pnlLbl.add(createReadOnlyField("="));
        for (Month m : Month.values()) {
            pnlVal.add(GuiUtils.setReadOnly(monthCalcs.get(m).iepsAFavor), "growx");
        }
        pnlVal.add(GuiUtils.setReadOnly(totalCalc.iepsAFavor), "growx, wrap");

        pnlLbl.add(GuiUtils.createBoldLabel("IEPS a Cargo"));
        pnlLbl.add(createReadOnlyField("="));
        for (Month m : Month.values()) {
            pnlVal.add(GuiUtils.setReadOnly(monthCalcs.get(m).iepsACargo), "growx");
        }
        pnlVal.add(GuiUtils.setReadOnly(totalCalc.iepsACargo), "growx, wrap");

        pnlLbl.add(GuiUtils.createSimpleLabel("IEPS Efectivamente Pagado"));
        pnlLbl.add(createReadOnlyField("="), "wrap 47");
        for (Month m : Month.values()) {
            // Left editable like the credit row, so the effectively paid amount can be typed per
            // month; only the total is read-only.
            pnlVal.add(monthCalcs.get(m).impuestoPagado, "growx");
        }
        pnlVal.add(GuiUtils.setReadOnly(totalCalc.impuestoPagado), "growx, wrap");

        panel.setBorder(BorderFactory.createEmptyBorder());
        pnlVal.setBorder(BorderFactory.createEmptyBorder());

        monthScroll = GuiUtils.createNoBorderScroll(panel);
        // The header and label panes never show scrollbars; they move only when synced from
        // valueScroll.
        monthScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        monthScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        labelScroll = GuiUtils.createNoBorderScroll(pnlLbl);
        labelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        labelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        valueScroll = GuiUtils.createNoBorderScroll(pnlVal);
        // Scrolls 16 pixels per unit step of the vertical bar.
        valueScroll.getVerticalScrollBar().setUnitIncrement(16);

        // The title sits beside the header pane, which has a fixed 73-pixel height; the labels and
        // the scrolling values fill the row below.
        JPanel valuePanel = new JPanel(new MigLayout("insets 0", "[160!][fill,grow]", "[][fill,grow]"));
        valuePanel.add(GuiUtils.createBoldSizedLabel("IEPS", 24));
        valuePanel.add(monthScroll, "h 73!, wrap");
        valuePanel.add(labelScroll, "top");
        valuePanel.add(valueScroll, "top, grow");

        // the header and label panes follow the scrolling of the value pane
        valueScroll.getHorizontalScrollBar().addAdjustmentListener(new ScrollRowListener(this));
        valueScroll.getVerticalScrollBar().addAdjustmentListener(new ScrollSyncListener(this));

        // Fills the totals column from the month values loaded above, so it must run after every
        // month panel is in monthCalcs.
        recalculateTotals();

        return valuePanel;
    }

    /**
     * Builds the small '=' cell shown between a row label and its values; it is read-only and not
     * focusable, so tabbing skips it.
     */
    private JComponent createReadOnlyField(String text) {
        JTextField txt = GuiUtils.createTextField();
        txt.setText(text);
        txt.setColumns(1);
        GuiUtils.setNotFocusable(txt);
        return GuiUtils.setReadOnly(txt);
    }

    /**
     * Moves the header pane to the value pane's horizontal offset with y pinned at 0, so the month
     * headers stay over their columns.
     */
    final void syncTopScroll() {
        Point point = valueScroll.getViewport().getViewPosition();
        point = new Point(point.x, 0);
        monthScroll.getViewport().setViewPosition(point);
    }

    /**
     * Moves the label pane to the value pane's vertical offset with x pinned at 0, so each label
     * stays beside its row.
     */
    final void syncLeftScroll() {
        Point point = valueScroll.getViewport().getViewPosition();
        point = new Point(0, point.y);
        labelScroll.getViewport().setViewPosition(point);
    }

    /**
     * Sums each of the eight rows over the twelve months into totalCalc; for example, income of
     * 100, 250 and 50 in three months with zero elsewhere totals 400. It runs after every
     * calculation and save, and the variable ispt carries the effectively paid sum.
     */
    private void recalculateTotals() {
        BigDecimal ingresos = NumericUtils.ZERO, ingresosCobrados = NumericUtils.ZERO, egresos = NumericUtils.ZERO, efectivamentePagado = NumericUtils.ZERO,
            acreditarIepsAFavor = NumericUtils.ZERO, iepsAFavor = NumericUtils.ZERO, iepsAPagar = NumericUtils.ZERO, ispt = NumericUtils.ZERO;
        for (Month month : Month.values()) {
            MonthPanel panel = monthCalcs.get(month);
            ingresos = CfdiReportUtils.sumAmounts(ingresos, panel.ingresos.getValue());
            ingresosCobrados = CfdiReportUtils.sumAmounts(ingresosCobrados, panel.iepsCobrado.getValue());
            egresos = CfdiReportUtils.sumAmounts(egresos, panel.egresos.getValue());
            efectivamentePagado = CfdiReportUtils.sumAmounts(efectivamentePagado, panel.iepsPagado.getValue());
            acreditarIepsAFavor = CfdiReportUtils.sumAmounts(acreditarIepsAFavor, panel.acreditarIepsAFavor.getValue());
            iepsAFavor = CfdiReportUtils.sumAmounts(iepsAFavor, panel.iepsAFavor.getValue());
            iepsAPagar = CfdiReportUtils.sumAmounts(iepsAPagar, panel.iepsACargo.getValue());
            ispt = CfdiReportUtils.sumAmounts(ispt, panel.impuestoPagado.getValue());
        }
        totalCalc.ingresos.setValue(ingresos);
        totalCalc.iepsCobrado.setValue(ingresosCobrados);
        totalCalc.egresos.setValue(egresos);
        totalCalc.iepsPagado.setValue(efectivamentePagado);
        totalCalc.acreditarIepsAFavor.setValue(acreditarIepsAFavor);
        totalCalc.iepsAFavor.setValue(iepsAFavor);
        totalCalc.iepsACargo.setValue(iepsAPagar);
        totalCalc.impuestoPagado.setValue(ispt);
    }

    /**
     * Writes the grid as shown to a new workbook: a report header, one status row and eight amount
     * rows with the panel's labels. It then saves the workbook to a temp file and opens it.
     */
    final void exportExcel() {
        int year = ((Number) yearSelector.getSelectedItem()).intValue();
        EmpresaDto empr = getGlobalService().findEmpresa(getSession().getEmpresaId());

        Workbook wb = ExcelHelper.createXlsxWorkbook();
        // Bold and light Arial 10 fonts; the blue, red, green and dark-yellow variants color the
        // amounts and the status cells.
        Font dataFont = ExcelHelper.createFont(wb, "Arial", 10, true, false);

        Font dataLight = ExcelHelper.createFont(wb, "Arial", 10, false, false);
        Font dataBlue = ExcelHelper.createFont(wb, "Arial", 10, true, false);
        dataBlue.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());

        Font dataLightBlue = ExcelHelper.createFont(wb, "Arial", 10, false, false);
        dataLightBlue.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
        Font dataRed = ExcelHelper.createFont(wb, "Arial", 10, true, false);
        dataRed.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
        Font dataGreen = ExcelHelper.createFont(wb, "Arial", 10, true, false);
        dataGreen.setColor(HSSFColor.HSSFColorPredefined.GREEN.getIndex());
        Font dataYellow = ExcelHelper.createFont(wb, "Arial", 10, true, false);
        dataYellow.setColor(HSSFColor.HSSFColorPredefined.DARK_YELLOW.getIndex());

        // The styles mirror the panel: bold rows use headerStyle for the label and
        // headerMonetaryBlue for the amounts, and plain rows use headerOpNumeric and
        // headerMonetary.
        CellStyle headerStyle = wb.createCellStyle();
        headerStyle.setFont(dataFont);
        headerStyle.setAlignment(HorizontalAlignment.LEFT);

        CellStyle headerNumeric = wb.createCellStyle();
        headerNumeric.setFont(dataFont);
        headerNumeric.setAlignment(HorizontalAlignment.CENTER);

        CellStyle redNumeric = wb.createCellStyle();
        redNumeric.setFont(dataRed);
        redNumeric.setAlignment(HorizontalAlignment.CENTER);

        CellStyle greenNumeric = wb.createCellStyle();
        greenNumeric.setFont(dataGreen);
        greenNumeric.setAlignment(HorizontalAlignment.CENTER);

        CellStyle yellowNumeric = wb.createCellStyle();
        yellowNumeric.setFont(dataYellow);
        yellowNumeric.setAlignment(HorizontalAlignment.CENTER);

        CellStyle headerOpNumeric = wb.createCellStyle();
        headerOpNumeric.setFont(dataLight);

        CellStyle headerCenter = wb.createCellStyle();
        headerCenter.setFont(dataLight);
        headerCenter.setAlignment(HorizontalAlignment.CENTER);

        CellStyle headerMonetary = wb.createCellStyle();
        // The same built-in format index is set on both monetary styles, so plain and blue amounts
        // are formatted alike.
        headerMonetary.setDataFormat((short) 7);
        headerMonetary.setFont(dataLight);

        CellStyle headerMonetaryBlue = wb.createCellStyle();
        headerMonetaryBlue.setDataFormat((short) 7);
        headerMonetaryBlue.setFont(dataLightBlue);

        Sheet sh = ExcelHelper.createSheet(wb, "IEPS");

        // Widths are in 1/256 of a character: 30 characters for labels, 2 for the '=' column, and
        // 12 for each of the thirteen month and total columns.
        int col = 0;

        sh.setColumnWidth(col++, 30 * 256);
        sh.setColumnWidth(col++, 2 * 256);
        for (int i = 0; i < 13; i++) {
            sh.setColumnWidth(col++, 12 * 256);
        }

        ExcelHelper.writeReportHeader(wb, sh, empr, "Impuesto Especial sobre Producción y Servicios", "Cálculo del Impuesto para el año " + year);

        // Data starts at row index 6; the status row starts at column 2, so it lines up over the
        // month amounts that follow the label and '=' columns.
        int rxx = 6;
        col = 2;
        Row row = ExcelHelper.getOrCreateRow(sh, rxx++);
        for (Month month : Month.values()) {
            MonthPanel panel = monthCalcs.get(month);
            // red: not calculated, green/yellow: calculated, depending on the month status
            CellStyle dataNumeric = panel.state > 0 ? (panel.monthStatus.get(month) ? greenNumeric : yellowNumeric) : redNumeric;
            ExcelHelper.setCellStringStyled(row, col++, panel.statusLabel.getText(), dataNumeric);
        }
        // The total's status uses the plain bold centered style, not a state color.
        ExcelHelper.setCellStringStyled(row, col++, totalCalc.statusLabel.getText(), headerNumeric);

        // Each amount row resets col to 0 and fills the label, '=', twelve months and the total,
        // which are columns 0 through 14.
        col = 0;
        row = ExcelHelper.getOrCreateRow(sh, rxx++);
        ExcelHelper.setCellStringStyled(row, col++, "Ingresos", headerOpNumeric);
        ExcelHelper.setCellStringStyled(row, col++, "=", headerCenter);
        for (Month m : Month.values()) {
            // Amounts are read from the on-screen fields, so the sheet matches what the grid
            // currently shows.
            ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(monthCalcs.get(m).ingresos), headerMonetary);
        }
        ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(totalCalc.ingresos), headerMonetary);

        col = 0;
        row = ExcelHelper.getOrCreateRow(sh, rxx++);
        ExcelHelper.setCellStringStyled(row, col++, "IEPS Cobrado", headerStyle);
        ExcelHelper.setCellStringStyled(row, col++, "=", headerNumeric);
        for (Month m : Month.values()) {
            ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(monthCalcs.get(m).iepsCobrado), headerMonetaryBlue);
        }
        ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(totalCalc.iepsCobrado), headerMonetaryBlue);

        col = 0;
        row = ExcelHelper.getOrCreateRow(sh, rxx++);
        ExcelHelper.setCellStringStyled(row, col++, "Egresos", headerOpNumeric);
        ExcelHelper.setCellStringStyled(row, col++, "=", headerCenter);
        for (Month m : Month.values()) {
            ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(monthCalcs.get(m).egresos), headerMonetary);
        }
        ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(totalCalc.egresos), headerMonetary);

        col = 0;
        row = ExcelHelper.getOrCreateRow(sh, rxx++);
        ExcelHelper.setCellStringStyled(row, col++, "IEPS Pagado", headerStyle);
        ExcelHelper.setCellStringStyled(row, col++, "=", headerNumeric);
        for (Month m : Month.values()) {
            ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(monthCalcs.get(m).iepsPagado), headerMonetaryBlue);
        }
        ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(totalCalc.iepsPagado), headerMonetaryBlue);

        col = 0;
        row = ExcelHelper.getOrCreateRow(sh, rxx++);
        ExcelHelper.setCellStringStyled(row, col++, "Acreditar con IEPS a Favor", headerOpNumeric);
        ExcelHelper.setCellStringStyled(row, col++, "=", headerCenter);
        for (Month m : Month.values()) {
            ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(monthCalcs.get(m).acreditarIepsAFavor), headerMonetary);
        }
        ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(totalCalc.acreditarIepsAFavor), headerMonetary);

        col = 0;
        row = ExcelHelper.getOrCreateRow(sh, rxx++);
        ExcelHelper.setCellStringStyled(row, col++, "IEPS a Favor", headerStyle);
        ExcelHelper.setCellStringStyled(row, col++, "=", headerNumeric);
        for (Month m : Month.values()) {
            ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(monthCalcs.get(m).iepsAFavor), headerMonetaryBlue);
        }
        ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(totalCalc.iepsAFavor), headerMonetaryBlue);

        col = 0;
        row = ExcelHelper.getOrCreateRow(sh, rxx++);
        ExcelHelper.setCellStringStyled(row, col++, "IEPS a Cargo", headerStyle);
        ExcelHelper.setCellStringStyled(row, col++, "=", headerNumeric);
        for (Month m : Month.values()) {
            ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(monthCalcs.get(m).iepsACargo), headerMonetaryBlue);
        }
        ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(totalCalc.iepsACargo), headerMonetaryBlue);

        col = 0;
        row = ExcelHelper.getOrCreateRow(sh, rxx++);
        ExcelHelper.setCellStringStyled(row, col++, "IEPS Efectivamente Pagado", headerOpNumeric);
        ExcelHelper.setCellStringStyled(row, col++, "=", headerCenter);
        for (Month m : Month.values()) {
            ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(monthCalcs.get(m).impuestoPagado), headerMonetary);
        }
        ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(totalCalc.impuestoPagado), headerMonetary);

        GuiUtils.openFile(ExcelHelper.saveToTempFile(wb, "calculoieps"));
    }

    /**
     * Rejects a month for which validarRangoPoliza returns true, and asks for confirmation when
     * the previous month has no calculation or this month already has one. It then fetches the
     * month's totals, derives the amount in favor or to charge, stores the result and re-sums the
     * totals.
     */
    void calculateMonth(MonthPanel monthCalc) {
        int year = ((Number) yearSelector.getSelectedItem()).intValue();
        // month.getValue() passes the month as a number from 1 to 12.
        if (getCatalogoDao().validarRangoPoliza(year, monthCalc.month.getValue())) {
            throw new RuntimeException("El mes '" + CatalogConstants.monthNameByMonth(monthCalc.month) + "' ha sido cerrado");
        }
        // January has no earlier month in the year, so the check starts in February, where
        // minus(1) gives the month before.
        if (monthCalc.month.getValue() > Month.JANUARY.getValue() && monthCalcs.get(monthCalc.month.minus(1)).state == 0) {
            if (JOptionPane.showConfirmDialog(getWindow(), "El cálculo del mes anterior no ha sido realizado, ¿Desea continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
        }
        // A nonzero state means a record already exists, so recalculating overwrites it.
        if (monthCalc.state > 0) {
            if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea recalcular el mes seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
        }
        CalculoDirectoIepsDto calc = getCatalogoDao().calcularIeps(YearMonth.of(year, monthCalc.month), false);

        // The credit is read from the editable field before any field is updated, so the amount
        // the user typed takes part in this calculation.
        BigDecimal acreditarIepsAFavor = NumericUtils.safeBg(monthCalc.acreditarIepsAFavor.getValue());
        BigDecimal iepsAFavor = NumericUtils.ZERO, iepsACargo = NumericUtils.ZERO;

        // Picks the branch by comparing collected with paid IEPS: collected 500 against paid 300
        // takes the charge branch, while 300 against 500, or equal amounts, take the in-favor
        // branch because gt is strict. Only the charge branch uses the credit.
        if (NumericUtils.gt(calc.getIepsCobrado(), calc.getIepsPagado())) {
            iepsACargo = NumericUtils.bgDel(calc.getIepsCobrado(), calc.getIepsPagado(), acreditarIepsAFavor);
            // A negative result is clamped, so the amount to charge never drops below zero.
            if (NumericUtils.ltZero(iepsACargo)) {
                iepsACargo = NumericUtils.ZERO;
            }
        } else {
            iepsAFavor = NumericUtils.bgDel(calc.getIepsPagado(), calc.getIepsCobrado());
        }

        // Only the computed rows are written here; the credit and effectively paid fields keep the
        // user's values when toJson is called.
        monthCalc.ingresos.setValue(calc.getIngresos());
        monthCalc.iepsCobrado.setValue(calc.getIepsCobrado());
        monthCalc.egresos.setValue(calc.getEgresos());
        monthCalc.iepsPagado.setValue(calc.getIepsPagado());
        monthCalc.iepsAFavor.setValue(iepsAFavor);
        monthCalc.iepsACargo.setValue(iepsACargo);

        JSONObject json = monthCalc.toJson();

        // The first calculation creates a record for the year and month name and stores its id as
        // the panel state, which later marks the month as calculated; a recalculation replaces the
        // note of the existing record.
        if (monthCalc.state == 0) {
            int id = getRecordService().saveEjercicioCodigo("F", "IEPS", year, CatalogConstants.monthNameByMonth(monthCalc.month),
                null,
                json.toString());
            monthCalc.setState(id);
        } else {
            getRecordService().setEjercicioNota(monthCalc.state, json.toString());
        }
        recalculateTotals();
        JOptionPane.showMessageDialog(getWindow(), "El cálculo ha terminado", "Información", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Requires a saved calculation, then passes the tax type and the year-month to
     * MonthlyTaxReport through the Jasper service.
     */
    void openPaymentForm(MonthPanel monthCalc) {
        if (monthCalc.state == 0) {
            throw new RuntimeException("No se ha realizado el cálculo del periodo");
        }
        int year = ((Number) yearSelector.getSelectedItem()).intValue();
        Map<String, Object> params = new HashMap<>();
        params.put("aplicaPara", "IEPS");
        params.put("mes", YearMonth.of(year, monthCalc.month));
        getBean(JasperReportService.class).showAwt(MonthlyTaxReport.class, params);
    }

    void saveEffectivePaid(MonthPanel monthCalc) {
        // Without a record there is nothing to update, because this path never creates one.
        if (monthCalc.state == 0) {
            throw new RuntimeException("El cálculo no ha sido realizado, no puede guardar el impuesto efectivamente pagado");
        }
        // Rewrites the existing record with the panel's current JSON without recalculating, so
        // typed values such as the effectively paid amount are stored; the totals are then
        // re-summed.
        JSONObject json = monthCalc.toJson();
        getRecordService().setEjercicioNota(monthCalc.state, json.toString());
        recalculateTotals();

        JOptionPane.showMessageDialog(getWindow(), "El cálculo ha sido guardado", "Información", JOptionPane.INFORMATION_MESSAGE);
    }

}
