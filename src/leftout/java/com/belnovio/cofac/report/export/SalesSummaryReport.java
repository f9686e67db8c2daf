/*
 * Builds a Swing form for choosing a sales period and which sections to include, then turns the
 * summary returned by the report service into an Excel workbook and opens it. createPanel lays out
 * three exclusive date modes (single day, year/month period, free range) and three optional
 * sections (clients, products, agents), each with its own sort combo. The update* methods keep the
 * dependent controls enabled only while their mode or checkbox is active. generateReport reads
 * those controls, validates dates and selection, passes sort ids to buildSummary, and writes one
 * sheet per section present in the returned JSON to a temporary .xlsx file before opening it.
 */
package com.belnovio.cofac.report.export;

import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Report panel whose whole state lives in the Swing controls below; generateReport reads them
 * directly, so it can only run after createPanel has built them.
 */
public class SalesSummaryReport extends ReportPanelBase {
  /**
   * Groups the three date-mode radios so at most one is selected; dayRadio starts selected in
   * createPanel.
   */
  ButtonGroup periodGroup;
  JRadioButton dayRadio;
  JRadioButton periodRadio;
  JRadioButton rangeRadio;
  JXDatePicker dayPicker;
  JComboBox yearCombo;
  JComboBox monthCombo;
  JXDatePicker rangeFromPicker;
  JXDatePicker rangeToPicker;

  /**
   * Section toggles and their sort combos; each combo holds NamedObject entries whose id becomes a
   * sort argument to buildSummary, and byProductCheck is enabled only while includeClientsCheck is
   * checked.
   */
  JCheckBox includeClientsCheck;
  JComboBox clientSortCombo;
  JCheckBox byProductCheck;
  JCheckBox includeProductsCheck;
  JComboBox productSortCombo;
  JCheckBox includeAgentsCheck;
  JComboBox agentSortCombo;

  @Override
  public String getTitle() {
    return "Reportes » Resumen de Ventas";
  }

  @Override
  public String getDescription() {
    return "Genera información de las ventas a manera de resumen";
  }

