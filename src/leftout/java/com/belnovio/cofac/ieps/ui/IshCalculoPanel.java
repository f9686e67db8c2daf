/*
 * Builds a Swing screen that shows, for each month of a chosen year, the ISH figures: income, ISH
 * collected, expenses, ISH paid, credits, the balance in favour or owed, and the amount actually
 * paid, plus a totals column. refresh rebuilds the grid from the stored calculations for the year,
 * matched to months by month name. Each month gets a calculate button, a detail button and a
 * status label. calculate asks the calculation service for the month's figures, derives the
 * balance, stores the row as JSON and refreshes the totals. save stores only the edited row, and
 * showDetail opens a report. Of the three scroll panes, only the values grid scrolls, and the
 * header and labels panes follow its position.
 */
package com.belnovio.cofac.ieps.ui;

import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIshDto;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.report.impuestos.CalculoImpuestosDirectoReport;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.BorderLayout;
import java.awt.Point;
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

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class IshCalculoPanel extends ReportPanelBase {

    JComboBox yearCombo;
    JPanel ishPanel;
    JScrollPane summaryScroll;
    JScrollPane labelsScroll;
    JScrollPane valuesScroll;
    /**
     * Month entries whose ids the code treats as zero-based: id + 1 is the calendar month passed
     * to YearMonth, and id 11 closes each header row.
     */
    List<NamedObject> periods = MonthNames.fillMonths(new ArrayList<>());
    
    /**
     * One row of fields per month id. buildSummaryPanel refills it, and refresh clears it first so
     * that rows from a previously shown year never linger.
     */
    Map<Integer, IshMonthRow> monthRows = new HashMap<>();
    /**
     * Extra column holding the yearly sums written by updateTotals; every one of its fields is
     * added read-only.
     */
    IshMonthRow totalsRow;
    
    @Override
    public String getTitle() {
        return "Impuestos » Cálculo de ISH";
    }

    @Override
    public String getDescription() {
        return "Cálculo directo de los CFDI's de ISH (Impuesto Sobre Hospedaje)";
    }

    @Override
    protected JComponent buildContent() {
        yearCombo = GuiUtils.createAutocompletionComboBox();
        YearMonth mensualCompleto = YearMonth.now();
        // Offers every year from 2014 through the current one, newest first.
        IntStream.range(2014, mensualCompleto.getYear()+1).boxed()
                .sorted(Comparator.reverseOrder())
                .forEach((y)-> yearCombo.addItem(y));
        // In January the previous year is preselected. For example, in January 2025 the list
        // starts 2025, 2024, so index 1 picks 2024; in any other month index 0 picks the current
        // year.
        yearCombo.setSelectedIndex(mensualCompleto.getMonth() == Month.JANUARY ?1 :0);
        
        JPanel panel = new JPanel(new MigLayout("insets 0",
                "[]15[]15[fill,grow]",
                "[]10[fill,grow]"));
        panel.add(yearCombo);
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReportButtonAction(this))));
        panel.add(GuiUtils.createBoldLabel("NOTA*: para guardar el impuesto efectivamente pagado, capture la cantidad y presione ENTER"), "wrap");
        
        ishPanel = new JPanel(new BorderLayout());
        panel.add(ishPanel, "span, grow");
        
        // Added after the combo is filled and preselected, so those initial selection events never
        // reach the listener.
        yearCombo.addActionListener(new IshYearListener(this));
        
        return panel;
    }

    @Override
    protected void refresh() {
        // An inactive module leaves the year locked and the grid empty.
        yearCombo.setEnabled(getModuleStatus().isActive());
        // Rows are dropped before rebuilding because the old fields belong to the panel being
        // removed and buildSummaryPanel refills the map.
        monthRows.clear();
        ishPanel.removeAll();
        ishPanel.setLayout(new BorderLayout());
        if (getModuleStatus().isActive())
            ishPanel.add(buildPanel(), BorderLayout.CENTER);
        // updateUI reinstalls the look-and-feel delegate, which makes Swing revalidate and repaint
        // the replaced content.
        ishPanel.updateUI();
    }

    final JPanel buildPanel() {
        // The grid is built only when the service reports this feature code; otherwise a large
        // notice takes its place.
        if (getCalculoService().hasFeature("__324__")) {
            return buildSummaryPanel();
        } else {
            JPanel wrapper = new JPanel(new MigLayout());
            wrapper.add(GuiUtils.createBoldSizedLabel("El impuesto de ISH no está configurado", 24), "gapleft 50, gaptop 50, wrap");
            return wrapper;
        }
    }
    
    private JPanel buildSummaryPanel() {
        int ejercicio = ((Number) yearCombo.getSelectedItem()).intValue();
        // Takes the first status returned for the year; an empty result makes get(0) throw.
        StatusEjercicioDto status = (StatusEjercicioDto) getCalculoRepository().findEjercicios(ejercicio, 1).get(0);
        // Per-month status map built with the given marker text, handed to every month row.
        Map monthStatus = CurrencyUtils.buildStatusMap(status, "Cerrado");
        LicenseInfo licenseInfo = getSessionContext().getLicense();
        List<CalculoImpuestosDto> found = getCalculoService().findCalculos(FilterFactory.toList(
            FilterFactory.eq("e.aplicapara", "ISH"),
            FilterFactory.eq("e.anio", ejercicio)
        ));
        
        // Indexes the stored calculations by periodicidad, which is compared with each month's
        // name below. If two share a name, the later one in the result wins.
        Map<String, CalculoImpuestosDto> calculos = new HashMap<>();
        for (CalculoImpuestosDto i:found) {
            calculos.put(i.getPeriodicidad(), i);
        }
        
        // Thirteen 70-pixel columns with 15-pixel gaps, matching the thirteen value columns of
        // contentPanel so that buttons sit above their month. A further 30-pixel column follows.
        JPanel summaryPanel = new JPanel(new MigLayout("insets 0",
            "[70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!][30!]"));
        // Each row holds two cells, the caption and a read-only "=" field, and wraps after each
        // pair.
        JPanel labelsPanel = new JPanel(new MigLayout("insets 5, wrap 2", "[170!]0[20!]"));
        JPanel contentPanel = new JPanel(new MigLayout("insets 5",
             "[70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!]"));

        
        for (NamedObject month : periods) {
            CalculoImpuestosDto c = calculos.get(month.getName());
            // A month without a stored calculation gets id 0, which calculate, showDetail and save
            // all treat as not yet calculated.
            int calculoId = c!=null ?c.getId() :0;
            JSONObject valores = ExtraJsonParser.parse(c!=null ?c.getValores() :null);
            IshMonthRow row = new IshMonthRow(this, month, monthStatus, calculoId, valores);
            // Month id 11 is the last button, so the header wraps there and the detail buttons
            // start a new row.
            summaryPanel.add(GuiUtils.createButton(new CalculateAction(this, row, licenseInfo)), "align c" + (month.getId() == 11 ?", wrap" :""));
            monthRows.put(month.getId(), row);
        }
        // Created after the month rows with no month, status or values, so it stays empty until
        // updateTotals fills it.
        totalsRow = new IshMonthRow(this, null, null, 0, null);
        
        for (NamedObject month : periods) {
            IshMonthRow row = monthRows.get(month.getId());
            summaryPanel.add(GuiUtils.createButton(new ShowDetailAction(this, row)), "align c" + (month.getId() == 11 ?", wrap" :""));
        }
        for (NamedObject month : periods) {
            summaryPanel.add(monthRows.get(month.getId()).statusLabel, "align c");
        }
        // The totals status label fills the thirteenth column and ends the third header row.
        summaryPanel.add(totalsRow.statusLabel, "align c, wrap");
        
        labelsPanel.add(GuiUtils.createSimpleLabel("Ingresos"));
        labelsPanel.add(createReadOnlyField("="));
        for (NamedObject month : periods) {
            contentPanel.add(GuiUtils.setReadOnly(monthRows.get(month.getId()).ingresos), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(totalsRow.ingresos), "growx, wrap");
                
        labelsPanel.add(GuiUtils.createBoldLabel("ISH Cobrado"));
        labelsPanel.add(createReadOnlyField("="));
        for (NamedObject month : periods) {
            contentPanel.add(GuiUtils.setReadOnly(monthRows.get(month.getId()).ishCobrado), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(totalsRow.ishCobrado), "growx, wrap");
        
        labelsPanel.add(GuiUtils.createSimpleLabel("Egresos"));
        labelsPanel.add(createReadOnlyField("="));
        for (NamedObject month : periods) {
            contentPanel.add(GuiUtils.setReadOnly(monthRows.get(month.getId()).egresos), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(totalsRow.egresos), "growx, wrap");
                
        labelsPanel.add(GuiUtils.createBoldLabel("ISH Pagado"));
        labelsPanel.add(createReadOnlyField("="));
        for (NamedObject month : periods) {
            contentPanel.add(GuiUtils.setReadOnly(monthRows.get(month.getId()).ishPagado), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(totalsRow.ishPagado), "growx, wrap");
                
        labelsPanel.add(GuiUtils.createSimpleLabel("Acreditar con ISH a Favor"));
        labelsPanel.add(createReadOnlyField("="));
        for (NamedObject month : periods) {
            // Month credit fields stay editable so the user can enter amounts that calculate later
            // deducts; only the totals copy is read-only.
            contentPanel.add(monthRows.get(month.getId()).acreditarIsh, "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(totalsRow.acreditarIsh), "growx, wrap");
        
        labelsPanel.add(GuiUtils.createSimpleLabel("Otros Impuestos a Favor"));
        labelsPanel.add(createReadOnlyField("="));
        for (NamedObject month : periods) {
            contentPanel.add(monthRows.get(month.getId()).otrosFavor, "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(totalsRow.otrosFavor), "growx, wrap");
                
        labelsPanel.add(GuiUtils.createBoldLabel("ISH a Favor"));
        labelsPanel.add(createReadOnlyField("="));
        for (NamedObject month : periods) {
            contentPanel.add(GuiUtils.setReadOnly(monthRows.get(month.getId()).ishFavor), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(totalsRow.ishFavor), "growx, wrap");
                
        labelsPanel.add(GuiUtils.createBoldLabel("ISH a Cargo"));
        labelsPanel.add(createReadOnlyField("="));
        for (NamedObject month : periods) {
            contentPanel.add(GuiUtils.setReadOnly(monthRows.get(month.getId()).ishCargo), "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(totalsRow.ishCargo), "growx, wrap");
                
        labelsPanel.add(GuiUtils.createSimpleLabel("ISH Efectivamente Pagado"));        
        // The last label pair wraps with a 47-pixel gap below it.
        labelsPanel.add(createReadOnlyField("="), "wrap 47");
        
        for (NamedObject month : periods) {
            // Month amounts actually paid stay editable; the note in the header tells the user to
            // press ENTER to store them.
            contentPanel.add(monthRows.get(month.getId()).efectivoPagado, "growx");
        }
        contentPanel.add(GuiUtils.setReadOnly(totalsRow.efectivoPagado), "growx, wrap");
                
                
        summaryPanel.setBorder(BorderFactory.createEmptyBorder());
        contentPanel.setBorder(BorderFactory.createEmptyBorder());
        summaryScroll = GuiUtils.createNoBorderScroll(summaryPanel);
        // The header and labels panes show no scrollbars; valuesScroll is the only pane the user
        // scrolls directly.
        summaryScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        summaryScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        labelsScroll = GuiUtils.createNoBorderScroll(labelsPanel);
        labelsScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        labelsScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        valuesScroll = GuiUtils.createNoBorderScroll(contentPanel);
        valuesScroll.getVerticalScrollBar().setUnitIncrement(16);
        
        JPanel wrapper = new JPanel(new MigLayout("insets 0", "[160!][fill,grow]", "[][fill,grow]"));
        wrapper.add(GuiUtils.createBoldSizedLabel("ISH", 24));
        // Fixed 73-pixel height for the three header rows.
        wrapper.add(summaryScroll, "h 73!, wrap");
        wrapper.add(labelsScroll, "top");
        wrapper.add(valuesScroll, "top, grow");
        
        valuesScroll.getHorizontalScrollBar().addAdjustmentListener(new HorizontalSyncListener(this));
        valuesScroll.getVerticalScrollBar().addAdjustmentListener(new DetalleScrollListener(this));
           
        // Totals are computed once all rows hold their loaded values, since totalsRow starts
        // empty.
        updateTotals();
        
        return wrapper;
    }

    private JComponent createReadOnlyField(String label) {
        JTextField f = GuiUtils.createTextField();
        f.setText(label);
        f.setColumns(1);
        GuiUtils.setNotFocusable(f);
        return GuiUtils.setReadOnly(f);
    }

    // Keeps the header row aligned with the horizontal scroll of the values grid.
    final void syncTopScroll() {
        Point detallePos = valuesScroll.getViewport().getViewPosition();
        Point newHeaderPos = new Point(detallePos.x, 0);
        summaryScroll.getViewport().setViewPosition(newHeaderPos);
    }

    // Keeps the row labels aligned with the vertical scroll of the values grid.
    final void syncLeftScroll() {
        Point detallePos = valuesScroll.getViewport().getViewPosition();
        Point newLabelsPos = new Point(0, detallePos.y);
        labelsScroll.getViewport().setViewPosition(newLabelsPos);
    }

    /**
     * Recomputes every column of totalsRow by adding the matching field of each month in periods
     * with CurrencyUtils.sum. For example, income of 100.00 in January and 50.00 in February, with
     * the other months at zero, gives 150.00. It needs monthRows filled for every period and
     * totalsRow created, which buildSummaryPanel ensures before calling it.
     */
    private void updateTotals() {
        BigDecimal ingresos = NumericUtils.ZERO;
        BigDecimal ishCobrado = NumericUtils.ZERO;
        BigDecimal egresos = NumericUtils.ZERO;
        BigDecimal ishPagado = NumericUtils.ZERO;
        BigDecimal acreditarIsh = NumericUtils.ZERO;
        BigDecimal otrosFavor = NumericUtils.ZERO;
        BigDecimal ishFavor = NumericUtils.ZERO;
        BigDecimal ishACargo = NumericUtils.ZERO;
        BigDecimal efectivoPagado = NumericUtils.ZERO;
        
        for (NamedObject month : periods) {
            IshMonthRow row = monthRows.get(month.getId());
            ingresos = CurrencyUtils.sum(ingresos, (BigDecimal)row.ingresos.getValue());
            ishCobrado = CurrencyUtils.sum(ishCobrado, (BigDecimal)row.ishCobrado.getValue());
            egresos = CurrencyUtils.sum(egresos, (BigDecimal)row.egresos.getValue());
            ishPagado = CurrencyUtils.sum(ishPagado, (BigDecimal)row.ishPagado.getValue());
            acreditarIsh = CurrencyUtils.sum(acreditarIsh, (BigDecimal)row.acreditarIsh.getValue());
            otrosFavor = CurrencyUtils.sum(otrosFavor, (BigDecimal)row.otrosFavor.getValue());
            ishFavor = CurrencyUtils.sum(ishFavor, (BigDecimal)row.ishFavor.getValue());
            ishACargo = CurrencyUtils.sum(ishACargo, (BigDecimal)row.ishCargo.getValue());
            efectivoPagado = CurrencyUtils.sum(efectivoPagado, (BigDecimal)row.efectivoPagado.getValue());
        }
        totalsRow.ingresos.setValue(ingresos);
        totalsRow.ishCobrado.setValue(ishCobrado);
        totalsRow.egresos.setValue(egresos);
        totalsRow.ishPagado.setValue(ishPagado);
        totalsRow.acreditarIsh.setValue(acreditarIsh);
        totalsRow.otrosFavor.setValue(otrosFavor);
        totalsRow.ishFavor.setValue(ishFavor);
        totalsRow.ishCargo.setValue(ishACargo);
        totalsRow.efectivoPagado.setValue(efectivoPagado);
    }

    final void hook() {
    }
    
    /**
     * Runs the month's ISH calculation and stores it. A closed month aborts with an exception. A
     * missing previous-month calculation, or an existing calculation for this month, each need the
     * user's confirmation before going on.
     */
    private void calculate(IshMonthRow row) {
        int ejercicio = ((Number) yearCombo.getSelectedItem()).intValue();
        // The service takes the calendar month, hence id + 1.
        if (getCalculoService().isClosed(ejercicio, row.month.getId()+1))
            throw new RuntimeException("El mes '" + MonthNames.nameOf(row.month.getId()) + "' ha sido cerrado");

        // January has no previous row to check.
        if (row.month.getId() > 0) {
            IshMonthRow previous = monthRows.get(row.month.getId()-1);
            if (previous.calculoId == 0) {
                int response = JOptionPane.showConfirmDialog(
                    getOwnerWindow(),
                    "El cálculo del mes anterior no ha sido realizado, ¿Desea continuar?",
                    "Confirmación",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE
                );
                // With OK_CANCEL_OPTION, OK returns OK_OPTION, which shares the value 0 with
                // YES_OPTION, so only OK continues; Cancel or closing the dialog returns.
                if (response != JOptionPane.YES_OPTION)
                    return;                
            }
        }
                    
        if (row.calculoId > 0) {
            int response = JOptionPane.showConfirmDialog(
                getOwnerWindow(),
                "¿Desea recalcular el mes seleccionado?",
                "Confirmación",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE
            );
            if (response != JOptionPane.YES_OPTION)
                return;
        }
        
        CalculoDirectoIshDto calculo = getCalculoService().calculateIsh(YearMonth.of(ejercicio, row.month.getId() + 1), false);
        // Both credits come from what the user typed into the row, not from the service.
        BigDecimal acreditado = NumericUtils.safeBg((BigDecimal)row.acreditarIsh.getValue());
        BigDecimal otrosFavor = NumericUtils.safeBg((BigDecimal)row.otrosFavor.getValue());
        BigDecimal aFavor = NumericUtils.ZERO;
        BigDecimal aCargo = NumericUtils.ZERO;
        // When collected exceeds paid, the credits are deducted and a negative result floors at
        // zero. Collected 1000, paid 300, credit 200 and others 100 gives 400 owed; with a credit
        // of 800 the result is -200, so 0 is owed. Otherwise the balance in favour is paid minus
        // collected: 1000 paid against 300 collected gives 700, and equal amounts give 0.
        if (NumericUtils.gt(calculo.getIshCobrado(), calculo.getIshPagado())) {
            aCargo = NumericUtils.bgDel(calculo.getIshCobrado(), calculo.getIshPagado(),
                acreditado, otrosFavor);
            if (NumericUtils.ltZero(aCargo))
                aCargo = NumericUtils.ZERO;
        } else {
            aFavor = NumericUtils.bgDel(calculo.getIshPagado(), calculo.getIshCobrado());
        }
        
        // The service figures go into the row before serialising, so toJson sees the new values.
        row.ingresos.setValue(calculo.getIngresos());
        row.ishCobrado.setValue(calculo.getIshCobrado());
        row.egresos.setValue(calculo.getEgresos());
        row.ishPagado.setValue(calculo.getIshPagado());
        row.ishFavor.setValue(aFavor);
        row.ishCargo.setValue(aCargo);

        JSONObject valores = row.toJson();
        // A new month is created and its returned id is kept on the row, so later saves and
        // recalculations update that record. It passes the same month name that buildSummaryPanel
        // uses as its lookup key.
        if (row.calculoId == 0)
            row.setCalculoId(getCalculoRepository().create("F", "ISH", ejercicio, row.month.getName(), null, valores.toString()));
        else
            getCalculoRepository().update(row.calculoId, valores.toString());
        // Totals are refreshed only after the row holds its new values.
        updateTotals();   
        JOptionPane.showMessageDialog(getOwnerWindow(), "El cálculo ha terminado", "Información",
            JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Opens the direct-calculation report for the selected year and the row's month, and refuses
     * rows that were never calculated.
     */
    private void showDetail(IshMonthRow row) {
        if (row.calculoId == 0)
            throw new RuntimeException("No se ha realizado el cálculo del periodo");

        int ejercicio = ((Number) yearCombo.getSelectedItem()).intValue();
        Map<String, Object> params = new HashMap<>();
        params.put("aplicaPara", "ISH");
        params.put("mes", YearMonth.of(ejercicio, row.month.getId() + 1));
        getService(JasperReportService.class).showAwt(CalculoImpuestosDirectoReport.class, params);
    }

    /**
     * Persists the row as it stands, including the user-typed amounts, without recalculating; only
     * an existing record can be updated.
     */
    private void save(IshMonthRow row) {
        if (row.calculoId == 0)
            throw new RuntimeException("El cálculo no ha sido realizado, no puede guardar el impuesto efectivamente pagado");

        JSONObject valores = row.toJson();
        getCalculoRepository().update(row.calculoId, valores.toString());
        JOptionPane.showMessageDialog(getOwnerWindow(), "El cálculo ha sido guardado", "Información",
            JOptionPane.INFORMATION_MESSAGE);
    }
}
