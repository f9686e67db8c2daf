/*
 * Builds the yearly IEPS calculation screen: a year selector over a grid with one column per month
 * plus a totals column. Each month is backed by a TaxSummaryRow, kept in calculators under its
 * period id. refresh rebuilds the grid every time it runs. It shows the grid only when the session
 * is available and the permission check passes, and otherwise shows a notice. Month rows are
 * seeded from the stored calculations for the chosen year. calculate fetches amounts from
 * impuestosService, derives a favor or charge, stores the row as JSON and recomputes the totals.
 * Three scroll panes split the grid: moving the value pane is mirrored into the header pane by
 * syncHeaderScroll and into the label pane by syncLabelScroll.
 */
package com.belnovio.cofac.ieps.ui;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.AppHelpers.CurrencyUtils;
import com.belnovio.cofac.report.impuestos.CalculoImpuestosDirectoReport;
import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIepsDto;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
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

public class IepsCalculoPanel extends ReportPanelBase {

  /**
   * Holds only Integer years. createIepsPanel, calculate and showCfdis all cast the selected item
   * to Number.
   */
  JComboBox yearCombo;
  JPanel calculoPanel;
  JScrollPane mainScroll;
  JScrollPane labelScroll;
  JScrollPane valueScroll;

  /**
   * Each period's name is matched against a stored calculation's getPeriodicidad, and its id is
   * the key into calculators.
   */
  List<NamedObject> periods = AppHelpers.MonthNames.fill(new ArrayList<>());
  /**
   * Cleared by refresh and refilled by createIepsPanel. updateTotals and calculate assume every
   * period id has an entry.
   */
  Map<Integer, TaxSummaryRow> calculators = new HashMap<>();
  /**
   * A row with no item, estado or calculation id that only shows sums. It is replaced each time
   * the grid is built.
   */
  TaxSummaryRow totals;

  @Override
  public String getTitle() {
    return "Impuestos » Cálculo de IEPS";
  }

  @Override
  public String getDescription() {
    return "Cálculo directo de los CFDI's de IEPS (Impuesto Especial sobre Productos y Servicios)";
  }