  @Override
  protected JComponent createPanel() {
    // Fecha
    periodGroup = new ButtonGroup();
    dayRadio = GuiUtils.createRadioButton("Por Día");
    periodRadio = GuiUtils.createRadioButton("Por Periodo");
    rangeRadio = GuiUtils.createRadioButton("Por Rango");

    dayPicker = GuiUtils.createDatePicker();
    yearCombo = GuiUtils.createComboBox();
    monthCombo = GuiUtils.createComboBox();
    rangeFromPicker = GuiUtils.createDatePicker();
    rangeToPicker = GuiUtils.createDatePicker();

    dayRadio.setSelected(true);
    periodGroup.add(dayRadio);
    periodGroup.add(periodRadio);
    periodGroup.add(rangeRadio);

    CofacUtils.fillYearCombo(yearCombo, false);
    CofacUtils.fillPeriodCombo(monthCombo, true);
    // Preselects the entry one past AnioConfig.currentMonth; a currentMonth of 4 selects index 5.
    monthCombo.setSelectedIndex(AnioConfig.currentMonth + 1);

    dayPicker.setDate(new Date());
    // Range mode defaults to the last month: from is today minus one month at local midnight in
    // the system zone, to is now.
    rangeFromPicker.setDate(
        Date.from(LocalDate.now().minusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
    rangeToPicker.setDate(new Date());

    // Clientes
    includeClientsCheck = GuiUtils.createCheckBox("Incluir Por Cliente");
    // Ids 1–4 here are passed unchanged to buildSummary as orderClients; the product combo uses
    // ids 1–4 and the agent combo ids 1–3 in the same way.
    clientSortCombo = GuiUtils.createComboBox(Arrays.asList(new NamedObject[]{new NamedObject(1, "Ordenar por Número"), new NamedObject(2, "Ordenar por Cliente"), new NamedObject(3, "Ordenar por Ventas de Menor a Mayor"),
        new NamedObject(4, "Ordenar por Ventas de Mayor a Menor")}));
    byProductCheck = GuiUtils.createCheckBox("Desglosar por Producto");
    // Producto
    includeProductsCheck = GuiUtils.createCheckBox("Incluir Por Producto");
    productSortCombo = GuiUtils.createComboBox(Arrays.asList(new NamedObject[]{new NamedObject(1, "Ordenar por Código"), new NamedObject(2, "Ordenar por Descripción"), new NamedObject(3, "Ordenar por Ventas de Menor a Mayor"),
        new NamedObject(4, "Ordenar por Ventas de Mayor a Menor")}));
    // Agentes
    includeAgentsCheck = GuiUtils.createCheckBox("Incluir Por Agente");
    agentSortCombo = GuiUtils.createComboBox(Arrays.asList(new NamedObject[]{new NamedObject(1, "Ordenar por Nombre del Agente"), new NamedObject(2, "Ordenar por Ventas de Menor a Mayor"),
        new NamedObject(3, "Ordenar por Ventas de Mayor a Menor")}));
    // All three sections start included, so the update* calls at the end of createPanel leave
    // every sort combo enabled.
    includeClientsCheck.setSelected(true);
    includeProductsCheck.setSelected(true);
    includeAgentsCheck.setSelected(true);

    // Main layout
    JPanel mainPanel = new JPanel(new MigLayout("insets 10", "[][120!][120!][]"));
    mainPanel.add(
        DefaultComponentFactory.getInstance().createSeparator("Indique las opciones para la generación del reporte"),
        "span, width 100%, growx, wrap");

    mainPanel.add(dayRadio, "r");
    mainPanel.add(dayPicker, "growx, wrap");

    mainPanel.add(periodRadio, "r");
    mainPanel.add(yearCombo, "growx");
    mainPanel.add(monthCombo, "growx, wrap");

    mainPanel.add(rangeRadio, "r");
    mainPanel.add(rangeFromPicker, "growx");
    mainPanel.add(rangeToPicker, "growx, wrap");

    // Nested grid of three columns: checkboxes in the first row, each sort combo directly beneath
    // its checkbox, and the by-product option under the clients column.
    JPanel optionsPanel = new JPanel(new MigLayout("insets 0", "[]5[]5[]"));
    optionsPanel.add(includeClientsCheck);
    optionsPanel.add(includeProductsCheck);
    optionsPanel.add(includeAgentsCheck, "wrap");

    optionsPanel.add(clientSortCombo);
    optionsPanel.add(productSortCombo);
    optionsPanel.add(agentSortCombo, "wrap");

    optionsPanel.add(byProductCheck);
    mainPanel.add(optionsPanel, "span, wrap 15");

    // Footer buttons
    mainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SalesSummaryAction(this))), "skip 1, al l");

