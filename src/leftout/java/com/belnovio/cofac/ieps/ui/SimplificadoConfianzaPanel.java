/*
 * Builds a Swing screen that works out, month by month for a chosen year, a provisional income tax
 * from directly calculated invoice totals, and exports the result to Excel. Picking a year or
 * calling refresh rebuilds the grid: for each of the twelve months a MonthEntry is made from any
 * stored calculation and kept in monthEntries, which every other method reads. calculateMonth
 * fills an entry from the direct-calculation service, adds it to the previous month's running
 * totals, applies a rate and stores the values as JSON. Because of that running total, months must
 * be calculated in order from January. saveEffectivePaid and exportExcel then read the same
 * entries, while three scroll panes keep the month header, the row labels and the value grid lined
 * up.
 */
package com.belnovio.cofac.ieps.ui;

import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.cofac.reports.impuestos.CalculoImpuestosDirectoReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.cofac.util.EjercicioUtils;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.util.MonthUtils;
import com.belnovio.cofac.util.ResicoRates;
import com.belnovio.cofac.accounting2.RfcValidator;
import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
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
 * Holds the year selector, the rebuilt result area and the three scroll panes whose positions are
 * kept in step with the value grid.
 */
public class SimplificadoConfianzaPanel extends ReportPanelBase {
  JComboBox yearBox;
  JPanel resultPanel;
  JScrollPane mainScroll;
  JScrollPane labelScroll;
  JScrollPane valueScroll;

  /**
   * Threshold for the running total of income, used only when the income-limit feature is on. With
   * it on, a running total of 850,000 leaves the month's tax at zero, while 900,000 or more is
   * taxed, since the check is greater-or-equal.
   */
  BigDecimal incomeLimit = NumericUtils.newBg(900000);

  /**
   * Filled with all twelve months by buildCalculoGrid and emptied on every refresh. The code
   * always walks Month.values() rather than this map, so its HashMap order never matters. Lookups
   * of the previous month depend on every month being present.
   */
  Map<Month, MonthEntry> monthEntries = new HashMap<>();

  @Override
  public String getTitle() {
    return "Impuestos » Simplificado de Confianza Persona Física";
  }

  @Override
  public String getDescription() {
    return "Cálculo directo de los CFDI's para simplificado de confianza persona física";
  }

