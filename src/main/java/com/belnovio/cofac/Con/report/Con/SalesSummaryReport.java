/*
 * Collects a date span, the summary sections to include with their sort order, and an optional
 * client, then turns the report service's JSON into an .xlsx workbook and opens it.
 * createFormContent builds, lays out and wires every control. reloadData and the update helpers
 * enable or reset the controls depending on whether the session is active, and reloadData also
 * refills the client list. generateReport reads the same fields, validates them, requests the JSON
 * and writes one sheet for each section key found in it. The Swing fields are assigned only in
 * createFormContent, so it has to run before reloadData, the update helpers or generateReport
 * touch them.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONArray;
import org.json.JSONObject;

public class SalesSummaryReport extends AbstractFormPanel {
  /**
   * Holds the three date-mode radio buttons so that selecting one deselects the others; radioByDay
   * starts selected, so one mode is always chosen.
   */
  ButtonGroup dateModeGroup;

  JRadioButton radioByDay;

  JRadioButton radioByPeriod;

  JRadioButton radioByRange;

  JXDatePicker dayPicker;

  /**
   * Read together with monthCombo by FormUtils.selectedLocalDates, which returns the start and end
   * dates of the chosen period.
   */
  JComboBox yearCombo;

  JComboBox monthCombo;

  JXDatePicker fromDatePicker;

  JXDatePicker toDatePicker;

  /**
   * Only enabled in range mode; updatePeriodFieldsEnabled clears it in the other modes.
   */
  JCheckBox splitByMonthCheck;

  JCheckBox includeClientsCheck;

  /**
   * Each sort combo holds NamedObject entries whose id is sent to the report service as the sort
   * type.
   */
  JComboBox clientSortCombo;

  JCheckBox breakdownByProductCheck;

  JCheckBox includeProductsCheck;

  JComboBox productSortCombo;

  JCheckBox includeAgentsCheck;

  JComboBox agentSortCombo;

  /**
   * When a client is chosen, its id narrows the report and the flat client sheet leaves out its
   * total row.
   */
  AutoCompletePanel<PersonaDto> clientPicker;

  @Override
  public String getTitle() {
    return "Reportes \u00bb Resumen de Ventas";
  }

  @Override
  public String getDescription() {
    return "Genera información de las ventas a manera de resumen";
  }

  @Override
  protected JComponent createFormContent() {
    this.dateModeGroup = new ButtonGroup();
    this.radioByDay = GuiUtils.createRadioButton("Por Día");
    this.radioByPeriod = GuiUtils.createRadioButton("Por Periodo");
    this.radioByRange = GuiUtils.createRadioButton("Por Rango");
    this.dayPicker = GuiUtils.createDatePicker();
    this.yearCombo = GuiUtils.createComboBox();
    this.monthCombo = GuiUtils.createComboBox();
    this.fromDatePicker = GuiUtils.createDatePicker();
    this.toDatePicker = GuiUtils.createDatePicker();
    this.splitByMonthCheck = GuiUtils.createCheckBox("Separa Ventas por Mes");
    this.radioByDay.setSelected(true);
    this.dateModeGroup.add(this.radioByDay);
    this.dateModeGroup.add(this.radioByPeriod);
    this.dateModeGroup.add(this.radioByRange);
    FormUtils.fillYears(this.yearCombo, false);
    FormUtils.fillMonthPeriods(this.monthCombo, true);
    // The selected index is PayrollReport.currentMonth plus one, so the combo's index is offset by
    // one from that value.
    this.monthCombo.setSelectedIndex(
        (PayrollReport.currentMonth + 1));
    this.dayPicker.setDate(new Date());
    // The range mode defaults to the span from one month ago, at the start of that day in the
    // system zone, up to today.
    this.fromDatePicker.setDate(
        Date.from(LocalDate.now().minusMonths(1L).atStartOfDay(ZoneId.systemDefault()).toInstant()));
    this.toDatePicker.setDate(new Date());
    this.includeClientsCheck = GuiUtils.createCheckBox("Incluir Por Cliente");
    this.clientSortCombo = GuiUtils.createComboBox(CollectionUtils.toList(new NamedObject[] {
        new NamedObject(1, "Ordenar por Número"),
        new NamedObject(2, "Ordenar por Cliente"),
        new NamedObject(3, "Ordenar por Ventas de Menor a Mayor"),
        new NamedObject(4, "Ordenar por Ventas de Mayor a Menor") }));
    this.breakdownByProductCheck = GuiUtils.createCheckBox("Desglosar por Producto");
    this.includeProductsCheck = GuiUtils.createCheckBox("Incluir Por Producto");
    this.productSortCombo = GuiUtils.createComboBox(CollectionUtils.toList(new NamedObject[] {
        new NamedObject(1, "Ordenar por Código"),
        new NamedObject(2, "Ordenar por Descripción"),
        new NamedObject(3, "Ordenar por Ventas de Menor a Mayor"),
        new NamedObject(4, "Ordenar por Ventas de Mayor a Menor") }));
    this.includeAgentsCheck = GuiUtils.createCheckBox("Incluir Por Agente");
    // Unlike the client and product combos, the agent combo has no entry with id 1; its ids start
    // at 2.
    this.agentSortCombo = GuiUtils.createComboBox(CollectionUtils.toList(new NamedObject[] {
        new NamedObject(2, "Ordenar por Nombre del Agente"),
        new NamedObject(3, "Ordenar por Ventas de Menor a Mayor"),
        new NamedObject(4, "Ordenar por Ventas de Mayor a Menor") }));
    // The client picker shows each PersonaDto's rfc and nombre columns and starts with an empty
    // item list that reloadData fills.
    this.clientPicker = new AutoCompletePanel<>(PersonaDto.class, new ArrayList<>(),
        new PojoColumn[] { new DefaultPojoColumn("rfc", "RFC").setSize("100"),
            new DefaultPojoColumn("nombre", "Nombre").setSize("500") },
        new RfcPersonaTextFormatter(this));
    // All three sections start included; the month split starts off.
    this.splitByMonthCheck.setSelected(false);
    this.includeClientsCheck.setSelected(true);
    this.includeProductsCheck.setSelected(true);
    this.includeAgentsCheck.setSelected(true);
    // The first column holds the right-aligned radio buttons and labels, and the next two are
    // fixed at 120 pixels for the paired date or period inputs.
    JPanel p = new JPanel(new MigLayout("insets 10", "[][120!][120!][]"));
    p.add(DefaultComponentFactory.getInstance()
        .createSeparator("Indique las opciones para la generación del reporte"), "span, width 100%, growx, wrap");
    p.add(this.radioByDay, "r");
    p.add(this.dayPicker, "growx, wrap");
    p.add(this.radioByPeriod, "r");
    p.add(this.yearCombo, "growx");
    p.add(this.monthCombo, "growx, wrap");
    p.add(this.radioByRange, "r");
    p.add(this.fromDatePicker, "growx");
    p.add(this.toDatePicker, "growx, wrap");
    p.add(this.splitByMonthCheck, "span, wrap");
    // The nested panel puts each include checkbox directly above its sort combo.
    JPanel p2 = new JPanel(new MigLayout("insets 0", "[]5[]5[]"));
    p2.add(this.includeClientsCheck);
    p2.add(this.includeProductsCheck);
    p2.add(this.includeAgentsCheck, "wrap");
    p2.add(this.clientSortCombo);
    p2.add(this.productSortCombo);
    p2.add(this.agentSortCombo, "wrap");
    p.add(this.breakdownByProductCheck, "span, wrap");
    p.add(p2, "span, wrap");
    p.add(GuiUtils.createSimpleLabel("Cliente"), "r");
    p.add(this.clientPicker, "span, w 400!, wrap 15");
    // The export button skips the label column so that it lines up under the inputs.
    p.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportExcelSummaryAction(this))), "skip 1, al l");
    // One listener instance is shared by all three date-mode radio buttons.
    var om = new ComboPeriodoListener(this);
    this.radioByDay.addActionListener(om);
    this.radioByPeriod.addActionListener(om);
    this.radioByRange.addActionListener(om);
    // These direct calls make the enabled state match the defaults before any user action fires a
    // listener.
    updatePeriodFieldsEnabled();
    this.includeClientsCheck.addActionListener(e -> updateClientOptions());
    this.includeProductsCheck.addActionListener(e -> updateProductOptions());
    this.includeAgentsCheck.addActionListener(e -> updateAgentOptions());
    updateClientOptions();
    updateProductOptions();
    updateAgentOptions();
    return p;
  }

  // Enables only the date inputs that belong to the selected date mode
  final void updatePeriodFieldsEnabled() {
    // Each flag is false while the session is inactive, so every date input and the month split
    // are disabled.
    boolean byDay = (getSession().isActive() && this.radioByDay.isSelected());
    boolean byPeriod = (getSession().isActive() && this.radioByPeriod.isSelected());
    boolean byRange = (getSession().isActive() && this.radioByRange.isSelected());
    this.dayPicker.setEnabled(byDay);
    this.yearCombo.setEnabled(byPeriod);
    this.monthCombo.setEnabled(byPeriod);
    this.fromDatePicker.setEnabled(byRange);
    this.toDatePicker.setEnabled(byRange);
    this.splitByMonthCheck.setEnabled(byRange);
    // generateReport reads splitByMonthCheck whatever the mode, so it is unticked here to keep a
    // split left over from range mode out of day or period reports.
    if (!byRange)
      this.splitByMonthCheck.setSelected(false);
  }

  private void updateClientOptions() {
    // The breakdown checkbox follows the client section because it changes only the layout of the
    // client sheet.
    this.clientSortCombo.setEnabled(this.includeClientsCheck.isSelected());
    this.breakdownByProductCheck.setEnabled(this.includeClientsCheck.isSelected());
  }

  private void updateProductOptions() {
    this.productSortCombo.setEnabled(this.includeProductsCheck.isSelected());
  }

  private void updateAgentOptions() {
    this.agentSortCombo.setEnabled(this.includeAgentsCheck.isSelected());
  }

  @Override
  protected void reloadData() {
    this.radioByDay.setEnabled(getSession().isActive());
    this.radioByPeriod.setEnabled(getSession().isActive());
    this.radioByRange.setEnabled(getSession().isActive());
    updatePeriodFieldsEnabled();
    // The include boxes end up ticked when the session is active and unticked when it is not.
    this.includeClientsCheck.setSelected(getSession().isActive());
    this.includeProductsCheck.setSelected(getSession().isActive());
    this.includeAgentsCheck.setSelected(getSession().isActive());
    this.clientPicker.setEnabled(getSession().isActive());
    // The selection is cleared before the items are emptied, so the picker cannot keep a client
    // from an earlier load.
    this.clientPicker.select((PersonaDto) null);
    this.clientPicker.getItems().clear();
    // setSelected above fires no ActionEvent, so the checkbox listeners do not run, and the sort
    // combos have to be synced by calling the helpers directly.
    updateClientOptions();
    updateProductOptions();
    updateAgentOptions();
    if (getSession().isActive()) {
      // Loads only personas flagged as clients, ordered by name.
      List<PersonaDto> list = getCatalogoDao().findPersonas(
          Filters.on()
              .eq("e.cliente", true)
              .get(),
          Orders.on()
              .asc("e.nombre")
              .get(),
          -1, -1);
      this.clientPicker.getItems().addAll(list);
    }
  }

  // Builds the summary workbook in a temporary file and opens it
  final void generateReport() {
    // Resolves fromDate, toDate and the sheet subtitle from whichever date mode is selected.
    LocalDate fromDate = null;
    LocalDate toDate = null;
    String dateLabel = null;
    if (this.radioByDay.isSelected()) {
      fromDate = LocalDateUtils.toLocalDate(this.dayPicker.getDate());
      // Day mode makes a one-day span in which both ends are the same date.
      toDate = fromDate;
      dateLabel = "Para el " + fromDate.format(LocalDateUtils.StringDateFormat);
    } else if (this.radioByPeriod.isSelected()) {
      Pair<LocalDate, LocalDate> dates = FormUtils.selectedLocalDates(this.yearCombo, this.monthCombo);
      fromDate = dates.getLeft();
      toDate = dates.getRight();
      // The period subtitle joins the selected month and year items as text, for example the
      // month's label followed by " del " and the year.
      dateLabel = this.monthCombo.getSelectedItem().toString() + " del " + this.yearCombo.getSelectedItem().toString();
    } else {
      fromDate = LocalDateUtils.toLocalDate(this.fromDatePicker.getDate());
      toDate = LocalDateUtils.toLocalDate(this.toDatePicker.getDate());
      dateLabel = "Desde el " + fromDate.format(LocalDateUtils.StringDateFormat) + " hasta " + toDate
          .format(LocalDateUtils.StringDateFormat);
    }
    // Validation throws RuntimeException with a user-facing message before any request or file
    // work happens.
    if (fromDate == null || toDate == null)
      throw new RuntimeException("El rango de fechas es inválido");
    // Equal dates pass, because only a toDate strictly before fromDate is rejected.
    if (LocalDateUtils.lt(toDate, fromDate))
      throw new RuntimeException("La fecha 'Hasta' debe ser mayor o igual que la fecha 'Desde'");
    if (!this.includeClientsCheck.isSelected() && !this.includeProductsCheck.isSelected() &&
        !this.includeAgentsCheck.isSelected())
      throw new RuntimeException("Debe seleccionar al menos una opción a generar");
    boolean splitByMonth = this.splitByMonthCheck.isSelected();
    boolean breakdownByProduct = this.breakdownByProductCheck.isSelected();
    // The month split and the product breakdown cannot be combined, because the breakdown sheet
    // has no month columns.
    if (splitByMonth && breakdownByProduct)
      throw new RuntimeException("No se puede separar por mes al mismo tiempo que se separa por producto");
    // A split range must stay within one calendar year; for example, 2023-12-15 to 2024-01-10 is
    // rejected.
    if (splitByMonth && fromDate.getYear() != toDate.getYear())
      throw new RuntimeException("Cuando se separa por mes, ambas fechas deben pertenecer al mismo año");
    // A sort type of 0 is sent for each section that is not included.
    int clientSortType = 0;
    if (this.includeClientsCheck.isSelected())
      clientSortType = ((NamedObject) this.clientSortCombo.getSelectedItem()).getId();
    int productSortType = 0;
    if (this.includeProductsCheck.isSelected())
      productSortType = ((NamedObject) this.productSortCombo.getSelectedItem()).getId();
    int agentSortType = 0;
    if (this.includeAgentsCheck.isSelected())
      agentSortType = ((NamedObject) this.agentSortCombo.getSelectedItem()).getId();
    PersonaDto cliente = this.clientPicker.getValue();
    // When no client is picked, 0 is sent as the client id.
    JSONObject json = getReportService().getJsonPeriodo(fromDate, toDate, splitByMonth, clientSortType, breakdownByProduct, productSortType, agentSortType, (cliente != null) ? cliente.getId() : 0);
    FileOutputStream fos = null;
    File outFile = null;
    try {
      // The workbook is written to a temporary .xlsx file that is marked for deletion when the JVM
      // exits normally.
      outFile = File.createTempFile("cofac", ".xlsx");
      outFile.deleteOnExit();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    Workbook wb = ExcelHelper.createWorkbookForFile(outFile);
    IndexedColorMap cmap = ExcelHelper.getIndexedColorMap(wb);
    // Fonts and styles are built once here and shared by every cell, so the workbook's style table
    // does not grow with the row count.
    Font defaultFont = ExcelHelper.createFont(wb, null, 10, false, false);
    Font defaultBlueFont = ExcelHelper.createColoredFont(wb, null, 10, false, false, IndexedColors.ORANGE.getIndex());
    Font labelFont = ExcelHelper.createFont(wb, null, 10, true, false);
    Font labelBlueFont = ExcelHelper.createColoredFont(wb, null, 10, true, false, IndexedColors.BLUE.getIndex());
    Font labelOrangeFont = ExcelHelper.createColoredFont(wb, null, 10, true, false, IndexedColors.ORANGE.getIndex());
    Font headerFont = ExcelHelper.createFont(wb, null, 10, true, false);
    ((XSSFFont) headerFont).setColor(new XSSFColor(Color.decode("#366092"), cmap));
    CellStyle defaultStyle = ExcelHelper.createCellStyle(wb, defaultFont);
    CellStyle defaultCS = ExcelHelper.createCellStyle(wb, defaultFont);
    defaultCS.setAlignment(HorizontalAlignment.CENTER);
    CellStyle labelStyle = ExcelHelper.createCellStyle(wb, labelFont);
    CellStyle headerStyle = ExcelHelper.createCellStyle(wb, headerFont);
    headerStyle.setAlignment(HorizontalAlignment.CENTER);
    CellStyle labelCS = ExcelHelper.createCellStyle(wb, labelFont);
    labelCS.setAlignment(HorizontalAlignment.CENTER);
    CellStyle labelRS = ExcelHelper.createCellStyle(wb, labelFont);
    labelRS.setAlignment(HorizontalAlignment.RIGHT);
    CellStyle orangeHeaderStyle = ExcelHelper.createCellStyle(wb, labelOrangeFont);
    orangeHeaderStyle.setAlignment(HorizontalAlignment.CENTER);
    CellStyle intCS = wb.createCellStyle();
    intCS.setFont(defaultFont);
    // Each numeric style family shares one built-in data format index: 1 for the int styles, 4 for
    // the dec styles and 8 for the money2 styles. Within a family, only the font and alignment
    // differ.
    intCS.setDataFormat((short) 1);
    CellStyle intDCS = ExcelHelper.createCellStyle(wb, defaultFont);
    intDCS.setDataFormat((short) 1);
    intDCS.setAlignment(HorizontalAlignment.CENTER);
    CellStyle intLabelCS = ExcelHelper.createCellStyle(wb, labelFont);
    intLabelCS.setDataFormat((short) 1);
    intLabelCS.setAlignment(HorizontalAlignment.CENTER);
    CellStyle intVentaCS = ExcelHelper.createCellStyle(wb, labelBlueFont);
    intVentaCS.setDataFormat((short) 1);
    intVentaCS.setAlignment(HorizontalAlignment.CENTER);
    CellStyle decCS = ExcelHelper.createCellStyle(wb, defaultFont);
    decCS.setDataFormat((short) 4);
    CellStyle decLabelCS = ExcelHelper.createCellStyle(wb, labelFont);
    decLabelCS.setDataFormat((short) 4);
    CellStyle decVentaCS = ExcelHelper.createCellStyle(wb, labelBlueFont);
    decVentaCS.setDataFormat((short) 4);
    CellStyle money2CS = ExcelHelper.createCellStyle(wb, defaultFont);
    money2CS.setDataFormat((short) 8);
    CellStyle money2LabelCS = ExcelHelper.createCellStyle(wb, labelFont);
    money2LabelCS.setDataFormat((short) 8);
    CellStyle money2VentaCS = ExcelHelper.createCellStyle(wb, labelBlueFont);
    money2VentaCS.setDataFormat((short) 8);
    // Despite its name, this style uses defaultBlueFont, which is the non-bold orange font; it is
    // used for the monthly amount cells.
    CellStyle money2BlueCS = ExcelHelper.createCellStyle(wb, defaultBlueFont);
    money2BlueCS.setDataFormat((short) 8);
    CellStyle money2OrangeCS = ExcelHelper.createCellStyle(wb, labelOrangeFont);
    money2OrangeCS.setDataFormat((short) 8);
    // The flat client sheet and the breakdown sheet exclude each other through breakdownByProduct,
    // so only one sheet named Clientes is created.
    if (json.has("clientes") && !breakdownByProduct) {
      Sheet sheet1 = ExcelHelper.createSheet(wb, "Clientes");
      // POI widths are in 1/256 of a character: 768 is 3 characters, 2048 is 8, 8960 is 35 and
      // 5120 is 20.
      sheet1.setColumnWidth(0, 768);
      sheet1.setColumnWidth(1, 2048);
      sheet1.setColumnWidth(2, 8960);
      sheet1.setColumnWidth(3, 5120);
      sheet1.setColumnWidth(4, 5120);
      // Rows 0 to 2 hold the company, the title and the date subtitle in column 3. Row 3 is left
      // blank and the headers go in row 4.
      ExcelHelper.setCellStringStyled(ExcelHelper.getOrCreateRow(sheet1, 0), 3, json.getString("empresa"), defaultCS);
      ExcelHelper.setCellStringStyled(ExcelHelper.getOrCreateRow(sheet1, 1), 3, "Resumen de Ventas por Cliente", defaultCS);
      ExcelHelper.setCellStringStyled(ExcelHelper.getOrCreateRow(sheet1, 2), 3, dateLabel, defaultCS);
      int j = 1;
      Row row = ExcelHelper.getOrCreateRow(sheet1, 4);
      ExcelHelper.setCellStringStyled(row, j++, "Número", labelStyle);
      ExcelHelper.setCellStringStyled(row, j++, "Cliente", labelStyle);
      ExcelHelper.setCellStringStyled(row, j++, "RFC", labelStyle);
      ExcelHelper.setCellStringStyled(row, j++, "Agente", labelStyle);
      ExcelHelper.setCellStringStyled(row, j++, "Días Crédito", labelCS);
      JSONArray monthsArray = null;
      // With a month split, the month columns sit between Días Crédito and Total Ventas. For
      // example, with 3 months the months fill columns 6 to 8 and the total goes in column 9,
      // which matches the width set below.
      if (splitByMonth) {
        monthsArray = json.getJSONArray("meses");
        for (int i = 0; i < monthsArray.length(); i++) {
          sheet1.setColumnWidth(6 + i, 3328);
          ExcelHelper.setCellStringStyled(row, j++, monthsArray.getString(i), labelRS);
        }
      }
      sheet1.setColumnWidth(6 + ((monthsArray != null) ? monthsArray.length() : 0), 3328);
      ExcelHelper.setCellStringStyled(row, j++, "Total Ventas", labelRS);
      JSONArray clientesArray = json.getJSONArray("clientes");
      // Data rows start at row 5, one row per client, in the order the service returned them.
      for (int k = 0; k < clientesArray.length(); k++) {
        JSONObject clienteObject = clientesArray.getJSONObject(k);
        int l = 1;
        row = ExcelHelper.getOrCreateRow(sheet1, 5 + k);
        ExcelHelper.setCellStringStyled(row, l++, clienteObject.optString("numeroCliente"), defaultStyle);
        ExcelHelper.setCellStringStyled(row, l++, clienteObject.getString("nombre"), defaultStyle);
        ExcelHelper.setCellStringStyled(row, l++, clienteObject.getString("rfc"), defaultStyle);
        ExcelHelper.setCellStringStyled(row, l++, clienteObject.optString("agente"), defaultStyle);
        // The credit-days cell is written only when the value is positive, but l still advances,
        // so the month and total columns stay aligned.
        if (clienteObject.optInt("clienteDiasCredito") > 0)
          ExcelHelper.setCellDoubleStyled(row, l, clienteObject.getInt("clienteDiasCredito"), intDCS);
        l++;
        if (splitByMonth)
          for (int i2 = 0; i2 < monthsArray.length(); i2++)
            ExcelHelper.setCellDecimalStyled(row, l++, clienteObject.getBigDecimal(monthsArray.getString(i2)), money2BlueCS);
        ExcelHelper.setCellDecimalStyled(row, l, clienteObject.getBigDecimal("ventas"), money2CS);
      }
      // The total row is written only when the report covers all clients.
      if (cliente == null) {
        row = ExcelHelper.getOrCreateRow(sheet1, 5 + clientesArray.length());
        ExcelHelper.setCellStringStyled(row, 5, "Total", labelStyle);
        // The formulas are skipped when there are no clients, because the range would end above
        // its start.
        if (clientesArray.length() > 0) {
          int i = 6;
          if (splitByMonth)
            for (int j2 = 0; j2 < monthsArray.length(); j2++) {
              // With 3 clients in rows 5 to 7, each formula sums rows 5 to 7 of its column and is
              // placed in row 8.
              ExcelHelper.setCellFormulaStyled(row, i,
                  "SUM(" + ExcelHelper.toRangeAddress(5, i, (4 + clientesArray.length()), i) + ")", money2OrangeCS);
              i++;
            }
          ExcelHelper.setCellFormulaStyled(row, i, "SUM(" + ExcelHelper.toRangeAddress(5, i, (4 + clientesArray.length()), i) + ")", money2VentaCS);
        }
      }
    }
    // The breakdown sheet stacks a block per client: a number row, a row with agent and name, the
    // product rows and a Total Cliente row.
    if (json.has("clientes") && breakdownByProduct) {
      Sheet sheet1 = ExcelHelper.createSheet(wb, "Clientes");
      sheet1.setColumnWidth(0, 768);
      sheet1.setColumnWidth(1, 2560);
      sheet1.setColumnWidth(2, 3072);
      sheet1.setColumnWidth(3, 10240);
      sheet1.setColumnWidth(4, 2560);
      sheet1.setColumnWidth(5, 1792);
      sheet1.setColumnWidth(6, 3584);
      sheet1.setColumnWidth(7, 2304);
      sheet1.setColumnWidth(8, 768);
      ExcelHelper.setCellStringStyled(ExcelHelper.getOrCreateRow(sheet1, 0), 5, json.getString("empresa"), defaultCS);
      ExcelHelper.setCellStringStyled(ExcelHelper.getOrCreateRow(sheet1, 1), 5, "Resumen de Ventas por Cliente", defaultCS);
      ExcelHelper.setCellStringStyled(ExcelHelper.getOrCreateRow(sheet1, 2), 5, dateLabel, defaultCS);
      // The headings span rows 3 and 4 so that two-word headings stack. Column 8 is a narrow blank
      // spacer before the orange minimum, maximum and average price columns 9 to 11.
      Row excelRow = ExcelHelper.getOrCreateRow(sheet1, 3);
      int i = 1;
      ExcelHelper.setCellStringStyled(excelRow, i++, "Agente", headerStyle);
      i = 6;
      ExcelHelper.setCellStringStyled(excelRow, i++, "Ventas", labelCS);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Precio", labelCS);
      i = 9;
      ExcelHelper.setCellStringStyled(excelRow, i++, "Precio", orangeHeaderStyle);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Precio", orangeHeaderStyle);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Precio", orangeHeaderStyle);
      i = 1;
      excelRow = ExcelHelper.getOrCreateRow(sheet1, 4);
      ExcelHelper.setCellStringStyled(excelRow, i++, "de venta", headerStyle);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Código", labelStyle);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Descripción (Producto, Servicio, Paquete)", labelStyle);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Cantidad", labelCS);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Unidad", labelCS);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Netas", labelCS);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Venta", labelCS);
      i++;
      ExcelHelper.setCellStringStyled(excelRow, i++, "Mínimo", orangeHeaderStyle);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Máximo", orangeHeaderStyle);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Promedio", orangeHeaderStyle);
      // These collect the address of each client's quantity total and sales total for the Total
      // General row.
      List<String> refcan = new ArrayList<>();
      List<String> reftot = new ArrayList<>();
      JSONArray clientesArray = json.getJSONArray("clientes");
      // The first client block starts at row 6, which leaves row 5 blank under the headers.
      int rowIndex = 6;
      for (int j = 0; j < clientesArray.length(); j++) {
        JSONObject clienteObject = clientesArray.getJSONObject(j);
        // rowIndex2 walks down inside the current block while rowIndex stays at the block's first
        // row for the range arithmetic.
        int rowIndex2 = rowIndex;
        Row row = ExcelHelper.getOrCreateRow(sheet1, rowIndex2++);
        int k = 2;
        ExcelHelper.setCellStringStyled(row, k++, "Cliente:", labelStyle);
        ExcelHelper.setCellStringStyled(row, k++, clienteObject.getString("numeroCliente"), labelStyle);
        row = ExcelHelper.getOrCreateRow(sheet1, rowIndex2++);
        k = 1;
        ExcelHelper.setCellStringStyled(row, k++, clienteObject.getString("agente"), headerStyle);
        ExcelHelper.setCellStringStyled(row, k++, "Nombre:", labelStyle);
        ExcelHelper.setCellStringStyled(row, k++, clienteObject.getString("nombre"), labelStyle);
        // Product rows put code, description, quantity, unit and net sales in columns 2 to 6, and
        // the price formula in column 7.
        JSONArray productosArray = clienteObject.getJSONArray("productos");
        for (int l = 0; l < productosArray.length(); l++) {
          JSONObject productoObject = productosArray.getJSONObject(l);
          int i2 = 2;
          row = ExcelHelper.getOrCreateRow(sheet1, rowIndex2++);
          ExcelHelper.setCellStringStyled(row, i2++, productoObject.getString("codigo"), defaultStyle);
          ExcelHelper.setCellStringStyled(row, i2++, productoObject.getString("descripcion"), defaultStyle);
          ExcelHelper.setCellDecimalStyled(row, i2++, productoObject.getBigDecimal("cantidad"), decCS);
          ExcelHelper.setCellStringStyled(row, i2++, productoObject.getString("unidad"), defaultCS);
          ExcelHelper.setCellDecimalStyled(row, i2++, productoObject.getBigDecimal("ventas"), money2CS);
          // Unit price = sales / quantity of the same row
          ExcelHelper.setCellFormulaStyled(row, i2,
              ExcelHelper.toCellAddress((rowIndex2 - 1), (i2 - 1)) + "/" +
                  ExcelHelper.toCellAddress((rowIndex2 - 1), (i2 - 3)), decCS);
          // Skips the spacer column 8, so the min, max and average costs land in columns 9 to 11
          // under their headers.
          i2 += 2;
          ExcelHelper.setCellDecimalStyled(row, i2++, productoObject.getBigDecimal("minCosto"), decCS);
          ExcelHelper.setCellDecimalStyled(row, i2++, productoObject.getBigDecimal("maxCosto"), decCS);
          ExcelHelper.setCellDecimalStyled(row, i2++, productoObject.getBigDecimal("avgCosto"), decCS);
        }
        row = ExcelHelper.getOrCreateRow(sheet1, rowIndex2);
        ExcelHelper.setCellStringStyled(row, 3, "Total Cliente", labelStyle);
        // The product rows of a block run from rowIndex+2 to rowIndex+1+count. For example, a
        // block at row 6 with 3 products has products in rows 8 to 10 and its total in row 11.
        ExcelHelper.setCellFormulaStyled(row, 4,
            "SUM(" + ExcelHelper.toRangeAddress((rowIndex + 2), 4, (rowIndex + 1 + productosArray.length()), 4) + ")", decLabelCS);
        ExcelHelper.setCellFormulaStyled(row, 6,
            "SUM(" + ExcelHelper.toRangeAddress((rowIndex + 2), 6, (rowIndex + 1 + productosArray.length()), 6) + ")", money2LabelCS);
        refcan.add(ExcelHelper.toCellAddress(rowIndex2, 4));
        reftot.add(ExcelHelper.toCellAddress(rowIndex2, 6));
        // The next block starts two rows after the total, leaving one blank row; in the example
        // above the next client starts at row 13.
        rowIndex = rowIndex2 + 2;
      }
      Row row = ExcelHelper.getOrCreateRow(sheet1, rowIndex);
      ExcelHelper.setCellStringStyled(row, 3, "Total General", labelStyle);
      // The grand total sums a comma-separated list of the per-client total cells, because the
      // blocks interleave header and total rows and no single range would cover only the product
      // rows.
      if (refcan.size() > 0) {
        ExcelHelper.setCellFormulaStyled(row, 4,
            "SUM(" + refcan.stream().collect(Collectors.joining(",")) + ")", decVentaCS);
        ExcelHelper.setCellFormulaStyled(row, 6,
            "SUM(" + reftot.stream().collect(Collectors.joining(",")) + ")", money2VentaCS);
      }
    }
    // The product sheet lists one row per product from the service, with the same price columns
    // and a spacer as the breakdown sheet, shifted one column to the left.
    if (json.has("productos")) {
      Sheet sheet1 = ExcelHelper.createSheet(wb, "Productos");
      sheet1.setColumnWidth(0, 768);
      sheet1.setColumnWidth(1, 3072);
      sheet1.setColumnWidth(2, 10240);
      sheet1.setColumnWidth(3, 2560);
      sheet1.setColumnWidth(4, 1792);
      sheet1.setColumnWidth(5, 3584);
      sheet1.setColumnWidth(6, 2304);
      sheet1.setColumnWidth(7, 768);
      ExcelHelper.setCellStringStyled(ExcelHelper.getOrCreateRow(sheet1, 0), 4, json.getString("empresa"), defaultCS);
      ExcelHelper.setCellStringStyled(ExcelHelper.getOrCreateRow(sheet1, 1), 4, "Resumen de Ventas Por Producto", defaultCS);
      ExcelHelper.setCellStringStyled(ExcelHelper.getOrCreateRow(sheet1, 2), 4, dateLabel, defaultCS);
      // The two-line headers use rows 4 and 5, so product data starts at row 6.
      Row excelRow = ExcelHelper.getOrCreateRow(sheet1, 4);
      int i = 5;
      ExcelHelper.setCellStringStyled(excelRow, i++, "Ventas", labelCS);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Precio", labelCS);
      i = 8;
      ExcelHelper.setCellStringStyled(excelRow, i++, "Precio", orangeHeaderStyle);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Precio", orangeHeaderStyle);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Precio", orangeHeaderStyle);
      i = 1;
      excelRow = ExcelHelper.getOrCreateRow(sheet1, 5);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Código", labelStyle);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Descripción", labelStyle);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Cantidad", labelCS);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Unidad", labelCS);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Netas", labelCS);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Venta", labelCS);
      i++;
      ExcelHelper.setCellStringStyled(excelRow, i++, "Mínimo", orangeHeaderStyle);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Máximo", orangeHeaderStyle);
      ExcelHelper.setCellStringStyled(excelRow, i++, "Promedio", orangeHeaderStyle);
      JSONArray productosArray = json.getJSONArray("productos");
      for (int j = 0; j < productosArray.length(); j++) {
        JSONObject productoObject = productosArray.getJSONObject(j);
        i = 1;
        excelRow = ExcelHelper.getOrCreateRow(sheet1, 6 + j);
        ExcelHelper.setCellStringStyled(excelRow, i++, productoObject.optString("codigo"), defaultStyle);
        ExcelHelper.setCellStringStyled(excelRow, i++, productoObject.getString("descripcion"), defaultStyle);
        ExcelHelper.setCellDecimalStyled(excelRow, i++, productoObject.getBigDecimal("cantidad"), decCS);
        ExcelHelper.setCellStringStyled(excelRow, i++, productoObject.optString("unidad"), defaultCS);
        ExcelHelper.setCellDecimalStyled(excelRow, i++, productoObject.getBigDecimal("ventas"), money2CS);
        // Unit price = sales / quantity of the same row
        ExcelHelper.setCellFormulaStyled(excelRow, i,
            ExcelHelper.toCellAddress((6 + j), (i - 1)) + "/" +
                ExcelHelper.toCellAddress((6 + j), (i - 3)), decCS);
        // Skips spacer column 7, so the min, max and average costs go in columns 8 to 10.
        i += 2;
        ExcelHelper.setCellDecimalStyled(excelRow, i++, productoObject.getBigDecimal("minCosto"), decCS);
        ExcelHelper.setCellDecimalStyled(excelRow, i++, productoObject.getBigDecimal("maxCosto"), decCS);
        ExcelHelper.setCellDecimalStyled(excelRow, i++, productoObject.getBigDecimal("avgCosto"), decCS);
      }
      // The totals row comes right after the last product, for example row 9 for 3 products in
      // rows 6 to 8, and sums the quantity and sales columns.
      excelRow = ExcelHelper.getOrCreateRow(sheet1, 6 + productosArray.length());
      ExcelHelper.setCellStringStyled(excelRow, 2, "Totales", labelStyle);
      // The formulas are skipped for an empty product list, because the range would end above its
      // start.
      if (productosArray.length() > 0) {
        ExcelHelper.setCellFormulaStyled(excelRow, 3,
            "SUM(" + ExcelHelper.toRangeAddress(6, 3, (5 + productosArray.length()), 3) + ")", decVentaCS);
        ExcelHelper.setCellFormulaStyled(excelRow, 5,
            "SUM(" + ExcelHelper.toRangeAddress(6, 5, (5 + productosArray.length()), 5) + ")", money2VentaCS);
      }
    }
    // The agent sheet lists name, alias, invoice count and sales from row 5 onward, followed by a
    // total row.
    if (json.has("agentes")) {
      Sheet sheet1 = ExcelHelper.createSheet(wb, "Agentes");
      sheet1.setColumnWidth(0, 768);
      sheet1.setColumnWidth(1, 7680);
      sheet1.setColumnWidth(2, 5120);
      sheet1.setColumnWidth(4, 3584);
      ExcelHelper.setCellStringStyled(ExcelHelper.getOrCreateRow(sheet1, 0), 2, json.getString("empresa"), defaultCS);
      ExcelHelper.setCellStringStyled(ExcelHelper.getOrCreateRow(sheet1, 1), 2, "Resumen de Ventas Por Agente", defaultCS);
      ExcelHelper.setCellStringStyled(ExcelHelper.getOrCreateRow(sheet1, 2), 2, dateLabel, defaultCS);
      int j = 1;
      Row row = ExcelHelper.getOrCreateRow(sheet1, 4);
      ExcelHelper.setCellStringStyled(row, j++, "Agente", labelStyle);
      ExcelHelper.setCellStringStyled(row, j++, "Alias", labelStyle);
      ExcelHelper.setCellStringStyled(row, j++, "Facturas", labelStyle);
      ExcelHelper.setCellStringStyled(row, j++, "Ventas", labelStyle);
      JSONArray agentesArray = json.getJSONArray("agentes");
      for (int k = 0; k < agentesArray.length(); k++) {
        JSONObject agenteObject = agentesArray.getJSONObject(k);
        int l = 1;
        row = ExcelHelper.getOrCreateRow(sheet1, 5 + k);
        // An agent object without a nombre is shown as "<Sin Agente>".
        ExcelHelper.setCellStringStyled(row, l++, agenteObject.optString("nombre", "<Sin Agente>"), defaultStyle);
        ExcelHelper.setCellStringStyled(row, l++, agenteObject.optString("alias"), defaultStyle);
        ExcelHelper.setCellDoubleStyled(row, l++, agenteObject.getInt("facturas"), intDCS);
        ExcelHelper.setCellDecimalStyled(row, l++, agenteObject.getBigDecimal("ventas"), money2CS);
      }
      // The total row directly follows the last agent and sums the invoice and sales columns above
      // it; with no agents only the label is written.
      row = ExcelHelper.getOrCreateRow(sheet1, 5 + agentesArray.length());
      ExcelHelper.setCellStringStyled(row, 2, "Total", labelStyle);
      if (agentesArray.length() > 0) {
        ExcelHelper.setCellFormulaStyled(row, 3,
            "SUM(" + ExcelHelper.toRangeAddress(4, 3, (4 + agentesArray.length()), 3) + ")", intVentaCS);
        ExcelHelper.setCellFormulaStyled(row, 4,
            "SUM(" + ExcelHelper.toRangeAddress(4, 4, (4 + agentesArray.length()), 4) + ")", money2VentaCS);
      }
    }
    // The workbook is written only after every sheet is built; an IOException is printed and
    // rethrown unchecked.
    try {
      fos = new FileOutputStream(outFile);
      wb.write(fos);
    } catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    } finally {
      // An error while closing is swallowed, so an exception from write is the one that
      // propagates.
      if (fos != null)
        try {
          fos.close();
        } catch (IOException e) {}
    }
    // The finished temporary file is handed to GuiUtils.openFile only after the stream has been
    // closed.
    GuiUtils.openFile(outFile);
  }
}