    // Radio changes go to DistribucionController; updateRangeControls is also called once here so
    // the initial enabled state matches the default day selection before any event fires.
    DistribucionController dc = new DistribucionController(this);
    dayRadio.addActionListener(dc);
    periodRadio.addActionListener(dc);
    rangeRadio.addActionListener(dc);
    updateRangeControls();
    // Each section checkbox re-evaluates only its own dependent controls; the three direct calls
    // after these listeners set the initial state.
    includeClientsCheck.addActionListener(actionEvent -> {
      updateClientControls();
    });
    includeProductsCheck.addActionListener(actionEvent -> {
      updateProductControls();
    });
    includeAgentsCheck.addActionListener(actionEvent -> {
      updateAgentControls();
    });
    updateClientControls();
    updateProductControls();
    updateAgentControls();
    return mainPanel;
  }

  /**
   * Enables only the inputs of the selected date mode, and none of them when the controller is not
   * editable; with periodRadio selected and an editable controller, only yearCombo and monthCombo
   * end up enabled.
   */
  final void updateRangeControls() {
    boolean day = getController().isEditable() && dayRadio.isSelected();
    boolean period = getController().isEditable() && periodRadio.isSelected();
    boolean range = getController().isEditable() && rangeRadio.isSelected();
    dayPicker.setEnabled(day);
    yearCombo.setEnabled(period);
    monthCombo.setEnabled(period);
    rangeFromPicker.setEnabled(range);
    rangeToPicker.setEnabled(range);
  }

  /**
   * Both the client sort order and the per-product breakdown depend on the clients section being
   * included.
   */
  private void updateClientControls() {
    var clients = includeClientsCheck.isSelected();
    clientSortCombo.setEnabled(clients);
    byProductCheck.setEnabled(clients);
  }

  private void updateProductControls() {
    var clients = includeProductsCheck.isSelected();
    productSortCombo.setEnabled(clients);
  }

  private void updateAgentControls() {
    var agents = includeAgentsCheck.isSelected();
    agentSortCombo.setEnabled(agents);
  }

  /**
   * Besides enabling the radios, this sets the three section checkboxes to checked when editable
   * and unchecked otherwise, which through the update* calls disables their sort combos; the
   * checkboxes' own enabled flag is not changed here.
   */
  @Override
  protected void updateEnabledState() {
    dayRadio.setEnabled(getController().isEditable());
    periodRadio.setEnabled(getController().isEditable());
    rangeRadio.setEnabled(getController().isEditable());

    updateRangeControls();

    includeClientsCheck.setSelected(getController().isEditable());
    includeProductsCheck.setSelected(getController().isEditable());
    includeAgentsCheck.setSelected(getController().isEditable());

    updateClientControls();
    updateProductControls();
    updateAgentControls();
  }

  /**
   * Reads the form, validates it, fetches the summary JSON and writes it as an .xlsx temp file
   * that is then opened; validation and I/O failures surface as RuntimeException carrying the
   * message.
   */
  final void generateReport() {
    Date from = null;
    Date to = null;
    String periodo = null;
    // Each branch yields the [from, to] window plus the period caption written in row 2 of every
    // sheet. Day mode keeps the picker's date as from and sets to to 23:59:59 of that day; range
    // mode trims the start to the beginning of its day and pushes the end to the end of its day.
    if (dayRadio.isSelected()) {
      from = dayPicker.getDate();
      to = LocalDateUtils.fromLocalDateTime(LocalDateUtils.toLocalDate(from).atTime(23, 59, 59));
      periodo = "Para el " + FormatUtils.StringDateFormat.format(from);
    } else if (periodRadio.isSelected()) {
      var f = CofacUtils.getDateRange(yearCombo, monthCombo);
      from = f[0];
      to = f[1];
      periodo = monthCombo.getSelectedItem().toString() + " del " + yearCombo.getSelectedItem().toString();
    } else {
      from = DateUtils.trimDate(rangeFromPicker.getDate());
      to = DateUtils.dateEndDay(rangeToPicker.getDate());
      periodo = "Desde el " + FormatUtils.SimpleDateFormat.format(from) + " hasta " + FormatUtils.SimpleDateFormat.format(to);
    }
    // Checked after all three branches; equal from and to pass, while a to earlier than from is
    // rejected.
    if (from == null || to == null) {
      throw new RuntimeException("El rango de fechas es inválido");
    }
    if (DateUtils.lt(to, from)) {
      throw new RuntimeException("La fecha 'Hasta' debe ser mayor o igual que la fecha 'Desde'");
    }
    if (!includeClientsCheck.isSelected() && !includeProductsCheck.isSelected() && !includeAgentsCheck.isSelected()) {
      throw new RuntimeException("Debe seleccionar al menos una opción a generar");
    }

    // Sort ids stay 0 for sections left out and take the selected NamedObject id otherwise;
    // breakdownByProduct is read whatever the clients checkbox says and is sent as is.
    int orderClients = 0;
    boolean breakdownByProduct = byProductCheck.isSelected();
    if (includeClientsCheck.isSelected()) {
      orderClients = ((NamedObject) clientSortCombo.getSelectedItem()).getId();
    }
    int orderProducts = 0;
    if (includeProductsCheck.isSelected()) {
      orderProducts = ((NamedObject) productSortCombo.getSelectedItem()).getId();
    }
    int orderAgents = 0;
    if (includeAgentsCheck.isSelected()) {
      orderAgents = ((NamedObject) agentSortCombo.getSelectedItem()).getId();
    }
    // The sheets below are chosen by which keys (clientes, productos, agentes) exist in the
    // returned object, not by the checkboxes directly.
    JSONObject summary = getReportService().buildSummary(from, to, orderClients, breakdownByProduct, orderProducts, orderAgents);
    File file = null;
    try {
      // The workbook goes to a temp file marked for deletion when the JVM exits, so the opened
      // report lasts only until then.
      file = File.createTempFile("cofac", ".xlsx");
      file.deleteOnExit();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }

    // The cast to XSSFFont further down only works if this is an XSSF (.xlsx) workbook.
    Workbook wb = ExcelUtils.openWorkbook(file);
    IndexedColorMap colorMap = ExcelUtils.getColorMap(wb);
    // Fonts shared by the styles: regular and bold 10pt, bold blue for grand totals, bold orange
    // for the min/max/average price headers, and a bold custom-RGB font for the agent column.
    Font regularFont = ExcelUtils.createFont(wb, null, 10, false, false);
    Font boldFont = ExcelUtils.createFont(wb, null, 10, true, false);
    Font facturaFont = ExcelUtils.createFont(wb, null, 10, true, false, IndexedColors.BLUE.getIndex());
    Font orangeFont = ExcelUtils.createFont(wb, null, 10, true, false, IndexedColors.ORANGE.getIndex());

    XSSFFont headerFont = (XSSFFont) ExcelUtils.createFont(wb, null, 10, true, false);
    headerFont.setColor(new XSSFColor(Color.decode("#366092"), colorMap));

    CellStyle stringStyle = wb.createCellStyle();
    stringStyle.setFont(regularFont);

    CellStyle stringStyleCenter = wb.createCellStyle();
    stringStyleCenter.setFont(regularFont);
    stringStyleCenter.setAlignment(HorizontalAlignment.CENTER);

    CellStyle boldStyle = wb.createCellStyle();
    boldStyle.setFont(boldFont);

    CellStyle headerBlueStyle = wb.createCellStyle();
    headerBlueStyle.setFont(headerFont);
    headerBlueStyle.setAlignment(HorizontalAlignment.CENTER);

    CellStyle headerBoldStyle = wb.createCellStyle();
    headerBoldStyle.setFont(boldFont);
    headerBoldStyle.setAlignment(HorizontalAlignment.CENTER);

    CellStyle headerDefaultStyle = wb.createCellStyle();
    headerDefaultStyle.setFont(orangeFont);
    headerDefaultStyle.setAlignment(HorizontalAlignment.CENTER);

    // Data format indexes are Excel built-in formats: 1 is a plain integer, 4 is #,##0.00 and 8 is
    // a currency format with negatives in red; the factura variants apply the blue font for
    // totals.
    CellStyle integerStyle = wb.createCellStyle();
    integerStyle.setFont(regularFont);
    integerStyle.setDataFormat((short) 1);

    CellStyle integerStyleCenter = wb.createCellStyle();
    integerStyleCenter.setFont(regularFont);
    integerStyleCenter.setDataFormat((short) 1);
    integerStyleCenter.setAlignment(HorizontalAlignment.CENTER);

    CellStyle boldIntegerStyleCenter = wb.createCellStyle();
    boldIntegerStyleCenter.setFont(boldFont);
    boldIntegerStyleCenter.setDataFormat((short) 1);
    boldIntegerStyleCenter.setAlignment(HorizontalAlignment.CENTER);

    CellStyle facturaIntegerStyleCenter = wb.createCellStyle();
    facturaIntegerStyleCenter.setFont(facturaFont);
    facturaIntegerStyleCenter.setDataFormat((short) 1);
    facturaIntegerStyleCenter.setAlignment(HorizontalAlignment.CENTER);

    CellStyle decimalStyle = wb.createCellStyle();
    decimalStyle.setFont(regularFont);
    decimalStyle.setDataFormat((short) 4);

    CellStyle boldDecimalStyle = wb.createCellStyle();
    boldDecimalStyle.setFont(boldFont);
    boldDecimalStyle.setDataFormat((short) 4);

    CellStyle facturaDecimalStyle = wb.createCellStyle();
    facturaDecimalStyle.setFont(facturaFont);
    facturaDecimalStyle.setDataFormat((short) 4);

    CellStyle moneyStyle = wb.createCellStyle();
    moneyStyle.setFont(regularFont);
    moneyStyle.setDataFormat((short) 8);

    CellStyle boldMoneyStyle = wb.createCellStyle();
    boldMoneyStyle.setFont(boldFont);
    boldMoneyStyle.setDataFormat((short) 8);

    CellStyle facturaMoneyStyle = wb.createCellStyle();
    facturaMoneyStyle.setFont(facturaFont);
    facturaMoneyStyle.setDataFormat((short) 8);

    // Flat client sheet, used when no product breakdown is requested; the breakdown branch creates
    // a sheet with the same name, and the two conditions exclude each other. Titles sit in rows
    // 0–2 at column 3, headers in row 4 from column 1, data from row 5.
    if (summary.has("clientes") && !breakdownByProduct) {
      Sheet sheet = ExcelUtils.createSheet(wb, "Clientes");
      // Col widths
      sheet.setColumnWidth(0, 3 * 256);
      sheet.setColumnWidth(1, 8 * 256);
      sheet.setColumnWidth(2, 35 * 256);
      sheet.setColumnWidth(3, 20 * 256);
      sheet.setColumnWidth(4, 20 * 256);
      sheet.setColumnWidth(6, 14 * 256);
      // Title
      ExcelUtils.setCell(ExcelUtils.getRow(sheet, 0), 3, summary.getString("empresa"), stringStyleCenter);
      ExcelUtils.setCell(ExcelUtils.getRow(sheet, 1), 3, "Resumen de Ventas Por Cliente", stringStyleCenter);
      ExcelUtils.setCell(ExcelUtils.getRow(sheet, 2), 3, periodo, stringStyleCenter);

      int col = 1;
      Row row = ExcelUtils.getRow(sheet, 4);
      ExcelUtils.setCell(row, col++, "Número", boldStyle);
      ExcelUtils.setCell(row, col++, "Cliente", boldStyle);
      ExcelUtils.setCell(row, col++, "RFC", boldStyle);
      ExcelUtils.setCell(row, col++, "Agente", boldStyle);
      ExcelUtils.setCell(row, col++, "Días Crédito", headerBoldStyle);
      ExcelUtils.setCell(row, col++, "Ventas", boldStyle);
      JSONArray clientes = summary.getJSONArray("clientes");
      for (int i = 0; i < clientes.length(); i++) {
        JSONObject cliente = clientes.getJSONObject(i);
        col = 1;
        row = ExcelUtils.getRow(sheet, 5 + i);
        ExcelUtils.setCell(row, col++, cliente.optString("numeroCliente"), stringStyle);
        ExcelUtils.setCell(row, col++, cliente.getString("nombre"), stringStyle);
        ExcelUtils.setCell(row, col++, cliente.getString("rfc"), stringStyle);
        ExcelUtils.setCell(row, col++, cliente.optString("agente"), stringStyle);
        // Credit days are written only when positive, leaving the cell blank otherwise; col is
        // still advanced so Ventas stays in column 6.
        if (cliente.optInt("clienteDiasCredito") > 0) {
          ExcelUtils.setCell(row, col, cliente.getInt("clienteDiasCredito"), integerStyleCenter);
        }
        col++;
        ExcelUtils.setCell(row, col++, cliente.getBigDecimal("ventas"), moneyStyle);
      }
      // Footer
      row = ExcelUtils.getRow(sheet, 5 + clientes.length());
      ExcelUtils.setCell(row, 5, "Total", boldStyle);
      if (clientes.length() > 0) {
        ExcelUtils.setFormula(row, 6, "SUM(" + ExcelUtils.rangeRef(4, 6, 4 + clientes.length(), 6) + ")",  facturaMoneyStyle);
      }

    }
    // Breakdown layout: each client becomes a block of two caption rows, one row per product and a
    // Total Cliente row, followed by one blank row; the first block starts at row 6.
    if (summary.has("clientes") && breakdownByProduct) {
      Sheet sheet = ExcelUtils.createSheet(wb, "Clientes");
      // Col widths
      sheet.setColumnWidth(0, 3 * 256);
      sheet.setColumnWidth(1, 10 * 256);
      sheet.setColumnWidth(2, 12 * 256);
      sheet.setColumnWidth(3, 40 * 256);
      sheet.setColumnWidth(4, 10 * 256);
      sheet.setColumnWidth(5, 7 * 256);
      sheet.setColumnWidth(6, 14 * 256);
      sheet.setColumnWidth(7, 9 * 256);
      sheet.setColumnWidth(8, 3 * 256);
      // Title
      ExcelUtils.setCell(ExcelUtils.getRow(sheet, 0), 5, summary.getString("empresa"), stringStyleCenter);
      ExcelUtils.setCell(ExcelUtils.getRow(sheet, 1), 5, "Resumen de Ventas Por Cliente", stringStyleCenter);
      ExcelUtils.setCell(ExcelUtils.getRow(sheet, 2), 5, periodo, stringStyleCenter);

      // Two-row headers: row 3 holds the first word and row 4 the second (Agente / de venta,
      // Ventas / Netas, Precio / Venta, and Precio over Mínimo, Máximo and Promedio).
      Row row = ExcelUtils.getRow(sheet, 3);
      ExcelUtils.setCell(row, 1, "Agente", headerBlueStyle);
      ExcelUtils.setCell(row, 6, "Ventas", headerBoldStyle);
      ExcelUtils.setCell(row, 7, "Precio", headerBoldStyle);
      ExcelUtils.setCell(row, 9, "Precio", headerDefaultStyle);
      ExcelUtils.setCell(row, 10, "Precio", headerDefaultStyle);
      ExcelUtils.setCell(row, 11, "Precio", headerDefaultStyle);
      int col = 1;
      row = ExcelUtils.getRow(sheet, 4);
      ExcelUtils.setCell(row, col++, "de venta", headerBlueStyle);
      ExcelUtils.setCell(row, col++, "Código", boldStyle);
      ExcelUtils.setCell(row, col++, "Descripción (Producto, Servicio, Paquete)", boldStyle);
      ExcelUtils.setCell(row, col++, "Cantidad", headerBoldStyle);
      ExcelUtils.setCell(row, col++, "Unidad", headerBoldStyle);
      ExcelUtils.setCell(row, col++, "Netas", headerBoldStyle);
      ExcelUtils.setCell(row, col++, "Venta", headerBoldStyle);
      // Column 8 stays empty as a narrow spacer between the sale price and the min/max/average
      // price columns.
      col++;
      ExcelUtils.setCell(row, col++, "Mínimo", headerDefaultStyle);
      ExcelUtils.setCell(row, col++, "Máximo", headerDefaultStyle);
      ExcelUtils.setCell(row, col++, "Promedio", headerDefaultStyle);
      // Addresses of each client's total cells, so the grand total sums only those cells instead
      // of a range that would also cover the product rows.
      List<String> columnaTotalCantidad = new ArrayList<>();
      List<String> columnaTotalVenta = new ArrayList<>();
      JSONArray clientes = summary.getJSONArray("clientes");
      int i = 6;
      for (int c = 0; c < clientes.length(); c++) {
        JSONObject cliente = clientes.getJSONObject(c);
        // First row of this client's block
        int start = i;
        row = ExcelUtils.getRow(sheet, i++);
        ExcelUtils.setCell(row, 2, "Cliente:", boldStyle);
        ExcelUtils.setCell(row, 3, cliente.getString("numeroCliente"), boldStyle);

        row = ExcelUtils.getRow(sheet, i++);
        ExcelUtils.setCell(row, 1, cliente.getString("agente"), headerBlueStyle);
        ExcelUtils.setCell(row, 2, "Nombre:", boldStyle);
        ExcelUtils.setCell(row, 3, cliente.getString("nombre"), boldStyle);
        JSONArray productos = cliente.getJSONArray("productos");
        for (int p = 0; p < productos.length(); p++) {
          JSONObject producto = productos.getJSONObject(p);
          col = 2;
          row = ExcelUtils.getRow(sheet, i++);
          ExcelUtils.setCell(row, col++, producto.getString("codigo"), stringStyle);
          ExcelUtils.setCell(row, col++, producto.getString("descripcion"), stringStyle);
          ExcelUtils.setCell(row, col++, producto.getBigDecimal("cantidad"), decimalStyle);
          ExcelUtils.setCell(row, col++, producto.getString("unidad"), stringStyleCenter);
          ExcelUtils.setCell(row, col++, producto.getBigDecimal("ventas"), moneyStyle);
          // Unit price formula in column 7: i was already incremented when this row was fetched,
          // so i - 1 is the current row; col - 1 is Ventas (6) and col - 3 is Cantidad (4), giving
          // sales divided by quantity.
          ExcelUtils.setFormula(row, col, ExcelUtils.cellRef(i - 1, col - 1) + "/" + ExcelUtils.cellRef(i - 1, col - 3), decimalStyle);
          // Skips spacer column 8; min, max and average land in columns 9–11 under the orange
          // headers.
          col += 2;
          ExcelUtils.setCell(row, col++, producto.getBigDecimal("minCosto"), decimalStyle);
          ExcelUtils.setCell(row, col++, producto.getBigDecimal("maxCosto"), decimalStyle);
          ExcelUtils.setCell(row, col++, producto.getBigDecimal("avgCosto"), decimalStyle);
        }
        // Total cliente
        row = ExcelUtils.getRow(sheet, i);
        ExcelUtils.setCell(row, 3, "Total Cliente", boldStyle);
        // Product rows run from start + 2 to start + 1 + product count, rows 8–10 in the example
        // above; column 4 sums quantities and column 6 sums sales.
        ExcelUtils.setFormula(row, 4, "SUM(" + ExcelUtils.rangeRef(start + 2, 4, start + 1 + productos.length(), 4) + ")", boldDecimalStyle);
        ExcelUtils.setFormula(row, 6, "SUM(" + ExcelUtils.rangeRef(start + 2, 6, start + 1 + productos.length(), 6) + ")", boldMoneyStyle);
        columnaTotalCantidad.add(ExcelUtils.cellRef(i, 4));
        columnaTotalVenta.add(ExcelUtils.cellRef(i, 6));
        // Moves past the total row and one blank row to the next block's start.
        i += 2;
      }
      row = ExcelUtils.getRow(sheet, i);
      ExcelUtils.setCell(row, 3, "Total General", boldStyle);
      // Skipped when there are no clients, so no SUM with an empty argument list is written.
      if (columnaTotalCantidad.size() > 0) {
        ExcelUtils.setFormula(row, 4, "SUM(" + columnaTotalCantidad.stream()
            .collect(Collectors.joining(",")) + ")", facturaDecimalStyle);
        ExcelUtils.setFormula(row, 6, "SUM(" + columnaTotalVenta.stream()
            .collect(Collectors.joining(",")) + ")", facturaMoneyStyle);
      }
    }
    // The product sheet uses the breakdown columns shifted one to the left: titles at column 4,
    // two-row headers in rows 4–5, data from row 6, spacer column 7 and min/max/average in columns
    // 8–10.
    if (summary.has("productos")) {
      Sheet sheet = ExcelUtils.createSheet(wb, "Productos");
      // Col widths
      sheet.setColumnWidth(0, 3 * 256);
      sheet.setColumnWidth(1, 12 * 256);
      sheet.setColumnWidth(2, 40 * 256);
      sheet.setColumnWidth(3, 10 * 256);
      sheet.setColumnWidth(4, 7 * 256);
      sheet.setColumnWidth(5, 14 * 256);
      sheet.setColumnWidth(6, 9 * 256);
      sheet.setColumnWidth(7, 3 * 256);
      // Title
      ExcelUtils.setCell(ExcelUtils.getRow(sheet, 0), 4, summary.getString("empresa"), stringStyleCenter);
      ExcelUtils.setCell(ExcelUtils.getRow(sheet, 1), 4, "Resumen de Ventas Por Producto", stringStyleCenter);
      ExcelUtils.setCell(ExcelUtils.getRow(sheet, 2), 4, periodo, stringStyleCenter);

      Row row = ExcelUtils.getRow(sheet, 4);
      ExcelUtils.setCell(row, 5, "Ventas", headerBoldStyle);
      ExcelUtils.setCell(row, 6, "Precio", headerBoldStyle);
      ExcelUtils.setCell(row, 8, "Precio", headerDefaultStyle);
      ExcelUtils.setCell(row, 9, "Precio", headerDefaultStyle);
      ExcelUtils.setCell(row, 10, "Precio", headerDefaultStyle);
      int col = 1;
      row = ExcelUtils.getRow(sheet, 5);
      ExcelUtils.setCell(row, col++, "Código", boldStyle);
      ExcelUtils.setCell(row, col++, "Descripción", boldStyle);
      ExcelUtils.setCell(row, col++, "Cantidad", headerBoldStyle);
      ExcelUtils.setCell(row, col++, "Unidad", headerBoldStyle);
      ExcelUtils.setCell(row, col++, "Netas", headerBoldStyle);
      ExcelUtils.setCell(row, col++, "Venta", headerBoldStyle);
      col++;
      ExcelUtils.setCell(row, col++, "Mínimo", headerDefaultStyle);
      ExcelUtils.setCell(row, col++, "Máximo", headerDefaultStyle);
      ExcelUtils.setCell(row, col++, "Promedio", headerDefaultStyle);
      JSONArray productos = summary.getJSONArray("productos");
      for (int i = 0; i < productos.length(); i++) {
        JSONObject producto = productos.getJSONObject(i);
        col = 1;
        row = ExcelUtils.getRow(sheet, 6 + i);
        ExcelUtils.setCell(row, col++, producto.optString("codigo"), stringStyle);
        ExcelUtils.setCell(row, col++, producto.getString("descripcion"), stringStyle);
        ExcelUtils.setCell(row, col++, producto.getBigDecimal("cantidad"), decimalStyle);
        ExcelUtils.setCell(row, col++, producto.optString("unidad"), stringStyleCenter);
        ExcelUtils.setCell(row, col++, producto.getBigDecimal("ventas"), moneyStyle);
        // Unit price in column 6 is column 5 (ventas) divided by column 3 (cantidad) on the same
        // row, 6 + i.
        ExcelUtils.setFormula(row, col, ExcelUtils.cellRef(6 + i, col - 1) + "/" + ExcelUtils.cellRef(6 + i, col - 3), decimalStyle);
        col += 2;
        ExcelUtils.setCell(row, col++, producto.getBigDecimal("minCosto"), decimalStyle);
        ExcelUtils.setCell(row, col++, producto.getBigDecimal("maxCosto"), decimalStyle);
        ExcelUtils.setCell(row, col++, producto.getBigDecimal("avgCosto"), decimalStyle);
      }
      // Footer rows
      row = ExcelUtils.getRow(sheet, 6 + productos.length());
      ExcelUtils.setCell(row, 2, "Totales", boldStyle);
      if (productos.length() > 0) {
        ExcelUtils.setFormula(row, 3, "SUM(" + ExcelUtils.rangeRef(6, 3, 5 + productos.length(), 3) + ")", facturaDecimalStyle);
        ExcelUtils.setFormula(row, 5, "SUM(" + ExcelUtils.rangeRef(6, 5, 5 + productos.length(), 5) + ")", facturaMoneyStyle);
      }
    }
    // Agent sheet: titles at column 2, header in row 4, one row per agent from row 5.
    if (summary.has("agentes")) {
      Sheet sheet = ExcelUtils.createSheet(wb, "Agentes");
      // Col widths
      sheet.setColumnWidth(0, 3 * 256);
      sheet.setColumnWidth(1, 30 * 256);
      sheet.setColumnWidth(2, 20 * 256);
      sheet.setColumnWidth(4, 14 * 256);
      // Title
      ExcelUtils.setCell(ExcelUtils.getRow(sheet, 0), 2, summary.getString("empresa"), stringStyleCenter);
      ExcelUtils.setCell(ExcelUtils.getRow(sheet, 1), 2, "Resumen de Ventas Por Agente", stringStyleCenter);
      ExcelUtils.setCell(ExcelUtils.getRow(sheet, 2), 2, periodo, stringStyleCenter);

      int col = 1;
      Row row = ExcelUtils.getRow(sheet, 4);
      ExcelUtils.setCell(row, col++, "Agente", boldStyle);
      ExcelUtils.setCell(row, col++, "Alias", boldStyle);
      ExcelUtils.setCell(row, col++, "Facturas", boldStyle);
      ExcelUtils.setCell(row, col++, "Ventas", boldStyle);
      JSONArray agentes = summary.getJSONArray("agentes");
      for (int i = 0; i < agentes.length(); i++) {
        JSONObject agente = agentes.getJSONObject(i);
        col = 1;
        row = ExcelUtils.getRow(sheet, 5 + i);
        // Entries without a nombre are labelled <Sin Agente>.
        ExcelUtils.setCell(row, col++, agente.optString("nombre", "<Sin Agente>"), stringStyle);
        ExcelUtils.setCell(row, col++, agente.optString("alias"), stringStyle);
        ExcelUtils.setCell(row, col++, agente.getInt("facturas"), integerStyleCenter);
        ExcelUtils.setCell(row, col++, agente.getBigDecimal("ventas"), moneyStyle);
      }
      // Footer
      row = ExcelUtils.getRow(sheet, 5 + agentes.length());
      ExcelUtils.setCell(row, 2, "Total", boldStyle);
      if (agentes.length() > 0) {
        ExcelUtils.setFormula(row, 3, "SUM(" + ExcelUtils.rangeRef(4, 3, 4 + agentes.length(), 3) + ")", facturaIntegerStyleCenter);
        ExcelUtils.setFormula(row, 4, "SUM(" + ExcelUtils.rangeRef(4, 4, 4 + agentes.length(), 4) + ")", facturaMoneyStyle);
      }
    }

    // The stream is closed in finally either way and a failure on close is ignored, while a
    // failure on write is rethrown, so the file is not opened.
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      wb.write(out);
    } catch (IOException ioex) {
      ioex.printStackTrace();
      throw new RuntimeException(ioex);
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException ignore) {
        }
      }
    }
    // Opens the finished temp file.
    GuiUtils.openFile(file);
  }

}