  @Override
  protected JComponent createContentPanel() {
    yearCombo = GuiUtils.createAutocompletionComboBox();
    YearMonth yearMonth = YearMonth.now();
    // Lists the years from 2014 through the current year, newest first. If the current year is Y,
    // index 0 is Y and index 1 is Y-1.
    IntStream.range(2014, yearMonth.getYear() + 1).boxed().sorted(Comparator.reverseOrder())
      .forEach(c -> yearCombo.addItem(c));
    // In January, index 1 (the previous year) is preselected; in any other month, the current year
    // is.
    yearCombo.setSelectedIndex(yearMonth.getMonth() == Month.JANUARY ? 1 : 0);

    JPanel mainPanel = new JPanel(new MigLayout("insets 0",
      "[]15[]15[fill,grow]",
      "[]10[fill,grow]"));
    mainPanel.add(yearCombo);
    mainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CaptchaCallback2(this))));
    mainPanel.add(GuiUtils.createBoldLabel("NOTA*:" +
        " para guardar el impuesto efectivamente pagado, capture la cantidad y presione ENTER"),
      "wrap");
    calculoPanel = new JPanel(new BorderLayout());
    mainPanel.add(calculoPanel, "span, grow");
    // The listener is added after the default selection, so choosing the initial year above does
    // not trigger it.
    yearCombo.addActionListener(new YearComboListener(this));
    return mainPanel;
  }

  @Override
  protected void refresh() {
    // The year can change only while a session is available.
    yearCombo.setEnabled(getSession().isAvailable());
    // Old rows and grid components are dropped before rebuilding, so stale rows cannot stay on
    // screen or in the map.
    calculators.clear();
    calculoPanel.removeAll();
    calculoPanel.setLayout(new BorderLayout());
    if (getSession().isAvailable()) {
      calculoPanel.add(createCalculoPanel(), BorderLayout.CENTER);
    }
    // updateUI makes the container re-render after its children were swapped.
    calculoPanel.updateUI();
  }

  /**
   * The four permission checks run on every refresh. The result is either the full IEPS grid or a
   * two-line notice.
   */
  final JPanel createCalculoPanel() {
    boolean enabled0323 = impuestosService().hasPermission("__323__");
    boolean enabled0331 = impuestosService().hasPermission("__331__");
    boolean enabled0336 = impuestosService().hasPermission("__336__");
    boolean enabled0334 = impuestosService().hasPermission("__334__");

    // Se requiere __323__ y al menos uno de __331__, __336__ o __334__
    if (enabled0323 && (enabled0331 || enabled0336 || enabled0334)) {
      return createIepsPanel();
    }
    // When the permission combination fails, only the notice is shown and calculators stays empty
    // after refresh.
    JPanel panel = new JPanel(new MigLayout());
    panel.add(GuiUtils.createBoldSizedLabel("El impuesto de IEPS no está configurado", 24),
      "gapleft 50, gaptop 50, wrap");
    panel.add(GuiUtils.createBoldSizedLabel("Debe tener ingresos por actividad empresarial", 24),
      "gapleft 50, gaptop 10");
    return panel;
  }

  private JPanel createIepsPanel() {
    int ejercicio = ((Number) yearCombo.getSelectedItem()).intValue();
    // Uses the first StatusEjercicioDto that findEjercicios returns for the year, so an empty
    // result makes get(0) throw. The map built with "Cerrado" is handed unchanged to every month
    // row.
    Map estadoEjercicio = CurrencyUtils.toMap((StatusEjercicioDto) accountingService().findEjercicios(ejercicio, 1).get(0),
      "Cerrado");
    LicenseInfo license = getContext().getLicense();

    // Loads the stored calculations filtered on e.aplicapara = "IEPS" and e.anio = the selected
    // year.
    List<CalculoImpuestosDto> calculos = impuestosService()
      .findCalculos(FilterFactory.toList(FilterFactory.eq("e.aplicapara", "IEPS"),
        FilterFactory.eq("e.anio", ejercicio)));

    Map<String, CalculoImpuestosDto> calculosMap = new HashMap<>();

    // Indexes by periodicidad. If two stored calculations share one, the later one in the list
    // wins.
    for (Object i : calculos) {
      CalculoImpuestosDto d = (CalculoImpuestosDto) i;
      calculosMap.put(d.getPeriodicidad(), d);
    }

    JPanel mainPanel = new JPanel(new MigLayout("insets 0",
      "[70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!][30!]"));
    JPanel resumenPanel = new JPanel(new MigLayout("insets 5, wrap 2",
      "[170!]0[20!]"));
    JPanel detailsPanel = new JPanel(new MigLayout("insets 5",
      "[70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!]"));

    // A period with a stored calculation gets that calculation's id and its parsed getValores.
    // Without one, the row gets id 0 and a parse of null.
    for (NamedObject n : periods) {
      CalculoImpuestosDto dto = calculosMap.get(n.getName());
      int calculoId = dto != null ? dto.getId() : 0;
      JSONObject json = AppHelpers.ExtraJsonParser.parse(dto != null ? dto.getValores() : null);
      TaxSummaryRow c = new TaxSummaryRow(this, n, estadoEjercicio, calculoId, json);
      // First header row: one DetailAction button per period. The cell of the period whose id
      // equals December's value ends the row.
      mainPanel.add(GuiUtils.createButton(new DetailAction(this, c, license)),
        "align c" + (n.getId() == Month.DECEMBER.getValue() ? ", wrap" : ""));
      calculators.put(n.getId(), c);
    }
    // Created after all month rows and before updateTotals, which writes into it.
    totals = new TaxSummaryRow(this, null, null, 0, null);

    // Second header row: one CaptchaCallback button per period, each bound to that period's row.
    for (NamedObject n : periods) {
      TaxSummaryRow c = calculators.get(n.getId());
      mainPanel.add(GuiUtils.createButton(new CaptchaCallback(this, c)),
        "align c" + (n.getId() == Month.DECEMBER.getValue() ? ", wrap" : ""));
    }

    // Third header row: each period's status label, then the totals status label, which closes the
    // row.
    for (NamedObject n : periods) {
      mainPanel.add(calculators.get(n.getId()).statusLabel, "align c");
    }
    mainPanel.add(totals.statusLabel, "align c, wrap");

    // Each block below adds a label and an "=" cell to resumenPanel, which wrap 2 turns into one
    // row. It also adds one field per period plus the totals field to detailsPanel, where the
    // trailing wrap keeps the rows of the two panels aligned.
    resumenPanel.add(GuiUtils.createSimpleLabel("Ingresos"));
    resumenPanel.add(createLabelField("="));
    for (NamedObject n : periods) {
      detailsPanel.add(GuiUtils.setReadOnly(
        calculators.get(n.getId()).incomeField), "growx");
    }
    detailsPanel.add(GuiUtils.setReadOnly(totals.incomeField), "growx, wrap");

    resumenPanel.add(GuiUtils.createBoldLabel("IEPS Cobrado"));
    resumenPanel.add(createLabelField("="));
    for (NamedObject n : periods) {
      detailsPanel.add(GuiUtils.setReadOnly(
        calculators.get(n.getId()).iepsCollectedField), "growx");
    }
    detailsPanel.add(GuiUtils.setReadOnly(totals.iepsCollectedField), "growx, wrap");

    resumenPanel.add(GuiUtils.createSimpleLabel("Egresos"));
    resumenPanel.add(createLabelField("="));
    for (NamedObject n : periods) {
      detailsPanel.add(GuiUtils.setReadOnly(
        calculators.get(n.getId()).expenseField), "growx");
    }
    detailsPanel.add(GuiUtils.setReadOnly(totals.expenseField), "growx, wrap");

    resumenPanel.add(GuiUtils.createBoldLabel("IEPS Pagado"));
    resumenPanel.add(createLabelField("="));
    for (NamedObject n : periods) {
      detailsPanel.add(GuiUtils.setReadOnly(calculators.get(n.getId()).iepsPaidField),
        "growx");
    }
    detailsPanel.add(GuiUtils.setReadOnly(totals.iepsPaidField), "growx, wrap");

    resumenPanel.add(GuiUtils.createSimpleLabel("Acreditar con IEPS a Favor"));
    resumenPanel.add(createLabelField("="));
    // Unlike the rows above, the per-period credit fields stay editable, and calculate reads them
    // as the credit to apply.
    for (NamedObject n : periods) {
      detailsPanel.add(calculators.get(n.getId()).creditIepsField,
        "growx");
    }
    detailsPanel.add(GuiUtils.setReadOnly(totals.creditIepsField), "growx, wrap");

    resumenPanel.add(GuiUtils.createBoldLabel("IEPS a Favor"));
    resumenPanel.add(createLabelField("="));
    for (NamedObject n : periods) {
      detailsPanel.add(GuiUtils.setReadOnly(calculators.get(n.getId()).iepsFavorField),
        "growx");
    }
    detailsPanel.add(GuiUtils.setReadOnly(totals.iepsFavorField), "growx, wrap");

    resumenPanel.add(GuiUtils.createBoldLabel("IEPS a Cargo"));
    resumenPanel.add(createLabelField("="));
    for (NamedObject n : periods) {
      detailsPanel.add(GuiUtils.setReadOnly(calculators.get(n.getId()).iepsChargeField),
        "growx");
    }
    detailsPanel.add(GuiUtils.setReadOnly(totals.iepsChargeField), "growx, wrap");

    resumenPanel.add(GuiUtils.createSimpleLabel("IEPS Efectivamente Pagado"));
    // wrap 47 adds a gap of 47 after the last label row.
    resumenPanel.add(createLabelField("="), "wrap 47");
    // The per-period effectively-paid fields are also editable. saveEffectivePaid stores them
    // without recalculating.
    for (NamedObject n : periods) {
      detailsPanel.add(calculators.get(n.getId()).taxPaidField, "growx");
    }
    detailsPanel.add(GuiUtils.setReadOnly(totals.taxPaidField), "growx, wrap");

    mainPanel.setBorder(BorderFactory.createEmptyBorder());
    detailsPanel.setBorder(BorderFactory.createEmptyBorder());

    // The header and label panes have no scrollbars. Only valueScroll is scrolled by the user, and
    // the other panes are moved to match it.
    mainScroll = GuiUtils.createNoBorderScroll(mainPanel);
    mainScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    mainScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

    labelScroll = GuiUtils.createNoBorderScroll(resumenPanel);
    labelScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    labelScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

    valueScroll = GuiUtils.createNoBorderScroll(detailsPanel);
    // Each vertical scroll step moves 16 pixels.
    valueScroll.getVerticalScrollBar().setUnitIncrement(16);

    JPanel iepsPanel = new JPanel(new MigLayout("insets 0",
      "[160!][fill,grow]",
      "[][fill,grow]"));
    iepsPanel.add(GuiUtils.createBoldSizedLabel("IEPS", 24));
    // The header pane's height is fixed at 73.
    iepsPanel.add(mainScroll, "h 73!, wrap");
    iepsPanel.add(labelScroll, "top");
    iepsPanel.add(valueScroll, "top, grow");

    // Each horizontal move of the value grid is copied to the header.
    valueScroll.getHorizontalScrollBar().addAdjustmentListener(
      new HorizontalSyncListener3(this));

    valueScroll.getVerticalScrollBar().addAdjustmentListener(
      new VerticalSyncListener(this));

    // Fills the totals column from the month rows' current values.
    updateTotals();

    return iepsPanel;
  }

  /**
   * Builds the one-column, read-only, unfocusable "=" cell placed after each label.
   */
  private JComponent createLabelField(String string) {
    JTextField textField = GuiUtils.createTextField();
    textField.setText(string);
    textField.setColumns(1);
    GuiUtils.setNotFocusable(textField);
    return GuiUtils.setReadOnly(textField);
  }

  /**
   * Copies only x from the value viewport and pins y at 0, so the header columns line up with the
   * value columns. For example, a value view at (210, 90) moves the header to (210, 0).
   */
  final void syncHeaderScroll() {
    Point p1 = valueScroll.getViewport().getViewPosition();
    Point p2 = new Point(p1.x, 0);
    mainScroll.getViewport().setViewPosition(p2);
  }

  /**
   * Mirrors syncHeaderScroll: copies only y and pins x at 0, so the label rows line up with the
   * value rows. For example, (210, 90) moves the labels to (0, 90).
   */
  final void syncLabelScroll() {
    Point p1 = valueScroll.getViewport().getViewPosition();
    Point p2 = new Point(0, p1.y);
    labelScroll.getViewport().setViewPosition(p2);
  }

  /**
   * Sums each of the eight columns over every period row with CurrencyUtils.sum and writes the
   * sums into totals. The casts require each field's value to be a BigDecimal or null.
   */
  private void updateTotals() {
    BigDecimal totalIncome = NumericUtils.ZERO;
    BigDecimal totalIepsCollected = NumericUtils.ZERO;
    BigDecimal totalExpense = NumericUtils.ZERO;
    BigDecimal totalIepsPaid = NumericUtils.ZERO;
    BigDecimal totalCreditIeps = NumericUtils.ZERO;
    BigDecimal totalIepsFavor = NumericUtils.ZERO;
    BigDecimal totalIepsCharge = NumericUtils.ZERO;
    BigDecimal totalTaxPaid = NumericUtils.ZERO;

    for (NamedObject n : periods) {
      TaxSummaryRow c = calculators.get(n.getId());
      totalIncome = CurrencyUtils.sum(totalIncome, (BigDecimal) c.incomeField.getValue());
      totalIepsCollected = CurrencyUtils.sum(totalIepsCollected, (BigDecimal) c.iepsCollectedField.getValue());
      totalExpense = CurrencyUtils.sum(totalExpense, (BigDecimal) c.expenseField.getValue());
      totalIepsPaid = CurrencyUtils.sum(totalIepsPaid, (BigDecimal) c.iepsPaidField.getValue());
      totalCreditIeps = CurrencyUtils.sum(totalCreditIeps, (BigDecimal) c.creditIepsField.getValue());
      totalIepsFavor = CurrencyUtils.sum(totalIepsFavor, (BigDecimal) c.iepsFavorField.getValue());
      totalIepsCharge = CurrencyUtils.sum(totalIepsCharge, (BigDecimal) c.iepsChargeField.getValue());
      totalTaxPaid = CurrencyUtils.sum(totalTaxPaid, (BigDecimal) c.taxPaidField.getValue());
    }
    totals.incomeField.setValue(totalIncome);
    totals.iepsCollectedField.setValue(totalIepsCollected);
    totals.expenseField.setValue(totalExpense);
    totals.iepsPaidField.setValue(totalIepsPaid);
    totals.creditIepsField.setValue(totalCreditIeps);
    totals.iepsFavorField.setValue(totalIepsFavor);
    totals.iepsChargeField.setValue(totalIepsCharge);
    totals.taxPaidField.setValue(totalTaxPaid);
  }

  final void noOp() {
  }

  /**
   * Recalculates one period. It refuses closed months and asks for confirmation when the previous
   * period has no calculation or this one already has one. It then fetches the direct calculation,
   * derives the favor or charge, stores the row and refreshes the totals.
   */
  private void calculate(TaxSummaryRow c) {
    int year = ((Number) yearCombo.getSelectedItem()).intValue();
    // The month number sent to the service is the item id plus one. A closed month aborts with a
    // RuntimeException that names it.
    if (impuestosService().isMonthClosed(year, c.item.getId() + 1)) {
      throw new RuntimeException("El mes '"
        + AppHelpers.MonthNames.nameOf(c.item.getId())
        + "' ha sido cerrado");
    }
    // Only rows whose id exceeds January's value look back one id. If that row's status is 0, the
    // user is prompted, and any answer but OK returns without changes.
    if (c.item.getId() > Month.JANUARY.getValue()) {
      TaxSummaryRow previo = calculators.get(c.item.getId() - 1);
      if (previo.status == 0) {
        if (JOptionPane.showConfirmDialog(parentWindow(), "El cálculo del mes" +
            " anterior no ha sido realizado, ¿Desea continuar?",
          "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)
          != JOptionPane.OK_OPTION) {
          return;
        }
      }
    }
    // A status above zero means this period already has a stored calculation, so recalculating
    // needs confirmation.
    if (c.status > 0) {
      if (JOptionPane.showConfirmDialog(parentWindow(), "¿Desea" +
          " recalcular el mes seleccionado?",
        "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
        return;
      }
    }
    // Asks for the direct calculation of the selected year and month, with false as the second
    // argument.
    CalculoDirectoIepsDto dto = impuestosService()
      .getCalculo(YearMonth.of(year, c.item.getId() + 1), false);

    // The credit typed by the user passes through NumericUtils.safeBg before use.
    BigDecimal creditIeps = NumericUtils.safeBg(
      (BigDecimal) c.creditIepsField.getValue());

    // Only one of favor and charge is computed on each run; the other stays ZERO.
    BigDecimal iepsFavor = NumericUtils.ZERO;
    BigDecimal iepsCharge = NumericUtils.ZERO;

    // NumericUtils.gt on collected versus paid picks the branch. The charge path takes bgDel of
    // collected, paid and the credit, and resets a result flagged by ltZero to ZERO. The favor
    // path takes bgDel of paid and collected and ignores the credit.
    if (NumericUtils.gt(dto.getIepsCobrado(), dto.getIepsPagado())) {
      iepsCharge = NumericUtils.bgDel(dto.getIepsCobrado(), dto.getIepsPagado(), creditIeps);
      if (NumericUtils.ltZero(iepsCharge)) {
        iepsCharge = NumericUtils.ZERO;
      }
    } else {
      iepsFavor = NumericUtils.bgDel(dto.getIepsPagado(), dto.getIepsCobrado());
    }

    // The fields are written before toJson, so the stored JSON reflects this run.
    c.incomeField.setValue(dto.getIngresos());
    c.iepsCollectedField.setValue(dto.getIepsCobrado());
    c.expenseField.setValue(dto.getEgresos());
    c.iepsPaidField.setValue(dto.getIepsPagado());
    c.iepsFavorField.setValue(iepsFavor);
    c.iepsChargeField.setValue(iepsCharge);

    JSONObject json = c.toJson();

    // c.status doubles as the stored record's id. A first calculation goes through saveCalculo,
    // and the row reloads from what it returns. Later calculations overwrite that record through
    // updateCalculo.
    if (c.status == 0) {
      c.loadFromJson(accountingService()
        .saveCalculo("F", "IEPS", year, c.item.getName(), null, json.toString()));
    } else {
      accountingService().updateCalculo(c.status, json.toString());
    }
    // Totals refresh only after storing, so an exception while saving skips both this step and the
    // message.
    updateTotals();
    JOptionPane.showMessageDialog(parentWindow(),
      "El cálculo ha terminado", "Información", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Opens the direct-calculation report for one period. It needs a stored calculation; otherwise a
   * RuntimeException stops it.
   */
  private void showCfdis(TaxSummaryRow c) {
    if (c.status == 0) {
      throw new RuntimeException("No se ha realizado el cálculo del periodo");
    }
    int year = ((Number) yearCombo.getSelectedItem()).intValue();
    Map params = new HashMap();
    params.put("aplicaPara", "IEPS");
    // mes is built from the selected year and the item id plus one, the same month that calculate
    // uses.
    params.put("mes", YearMonth.of(year, c.item.getId() + 1));
    getService(JasperReportService.class).showAwt(CalculoImpuestosDirectoReport.class, params);
  }

  /**
   * Writes the row's current JSON into its existing record without recalculating. It needs status
   * above zero, and the totals are not recomputed here.
   */
  private void saveEffectivePaid(TaxSummaryRow c) {
    if (c.status == 0) {
      throw new RuntimeException("El cálculo no ha sido realizado, no puede"
        + " guardar el impuesto efectivamente pagado");
    }
    JSONObject json = c.toJson();
    accountingService().updateCalculo(c.status, json.toString());
    JOptionPane.showMessageDialog(parentWindow(), "El cálculo ha sido guardado",
      "Información", JOptionPane.INFORMATION_MESSAGE);
  }

}