  @Override
  protected JComponent buildPanel() {
    yearBox = GuiUtils.createAutocompletionComboBox();
    YearMonth now = YearMonth.now();
    // Offers every year from 2022 to the current year, newest first. In 2025 the list is 2025,
    // 2024, 2023, 2022.
    IntStream.range(2022, now.getYear() + 1)
        .boxed()
        .sorted(Comparator.reverseOrder())
        .forEach(i -> yearBox.addItem(i));
    // In January of any year after 2022, index 1 picks the previous year, because the list runs
    // newest first. In January 2025 that is 2024. Otherwise the current year at index 0 is chosen;
    // in 2022 the list holds only that one year.
    yearBox.setSelectedIndex(now.getYear() > 2022 && now.getMonth() == Month.JANUARY ? 1 : 0);
    JPanel controlPanel = new JPanel(new MigLayout("insets 0",
        "[]15[]15[fill,grow]", "[]10[fill,grow]"));
    controlPanel.add(yearBox);
    controlPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));
    controlPanel.add(GuiUtils.createBoldLabel("NOTA*: para guardar el impuesto efectivamente pagado, capture" +
        " la cantidad y presione ENTER"), "wrap");
    resultPanel = new JPanel(new BorderLayout());
    controlPanel.add(resultPanel, "span, grow");
    // Added only after the initial selection is set, so the setSelectedIndex above fires no
    // listener and the first build comes from refresh alone.
    yearBox.addActionListener(new YearChangeListener(this));
    return controlPanel;
  }

  @Override
  protected void refresh() {
    // Clears monthEntries before rebuilding so stale entries from another year never remain. When
    // the module is off the result area stays empty and so does the map, which makes exportExcel
    // throw.
    yearBox.setEnabled(session().isModuleEnabled());
    monthEntries.clear();
    resultPanel.removeAll();
    resultPanel.setLayout(new BorderLayout());
    if (session().isModuleEnabled()) {
      resultPanel.add(createIsrPanel(), BorderLayout.CENTER);
    }
    // Makes the panel show its newly added children after removeAll.
    resultPanel.updateUI();
  }

  /**
   * Both the feature flag and a valid value from RfcValidator are required. If either fails, a
   * message panel replaces the grid and no month entries are created.
   */
  final JPanel createIsrPanel() {
    boolean enabled = calculoService().isFeatureEnabled("__336__");
    String rfc = calculoService().getParam("__004__");
    if (!enabled || !RfcValidator.isValid(rfc)) {
      JPanel infoPanel = new JPanel(new MigLayout());
      infoPanel.add(GuiUtils.createBoldSizedLabel(
              "El cálculo provisional para RESICO Persona Física no está habilitado", 20),
          "gapleft 50, gaptop 50");
      return infoPanel;
    } else {
      return buildCalculoGrid();
    }
  }

  private JPanel buildCalculoGrid() {
    // The combo box holds Integers built from the year range, so the cast to Number holds.
    int year = ((Number) yearBox.getSelectedItem()).intValue();
    // Uses the first status returned for the year; get(0) throws if the service returns none.
    StatusEjercicioDto ejercicio = (StatusEjercicioDto) impuestosService().findEjercicios(year, 1).get(0);
    // Month-to-closed flags, passed to every MonthEntry and later used to colour the month
    // headings in the export.
    Map<Month, Boolean> closedMonths = EjercicioUtils.buildClosedMonthsMap(ejercicio, "Cerrado");
    boolean applyIncomeLimit = calculoService().isFeatureEnabled("__340__");
    LicenseInfo licenseInfo = licenseService().getLicense();
    // Stored calculations for the year, keyed by their periodicity. That key must match
    // MonthUtils.getMonthName(month) for the lookup below to find them. Collectors.toMap throws
    // IllegalStateException if two calculations share a periodicity.
    Map<String, CalculoImpuestosDto> calculos = calculoService().findCalculos(FilterFactory.toList(new Filter[]{
            FilterFactory.eq("e.tipo", "P"),
            FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
            FilterFactory.eq("e.anio", year)})).stream()
        .collect(Collectors.toMap(dto -> dto.getPeriodicidad(), Function.identity()));
    // Twenty-four 85-pixel columns, a value and a running total for each month, with 15-pixel gaps
    // between months. The value grid uses the same widths, so the header lines up with the values
    // once their horizontal scroll positions match. This one adds a trailing 30-pixel column.
    JPanel monthsPanel = new JPanel(
        new MigLayout(
            "insets 0 5 0 0",
            "[85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 "
                + "[85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 "
                + "[85!]2[85!][30!]"
        ));
    // Two fixed columns, label and operator, with wrap 2 so every pair of adds forms one row
    // matching a row of the value grid.
    JPanel labelPanel = new JPanel(new MigLayout("insets 5, wrap 2",
        "[140!]0[20!]"
    ));
    JPanel valuePanel = new JPanel(
        new MigLayout(
            "insets 5",
            "[85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 "
                + "[85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 "
                + "[85!]2[85!]"
        ));

    // MONTHS
    for (Month month : Month.values()) {
      String key = MonthUtils.getMonthName(month);
      CalculoImpuestosDto calculo = calculos.get(key);
      // An id of 0 marks a month with no stored calculation. calculateMonth, openDetail,
      // saveEffectivePaid and the export heading colour all branch on it.
      int id = calculo != null ? calculo.getId() : 0;
      // When the month has no stored calculation, null is passed in place of stored values.
      JSONObject json = VentaJsonUtils.parseJsonOrEmpty(calculo != null ? calculo.getValores() : null);
      MonthEntry entry = new MonthEntry(this, month, closedMonths, id, json, applyIncomeLimit);
      // First header row: a calculate button and a detail button for each month, with December
      // ending the row.
      monthsPanel.add(GuiUtils.createButton(new CalculateMonthAction(this, entry, licenseInfo)), "al c");
      monthsPanel.add(GuiUtils.createButton(new ShowDetailAction2(this, entry)),
          "al c" + (month == Month.DECEMBER ? ", wrap" : ""));
      monthEntries.put(month, entry);
    }
    // A separate loop runs after all the buttons are added so the labels fill the second header
    // row. Adding them in the first loop would interleave buttons and labels.
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      monthsPanel.add(entry.calcLabel, "align c");
      monthsPanel.add(entry.detailLabel, "align c" + (month == Month.DECEMBER ? ", wrap" : ""));
    }
    // INGRESOS COBRADOS
    labelPanel.add(GuiUtils.createSimpleLabel("Ingresos Cobrados"));
    labelPanel.add(createOperatorLabel("+"), "w 15!");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      // Each value row adds two cells per month, the value and its running total, and December's
      // wrap ends the row. Rows whose first field is not made read-only (additional income, other
      // credits, effective paid) are the ones the user types into.
      valuePanel.add(GuiUtils.setReadOnly(entry.incomeCollected), "growx");
      valuePanel.add(GuiUtils.setReadOnly(entry.incomeCollectedAcc),
          "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
    }
    // OTROS INGRESOS GRAVADOS
    labelPanel.add(GuiUtils.createSimpleLabel("Ingresos Adicionales"));
    labelPanel.add(createOperatorLabel("+"), "w 15!");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      valuePanel.add(entry.additionalIncome, "growx");
      valuePanel.add(GuiUtils.setReadOnly(entry.additionalIncomeAcc),
          "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
    }
    // TOTAL INGRESOS
    labelPanel.add(GuiUtils.createBoldLabel("Total Ingresos"));
    labelPanel.add(createOperatorLabel("="), "w 15!");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      valuePanel.add(GuiUtils.setReadOnly(entry.totalIncome), "growx");
      valuePanel.add(GuiUtils.setReadOnly(entry.totalIncomeAcc),
          "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
    }
    // BASE GRAVABLE
    labelPanel.add(GuiUtils.createSimpleLabel("Base Gravable"));
    labelPanel.add(createOperatorLabel("+"), "w 15!");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      // Rows with one value per month must skip each month's running-total column. January lands
      // in column 0 with no skip. February skips column 1 and lands in column 2, so month n always
      // sits in column 2(n−1), under its header.
      valuePanel.add(GuiUtils.setReadOnly(entry.taxableBase),
          month == Month.JANUARY ? "growx" : (month != Month.DECEMBER ? "skip 1, growx" : "skip 1, growx, wrap"));
    }
    // TASA APLICABLE
    labelPanel.add(GuiUtils.createSimpleLabel("Tasa Aplicable"));
    labelPanel.add(createOperatorLabel("+"), "w 15!");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      valuePanel.add(GuiUtils.setReadOnly(entry.applicableRate),
          month == Month.JANUARY ? "growx" : (month != Month.DECEMBER ? "skip 1, growx" : "skip 1, growx, wrap"));
    }
    // IMPUESTO MENSUAL
    labelPanel.add(GuiUtils.createBoldLabel("Impuesto Mensual"));
    labelPanel.add(createOperatorLabel("="), "w 15!");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      valuePanel.add(GuiUtils.setReadOnly(entry.monthlyTax),
          month == Month.JANUARY ? "growx" : (month != Month.DECEMBER ? "skip 1, growx" : "skip 1, growx, wrap"));
    }
    // ISR RETENIDO
    labelPanel.add(GuiUtils.createSimpleLabel("ISR Retenido"));
    labelPanel.add(createOperatorLabel("-"), "w 15!");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      valuePanel.add(GuiUtils.setReadOnly(entry.withheldIsr), "growx");
      valuePanel.add(GuiUtils.setReadOnly(entry.withheldIsrAcc),
          "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
    }
    // SUBSIDIO AL EMPLEO
    labelPanel.add(GuiUtils.createSimpleLabel("Sub. al Empleo"));
    labelPanel.add(createOperatorLabel("-"), "w 15!");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      valuePanel.add(GuiUtils.setReadOnly(entry.employmentSubsidy), "growx");
      valuePanel.add(GuiUtils.setReadOnly(entry.employmentSubsidyAcc),
          "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
    }
    // OTROS ACREDITAMIENTOS
    labelPanel.add(GuiUtils.createSimpleLabel("Otros Acreditamientos"));
    labelPanel.add(createOperatorLabel("-"), "w 15!");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      valuePanel.add(entry.otherCredits, "growx");
      valuePanel.add(GuiUtils.setReadOnly(entry.otherCreditsAcc),
          "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
    }
    // IMPUESTO A CARGO
    labelPanel.add(GuiUtils.createBoldLabel("Impuesto a Cargo"));
    // The extra 15-pixel gap after this label matches the wrap 15 after December's tax-due cell,
    // keeping the payroll section aligned with its labels.
    labelPanel.add(createOperatorLabel("-"), "w 15!, wrap 15");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      valuePanel.add(GuiUtils.setReadOnly(entry.taxDue),
          month == Month.JANUARY ? "growx" : (month != Month.DECEMBER ? "skip 1, growx" : "skip 1, growx, wrap 15"));
    }
    // SUELDOS
    labelPanel.add(GuiUtils.createSimpleLabel("Ret de ISR por Sueldos"));
    labelPanel.add(createOperatorLabel("="), "w 15!");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      valuePanel.add(GuiUtils.setReadOnly(entry.salaryIsr), "growx");
      valuePanel.add(GuiUtils.setReadOnly(entry.salaryIsrAcc),
          "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
    }
    // IMSS
    labelPanel.add(GuiUtils.createSimpleLabel("Retención de IMSS"));
    labelPanel.add(createOperatorLabel("="), "w 15!");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      valuePanel.add(GuiUtils.setReadOnly(entry.imss), "growx");
      valuePanel.add(GuiUtils.setReadOnly(entry.imssAcc),
          "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
    }
    // INFONAVIT
    labelPanel.add(GuiUtils.createSimpleLabel("Retención de Infonavit"));
    labelPanel.add(createOperatorLabel("="), "w 15!");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      valuePanel.add(GuiUtils.setReadOnly(entry.infonavit), "growx");
      valuePanel.add(GuiUtils.setReadOnly(entry.infonavitAcc),
          "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
    }
    // FONACOT
    labelPanel.add(GuiUtils.createSimpleLabel("Retención de Fonacot"));
    labelPanel.add(createOperatorLabel("="), "w 15!");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      valuePanel.add(GuiUtils.setReadOnly(entry.fonacot), "growx");
      valuePanel.add(GuiUtils.setReadOnly(entry.fonacotAcc),
          "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
    }
    // EXENTAS
    labelPanel.add(GuiUtils.createSimpleLabel("Per. Exentas"));
    labelPanel.add(createOperatorLabel("="), "w 15!");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      valuePanel.add(GuiUtils.setReadOnly(entry.exempt), "growx");
      valuePanel.add(GuiUtils.setReadOnly(entry.exemptAcc),
          "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
    }
    // EXENTAS AL 47%
    labelPanel.add(GuiUtils.createSimpleLabel("Per. Exentas Ded. al 47%"));
    labelPanel.add(createOperatorLabel("="), "w 15!");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      valuePanel.add(GuiUtils.setReadOnly(entry.exempt47), "growx");
      valuePanel.add(GuiUtils.setReadOnly(entry.exempt47Acc),
          "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
    }
    // EXENTAS AL 53%
    labelPanel.add(GuiUtils.createSimpleLabel("Per. Exentas Ded. al 53%"));
    labelPanel.add(createOperatorLabel("="), "w 15!");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      valuePanel.add(GuiUtils.setReadOnly(entry.exempt53), "growx");
      valuePanel.add(GuiUtils.setReadOnly(entry.exempt53Acc),
          "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
    }
    // ISR EFECTIVAMENTE PAGADO
    labelPanel.add(GuiUtils.createSimpleLabel("ISR Efectivamente Pagado"));
    labelPanel.add(createOperatorLabel("="), "w 15!, wrap 47");
    for (Month month : Month.values()) {
      MonthEntry entry = monthEntries.get(month);
      valuePanel.add(entry.effectivePaid, "growx");
      valuePanel.add(GuiUtils.setReadOnly(entry.effectivePaidAcc),
          "growx" + (month == Month.DECEMBER ? ", wrap 10" : ""));
    }
    monthsPanel.setBorder(BorderFactory.createEmptyBorder());
    valuePanel.setBorder(BorderFactory.createEmptyBorder());
    // The header and label scroll panes show no scroll bars. Only the value grid's pane is
    // scrolled by the user, and the other two are positioned from it.
    mainScroll = GuiUtils.createNoBorderScroll(monthsPanel);
    mainScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    mainScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
    labelScroll = GuiUtils.createNoBorderScroll(labelPanel);
    labelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    labelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
    valueScroll = GuiUtils.createNoBorderScroll(valuePanel);
    valueScroll.getVerticalScrollBar().setUnitIncrement(16);
    // A fixed 160-pixel left column holds the title and the row labels; the right column stretches
    // for the header and the values.
    JPanel scrollPanel = new JPanel(new MigLayout("insets 0", "[160!][fill,grow]"));
    scrollPanel.add(GuiUtils.createBoldSizedLabel("ISR", 24));
    scrollPanel.add(mainScroll, "h 45!, wrap");
    scrollPanel.add(labelScroll, "top");
    scrollPanel.add(valueScroll, "top, grow");
    // Both listeners are registered on the value grid's scroll bars, the single source of scroll
    // position for the other two panes.
    valueScroll.getHorizontalScrollBar().addAdjustmentListener(new PagadoScrollListener(this));
    valueScroll.getVerticalScrollBar().addAdjustmentListener(new VerticalSyncListener(this));
    return scrollPanel;
  }

  /**
   * A one-column, read-only, non-focusable field, so keyboard traversal passes over the operator
   * cells.
   */
  private JComponent createOperatorLabel(String operator) {
    JTextField operatorField = GuiUtils.createTextField();
    operatorField.setText(operator);
    operatorField.setColumns(1);
    GuiUtils.setNotFocusable(operatorField);
    return GuiUtils.setReadOnly(operatorField);
  }

  /**
   * Copies only the horizontal offset of the value grid to the header; y is pinned to 0 because
   * the header has no vertical scrolling.
   */
  final void syncMainScrollX() {
    Point main = valueScroll.getViewport().getViewPosition();
    Point newPosition = new Point(main.x, 0);
    mainScroll.getViewport().setViewPosition(newPosition);
  }

  /**
   * Copies only the vertical offset to the labels so each label row stays beside its values.
   */
  final void syncLabelScrollY() {
    Point main = valueScroll.getViewport().getViewPosition();
    Point newPosition = new Point(0, main.y);
    labelScroll.getViewport().setViewPosition(newPosition);
  }

  private void exportExcel(ActionEvent e) {
    // An empty map means the grid was never built, either because the module was off or the
    // feature check failed, so there is nothing to export.
    if (this.monthEntries.size() == 0) {
      throw new RuntimeException("No hay información");
    }
    File file;
    try {
      // The workbook goes to a temporary file that is deleted when the JVM exits, after it has
      // been handed to the system to open.
      file = File.createTempFile("cofac_actemp", ".xlsx");
      file.deleteOnExit();
    } catch (IOException e1) {
      e1.printStackTrace();
      throw new RuntimeException(e1);
    }
    int year = ((Number) yearBox.getSelectedItem()).intValue();
    EmpresaDto empresa = empresaService().findEmpresa(session().getEmpresaId());
    try {
      Workbook workbook = ExcelUtils.createWorkbook(file);
      Font boldFont = ExcelUtils.createFont(workbook, "Arial", 10, true, false);
      Font regularFont = ExcelUtils.createFont(workbook, "Arial", 10, false, false);
      Font greenBold = ExcelUtils.createFont(workbook, "Arial", 10, true, false);
      greenBold.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
      Font greenRegular = ExcelUtils.createFont(workbook, "Arial", 10, false, false);
      greenRegular.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
      Font redBold = ExcelUtils.createFont(workbook, "Arial", 10, true, false);
      redBold.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
      Font lightGreenBold = ExcelUtils.createFont(workbook, "Arial", 10, true, false);
      lightGreenBold.setColor(HSSFColor.HSSFColorPredefined.GREEN.getIndex());
      Font yellowBold = ExcelUtils.createFont(workbook, "Arial", 10, true, false);
      yellowBold.setColor(HSSFColor.HSSFColorPredefined.DARK_YELLOW.getIndex());

      CellStyle monthsStyle = workbook.createCellStyle();
      monthsStyle.setFont(boldFont);
      monthsStyle.setAlignment(HorizontalAlignment.CENTER);
      CellStyle placeholderStyle = workbook.createCellStyle();
      placeholderStyle.setFont(redBold);
      placeholderStyle.setAlignment(HorizontalAlignment.CENTER);
      CellStyle closedStyle = workbook.createCellStyle();
      closedStyle.setFont(lightGreenBold);
      closedStyle.setAlignment(HorizontalAlignment.CENTER);
      CellStyle openedStyle = workbook.createCellStyle();
      openedStyle.setFont(yellowBold);
      openedStyle.setAlignment(HorizontalAlignment.CENTER);
      CellStyle labelsStyle = workbook.createCellStyle();
      labelsStyle.setFont(regularFont);
      CellStyle opeStyle = workbook.createCellStyle();
      opeStyle.setFont(regularFont);
      opeStyle.setAlignment(HorizontalAlignment.CENTER);
      CellStyle moneyStyle = workbook.createCellStyle();
      moneyStyle.setDataFormat((short) 7);
      moneyStyle.setFont(regularFont);
      CellStyle moneyNumbers = workbook.createCellStyle();
      moneyNumbers.setDataFormat((short) 6);
      moneyNumbers.setFont(regularFont);
      CellStyle boldNumbers = workbook.createCellStyle();
      boldNumbers.setDataFormat((short) 6);
      boldNumbers.setFont(greenRegular);
      CellStyle perStyle = workbook.createCellStyle();
      perStyle.setDataFormat((short) 9);
      perStyle.setFont(regularFont);

      Sheet sheet = ExcelUtils.createSheet(workbook, "ISR");
      ExcelUtils.writeHeader(workbook, sheet, empresa, "Simplificado de Confianza Persona Física",
          "Cálculo de Impuestos para el año " + year);

      // Rows above 6 are left for writeHeader. Columns start at 2 because columns 0 and 1 of each
      // data row carry the label and the operator.
      int row = 6;
      int col = 2;
      Row monthsRow = ExcelUtils.createRow(sheet, row++);
      for (Month month : Month.values()) {
        MonthEntry monthEntry = monthEntries.get(month);
        // Months with a stored calculation get the closed or open style according to closedMonths;
        // months never calculated (id 0) get the red style.
        CellStyle headingStyle = monthEntry.id > 0 ? (monthEntry.closedMonths.get(month) ? closedStyle : openedStyle) : placeholderStyle;
        ExcelUtils.writeCell(monthsRow, col++, MonthUtils.getMonthName(month), headingStyle);
        ExcelUtils.writeCell(monthsRow, col++, "Acumulado", headingStyle);
      }

      // INGRESOS COBRADOS
      col = 0;
      Row totalIngresosRow = ExcelUtils.createRow(sheet, row++);
      ExcelUtils.writeCell(totalIngresosRow, col++, "Ingresos Cobrados", labelsStyle);
      ExcelUtils.writeCell(totalIngresosRow, col++, "+", opeStyle);
      for (Month month : Month.values()) {
        ExcelUtils.writeCell(totalIngresosRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).incomeCollected.getValue()), moneyNumbers);
        ExcelUtils.writeCell(totalIngresosRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).incomeCollectedAcc.getValue()), moneyNumbers);
      }

      // INGRESOS ADICIONALES
      col = 0;
      Row otroIngresosRow = ExcelUtils.createRow(sheet, row++);
      ExcelUtils.writeCell(otroIngresosRow, col++, "Ingresos Adicionales", labelsStyle);
      ExcelUtils.writeCell(otroIngresosRow, col++, "+", opeStyle);
      for (Month month : Month.values()) {
        ExcelUtils.writeCell(otroIngresosRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).additionalIncome.getValue()), moneyNumbers);
        ExcelUtils.writeCell(otroIngresosRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).additionalIncomeAcc.getValue()), moneyNumbers);
      }

      // TOTAL INGRESOS
      col = 0;
      Row diferenciaRow = ExcelUtils.createRow(sheet, row++);
      ExcelUtils.writeCell(diferenciaRow, col++, "Total Ingresos", labelsStyle);
      ExcelUtils.writeCell(diferenciaRow, col++, "=", opeStyle);
      for (Month month : Month.values()) {
        ExcelUtils.writeCell(diferenciaRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).totalIncome.getValue()), boldNumbers);
        ExcelUtils.writeCell(diferenciaRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).totalIncomeAcc.getValue()), boldNumbers);
      }

      // BASE GRAVABLE
      col = 0;
      Row basGravRow = ExcelUtils.createRow(sheet, row++);
      ExcelUtils.writeCell(basGravRow, col++, "Base Gravable", labelsStyle);
      ExcelUtils.writeCell(basGravRow, col++, "=", opeStyle);
      for (Month month : Month.values()) {
        ExcelUtils.writeCell(basGravRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).taxableBase.getValue()), moneyNumbers);
        // Extra increment skips the running-total column, mirroring the grid, where base, rate,
        // monthly tax and tax due have no running total.
        col++;
      }

      // TASA APLICABLE
      col = 0;
      Row perRow = ExcelUtils.createRow(sheet, row++);
      ExcelUtils.writeCell(perRow, col++, "Tasa Aplicable", labelsStyle);
      ExcelUtils.writeCell(perRow, col++, "x", opeStyle);
      for (Month month : Month.values()) {
        BigDecimal amount = NumericUtils.safeBg((BigDecimal) monthEntries.get(month).applicableRate.getValue());
        // The rate is shown as a percentage number in the grid, so it is divided by 100 before
        // writing; 1.10 becomes 0.011.
        ExcelUtils.writeCell(perRow, col++, NumericUtils.bgDivide(amount, NumericUtils.ONE_HUNDRED), perStyle);
        col++;
      }

      // IMPUESTO MENSUAL
      col = 0;
      Row impuestoMensualRow = ExcelUtils.createRow(sheet, row++);
      ExcelUtils.writeCell(impuestoMensualRow, col++, "Impuesto Mensual", labelsStyle);
      ExcelUtils.writeCell(impuestoMensualRow, col++, "=", opeStyle);
      for (Month month : Month.values()) {
        ExcelUtils.writeCell(impuestoMensualRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).monthlyTax.getValue()), moneyNumbers);
        col++;
      }

      // ISR RETENIDO
      col = 0;
      Row retenidoRow = ExcelUtils.createRow(sheet, row++);
      ExcelUtils.writeCell(retenidoRow, col++, "ISR Retenido", labelsStyle);
      ExcelUtils.writeCell(retenidoRow, col++, "-", opeStyle);
      for (Month month : Month.values()) {
        ExcelUtils.writeCell(retenidoRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).withheldIsr.getValue()), moneyNumbers);
        ExcelUtils.writeCell(retenidoRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).withheldIsrAcc.getValue()), moneyNumbers);
      }

      // IMPUESTO A CARGO
      col = 0;
      Row impuestoCargoRow = ExcelUtils.createRow(sheet, row++);
      ExcelUtils.writeCell(impuestoCargoRow, col++, "Impuesto a Cargo", labelsStyle);
      ExcelUtils.writeCell(impuestoCargoRow, col++, "=", opeStyle);
      for (Month month : Month.values()) {
        ExcelUtils.writeCell(impuestoCargoRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).taxDue.getValue()), boldNumbers);
        col++;
      }

      // Leaves three blank rows between the tax block and the payroll retention block.
      row += 3;

      // SUELDOS
      col = 0;
      Row sueldosRow = ExcelUtils.createRow(sheet, row++);
      ExcelUtils.writeCell(sueldosRow, col++, "Ret de ISR por Sueldos", labelsStyle);
      ExcelUtils.writeCell(sueldosRow, col++, "=", opeStyle);
      for (Month month : Month.values()) {
        ExcelUtils.writeCell(sueldosRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).salaryIsr.getValue()), moneyStyle);
        ExcelUtils.writeCell(sueldosRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).salaryIsrAcc.getValue()), moneyStyle);
      }

      // IMSS
      col = 0;
      Row imssRow = ExcelUtils.createRow(sheet, row++);
      ExcelUtils.writeCell(imssRow, col++, "Retención de IMSS", labelsStyle);
      ExcelUtils.writeCell(imssRow, col++, "=", opeStyle);
      for (Month month : Month.values()) {
        ExcelUtils.writeCell(imssRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).imss.getValue()), moneyStyle);
        ExcelUtils.writeCell(imssRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).imssAcc.getValue()), moneyStyle);
      }

      // INFONAVIT
      col = 0;
      Row infonavitRow = ExcelUtils.createRow(sheet, row++);
      ExcelUtils.writeCell(infonavitRow, col++, "Retención de Infonavit", labelsStyle);
      ExcelUtils.writeCell(infonavitRow, col++, "=", opeStyle);
      for (Month month : Month.values()) {
        ExcelUtils.writeCell(infonavitRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).infonavit.getValue()), moneyStyle);
        ExcelUtils.writeCell(infonavitRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).infonavitAcc.getValue()), moneyStyle);
      }

      // FONACOT
      col = 0;
      Row fonacotRow = ExcelUtils.createRow(sheet, row++);
      ExcelUtils.writeCell(fonacotRow, col++, "Retención de Fonacot", labelsStyle);
      ExcelUtils.writeCell(fonacotRow, col++, "=", opeStyle);
      for (Month month : Month.values()) {
        ExcelUtils.writeCell(fonacotRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).fonacot.getValue()), moneyStyle);
        ExcelUtils.writeCell(fonacotRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).fonacotAcc.getValue()), moneyStyle);
      }

      // EXENTAS
      col = 0;
      Row exentasRow = ExcelUtils.createRow(sheet, row++);
      ExcelUtils.writeCell(exentasRow, col++, "Percepciones Exentas", labelsStyle);
      ExcelUtils.writeCell(exentasRow, col++, "=", opeStyle);
      for (Month month : Month.values()) {
        ExcelUtils.writeCell(exentasRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).exempt.getValue()), moneyStyle);
        ExcelUtils.writeCell(exentasRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).exemptAcc.getValue()), moneyStyle);
      }
      // EXENTAS AL 47%
      col = 0;
      Row exentas47Row = ExcelUtils.createRow(sheet, row++);
      ExcelUtils.writeCell(exentas47Row, col++, "Percepciones Exentas Ded. al 47%", labelsStyle);
      ExcelUtils.writeCell(exentas47Row, col++, "=", opeStyle);
      for (Month month : Month.values()) {
        ExcelUtils.writeCell(exentas47Row, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).exempt47.getValue()), moneyStyle);
        ExcelUtils.writeCell(exentas47Row, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).exempt47Acc.getValue()), moneyStyle);
      }
      // EXENTAS AL 53%
      col = 0;
      Row exentas53Row = ExcelUtils.createRow(sheet, row++);
      ExcelUtils.writeCell(exentas53Row, col++, "Percepciones Exentas Ded. al 53%", labelsStyle);
      ExcelUtils.writeCell(exentas53Row, col++, "=", opeStyle);
      for (Month month : Month.values()) {
        ExcelUtils.writeCell(exentas53Row, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).exempt53.getValue()), moneyStyle);
        ExcelUtils.writeCell(exentas53Row, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).exempt53Acc.getValue()), moneyStyle);
      }

      // PAGADO
      col = 0;
      Row pagadoRow = ExcelUtils.createRow(sheet, row++);
      ExcelUtils.writeCell(pagadoRow, col++, "ISR Efectivamente Pagado", labelsStyle);
      ExcelUtils.writeCell(pagadoRow, col++, "=", opeStyle);
      for (Month month : Month.values()) {
        ExcelUtils.writeCell(pagadoRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).effectivePaid.getValue()), moneyStyle);
        ExcelUtils.writeCell(pagadoRow, col++, NumericUtils.safeBg((BigDecimal) monthEntries.get(month).effectivePaidAcc.getValue()), moneyStyle);
      }

      // Saves the workbook to the temporary file and opens it. Any failure while building it is
      // printed and rethrown unchecked.
      GuiUtils.openFile(ExcelUtils.saveWorkbook(workbook, file));
    } catch (Exception e1) {
      e1.printStackTrace();
      throw new RuntimeException(e1);
    }
  }

  // REALIZA EL CALCULO
  private void calculateMonth(MonthEntry monthEntry) {
    // VALIDATIONS
    int year = ((Number) yearBox.getSelectedItem()).intValue();
    // A month marked closed by the service can never be recalculated.
    if (calculoService().isMonthClosed(year, monthEntry.month.getValue())) {
      throw new RuntimeException("El mes '" + MonthUtils.getMonthName(monthEntry.month) + "' ha sido cerrado");
    }
    // The running totals below read the previous month's accumulated fields, so February onward is
    // refused until the prior month has been calculated at least once.
    if (monthEntry.month.getValue() > Month.JANUARY.getValue()) {
      MonthEntry prev = monthEntries.get(monthEntry.month.minus(1));
      if (prev.id == 0) {
        throw new RuntimeException("El cálculo del mes anterior no ha sido realizado");
      }
    }
    // Asks for confirmation only when recalculating; cancelling leaves the fields and stored
    // values untouched.
    if (monthEntry.id > 0
        && JOptionPane.showConfirmDialog(getParentComponent(),
        "¿Desea recalcular el mes seleccionado?",
        "Confirmación",
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
      return;
    }
    // OTROS INGRESOS GRAVADOS
    if (monthEntry.additionalIncome.getValue() == null) {
      monthEntry.additionalIncome.setValue(NumericUtils.ZERO);
    }
    if (NumericUtils.ltZero((BigDecimal) monthEntry.additionalIncome.getValue())) {
      throw new RuntimeException("El valor de 'Ingresos Adicionales' es negativo");
    }
    // CALCULO DIRECTO
    CalculoDirectoDto calculoDto = calculoService().calculateDirect(
        YearMonth.of(year, monthEntry.month),
        false);
    // TOTAL INGRESOS = INGRESOS + INGRESOS ADICIONALES
    BigDecimal ingresos = NumericUtils.bgRound(calculoDto.getIngresos(), 0);
    BigDecimal totalIngresos = NumericUtils.bgAdd(ingresos, (BigDecimal) monthEntry.additionalIncome.getValue());
    BigDecimal isrRetenido = NumericUtils.bgRound(calculoDto.getIsrQueMeRetuvieron(), 0);
    BigDecimal subsidio = NumericUtils.bgRound(calculoDto.getSubsidioEmpleo(), 0);
    BigDecimal otrosAcreditamientos = (BigDecimal) monthEntry.otherCredits.getValue();
    monthEntry.incomeCollected.setValue(ingresos);
    monthEntry.totalIncome.setValue(totalIngresos);
    // The taxable base is simply the month's total income; nothing is deducted from it.
    monthEntry.taxableBase.setValue(totalIngresos);
    monthEntry.withheldIsr.setValue(isrRetenido);
    monthEntry.employmentSubsidy.setValue(subsidio);
    // SUELDOS * IMSS * INFONAVIT * FONACOT * EXENTAS
    monthEntry.salaryIsr.setValue(calculoDto.getIsrRetenidoSueldos());
    monthEntry.imss.setValue(calculoDto.getImss());
    monthEntry.infonavit.setValue(calculoDto.getInfonavit());
    monthEntry.fonacot.setValue(calculoDto.getFonacot());
    monthEntry.exempt.setValue(calculoDto.getNominaExento());
    monthEntry.exempt47.setValue(calculoDto.getNominaExentoAl47());
    monthEntry.exempt53.setValue(calculoDto.getNominaExentoAl53());
    // ACUMULAR
    if (monthEntry.month == Month.JANUARY) {
      accumulateMonth(null, monthEntry);
    } else {
      MonthEntry monthBefore = monthEntries.get(monthEntry.month.minus(1));
      accumulateMonth(monthBefore, monthEntry);
    }
    // Read only after accumulateMonth, because the income-limit check needs this month's updated
    // running total.
    BigDecimal totalIngresosAcumulados = (BigDecimal) monthEntry.totalIncomeAcc.getValue();
    // GET APLICABLE RATE
    BigDecimal rate = ResicoRates.getBimonthlyIncomeFactor(totalIngresos);
    BigDecimal monthlyTax = NumericUtils.ZERO;
    BigDecimal taxDue = NumericUtils.ZERO;
    // Tax is computed whenever the limit is off, or once the running total reaches incomeLimit;
    // otherwise monthly tax and tax due stay zero. If the factor returned were 1.10 for 50,000 of
    // income, tax = round(50,000 × 0.011) = 550.
    if (monthEntry.applyIncomeLimit == false || NumericUtils.gte(totalIngresosAcumulados, incomeLimit)) {
      monthlyTax = NumericUtils.bgRound(NumericUtils.bgMuliply(totalIngresos,
          NumericUtils.bgDivide(rate, NumericUtils.ONE_HUNDRED)), 0);
      // IMPUESTO A CARGO
      taxDue = monthlyTax;
      if (NumericUtils.gtZero(taxDue)) {
        // Tax due is the monthly tax minus withheld tax, subsidy and other credits, and it is
        // floored at zero. 550 − 200 − 0 − 100 gives 250, while 550 − 600 gives −50, which becomes
        // 0. A zero monthly tax skips the subtraction.
        taxDue = NumericUtils.bgDel(taxDue, isrRetenido, subsidio, otrosAcreditamientos);
        if (NumericUtils.ltZero(taxDue)) {
          taxDue = NumericUtils.ZERO;
        }
      }
    }
    monthEntry.applicableRate.setValue(rate);
    monthEntry.monthlyTax.setValue(monthlyTax);
    monthEntry.taxDue.setValue(taxDue);
    // The JSON snapshot is taken after every field is set. A first calculation creates a record
    // and stores its id on the entry, turning later runs into updates.
    JSONObject values = monthEntry.toJson();
    if (monthEntry.id == 0) {
      int id = impuestosService().createCalculo("P", "Simplificado de Confianza",
          year, MonthUtils.getMonthName(monthEntry.month), null, values.toString());
      monthEntry.setId(id);
    } else {
      impuestosService().updateCalculo(monthEntry.id, values.toString());
    }
    JOptionPane.showMessageDialog(getParentComponent(),
        "El cálculo ha terminado", "Información",
        JOptionPane.INFORMATION_MESSAGE);
  }

  // ACUMULADOS
  private void accumulateMonth(MonthEntry monthA, MonthEntry monthB) {
    // Each running total is the previous month's running total plus this month's value. With
    // monthA null the current value is copied as is; for example 10,000 carried plus 4,000 gives
    // 14,000.
    monthB.incomeCollectedAcc.setValue(sumFields(monthA != null ? monthA.incomeCollectedAcc : null, monthB.incomeCollected));
    monthB.additionalIncomeAcc.setValue(sumFields(monthA != null ? monthA.additionalIncomeAcc : null, monthB.additionalIncome));
    monthB.totalIncomeAcc.setValue(sumFields(monthA != null ? monthA.totalIncomeAcc : null, monthB.totalIncome));
    monthB.withheldIsrAcc.setValue(sumFields(monthA != null ? monthA.withheldIsrAcc : null, monthB.withheldIsr));
    monthB.employmentSubsidyAcc.setValue(sumFields(monthA != null ? monthA.employmentSubsidyAcc : null, monthB.employmentSubsidy));
    monthB.otherCreditsAcc.setValue(sumFields(monthA != null ? monthA.otherCreditsAcc : null, monthB.otherCredits));
    monthB.salaryIsrAcc.setValue(sumFields(monthA != null ? monthA.salaryIsrAcc : null, monthB.salaryIsr));
    monthB.imssAcc.setValue(sumFields(monthA != null ? monthA.imssAcc : null, monthB.imss));
    monthB.infonavitAcc.setValue(sumFields(monthA != null ? monthA.infonavitAcc : null, monthB.infonavit));
    monthB.fonacotAcc.setValue(sumFields(monthA != null ? monthA.fonacotAcc : null, monthB.fonacot));
    monthB.exemptAcc.setValue(sumFields(monthA != null ? monthA.exemptAcc : null, monthB.exempt));
    monthB.exempt47Acc.setValue(sumFields(monthA != null ? monthA.exempt47Acc : null, monthB.exempt47));
    monthB.exempt53Acc.setValue(sumFields(monthA != null ? monthA.exempt53Acc : null, monthB.exempt53));
  }

  private BigDecimal sumFields(BigDecimalTextField valueA, BigDecimalTextField valueB) {
    if (valueA == null) {
      // With no earlier field, the month's own value becomes the running total.
      return (BigDecimal) valueB.getValue();
    }
    return NumericUtils.bgAdd((BigDecimal) valueA.getValue(), (BigDecimal) valueB.getValue());
  }

  private void openDetail(MonthEntry entry) {
    // A report is only offered for a month that has been calculated.
    if (entry.id == 0) {
      throw new RuntimeException("No se ha realizado el cálculo del periodo");
    }
    int year = ((Number) yearBox.getSelectedItem()).intValue();
    Map<String, Object> params = new HashMap<>();
    // The report is told which regime, person type and month to show; the year comes from the
    // current selection.
    params.put("aplicaPara", "Simplificado de Confianza");
    params.put("persona", "fisica");
    params.put("mes", YearMonth.of(year, entry.month));
    getBean(JasperReportService.class).showAwt(CalculoImpuestosDirectoReport.class, params);
  }

  // GUARDA EL ISR EFECTIVAMENTE PAGADO
  private void saveEffectivePaid(MonthEntry entry) {
    // Effective paid tax can only be stored on a month that already has a record to update.
    if (entry.id == 0) {
      throw new RuntimeException("El cálculo no ha sido realizado, no puede guardar el impuesto efectivamente pagado");
    }
    MonthEntry monthBefore = null;
    if (entry.month.getValue() > Month.JANUARY.getValue()) {
      monthBefore = monthEntries.get(entry.month.minus(1L));
    }
    // Only the running effective-paid total is recomputed, from the previous month's running total
    // plus this month's entry. 1,000 carried plus 300 paid gives 1,300. The whole entry is then
    // saved again as JSON.
    entry.effectivePaidAcc.setValue(sumFields(monthBefore != null ? monthBefore.effectivePaidAcc : null, entry.effectivePaid));
    JSONObject values = entry.toJson();
    impuestosService().updateCalculo(entry.id, values.toString());
    JOptionPane.showMessageDialog(getParentComponent(),
        "El cálculo ha sido guardado", "Información", JOptionPane.INFORMATION_MESSAGE);
  }
}
