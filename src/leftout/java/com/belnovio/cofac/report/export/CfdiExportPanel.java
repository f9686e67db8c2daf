/*
 * Builds a Swing options panel where the user picks a date window, the document types, a credit or
 * cash filter and an item-breakdown flag, then exports the matching issued and received invoices
 * to a two-sheet Excel workbook. exportReport reads the controls and turns the chosen mode into
 * start and end Dates. It then queries income documents and expense documents with the same
 * status, type, date and payment-method conditions. Each document's tax JSON is parsed into a
 * per-document map and into an ordered list of tax names, which become extra columns. The workbook
 * is written to a temporary file and opened, while updateEnabledState and updateDateFields enable
 * controls only while the context allows editing.
 */
package com.belnovio.cofac.report.export;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.fetcher.PartidaEgresoFetcherDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.payroll.catalog.PaymentCodes;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

/**
 * Report panel hosted by ReportPanelBase. It supplies the title, the description and the options
 * component, and reads its own Swing controls at export time instead of keeping report state
 * elsewhere.
 */
public class CfdiExportPanel extends ReportPanelBase {

  /**
   * Groups the three mode radios so only one is selected at a time. exportReport checks the day
   * radio first, then the period radio, and treats anything else as a range.
   */
  ButtonGroup modeGroup;
  JRadioButton dayRadio;
  JRadioButton periodRadio;
  JRadioButton rangeRadio;
  /**
   * Date for day mode. exportReport uses it unchanged as the start and 23:59:59 of the same day as
   * the end.
   */
  JXDatePicker dayPicker;
  /**
   * Year and period combos, filled through CofacUtils and passed together to
   * CofacUtils.getDateRange in period mode.
   */
  JComboBox yearCombo;
  JComboBox monthCombo;
  /**
   * Bounds for range mode. The start is trimmed with DateUtils.trimDate and the end is extended
   * with DateUtils.dateEndDay before use.
   */
  JXDatePicker fromPicker;
  JXDatePicker toPicker;
  /**
   * Each checked box adds one lowercase type code to the tipocomprobante filter. At least one must
   * be checked or the export is rejected.
   */
  JCheckBox includeIncomeCheck;
  JCheckBox includeExpenseCheck;
  JCheckBox includeTransferCheck;
  JCheckBox includePaymentCheck;
  JCheckBox includePayrollCheck;
  /**
   * Holds NamedObject entries with ids 1, 2 and 3. exportReport branches on the id, not on the
   * label text.
   */
  JComboBox creditTypeCombo;
  /**
   * When checked, line items are fetched and written under each document, and both sheets get a
   * second header row.
   */
  JCheckBox breakdownCheck;

  @Override
  public String getTitle() {
    return "Reportes » Exportar CFDI\'s Emitidos/Recibos";
  }

  @Override
  public String getDescription() {
    return "Exporta excel todos los CFDI\'s emitidos y recibidos de un periodo de tiempo";
  }

  /**
   * Creates every control, sets the defaults, lays the controls out with MigLayout and attaches
   * listeners. updateDateFields runs near the end because it reads the radios and pickers created
   * above.
   */
  @Override
  protected JComponent buildOptionsPanel() {
    this.modeGroup = new ButtonGroup();
    this.dayRadio = GuiUtils.createRadioButton("Por Día");
    this.periodRadio = GuiUtils.createRadioButton("Por Periodo");
    this.rangeRadio = GuiUtils.createRadioButton("Por Rango");
    this.dayPicker = GuiUtils.createDatePicker();
    this.yearCombo = GuiUtils.createComboBox();
    this.monthCombo = GuiUtils.createComboBox();
    this.fromPicker = GuiUtils.createDatePicker();
    this.toPicker = GuiUtils.createDatePicker();
    // Day mode is the initial mode, so after updateDateFields runs only the day picker starts
    // enabled, and only when editing is allowed.
    this.dayRadio.setSelected(true);
    this.modeGroup.add(this.dayRadio);
    this.modeGroup.add(this.periodRadio);
    this.modeGroup.add(this.rangeRadio);
    CofacUtils.fillYearCombo(this.yearCombo, false);
    CofacUtils.fillPeriodCombo(this.monthCombo, true);
    // Picks the item at AnioConfig.defaultOffset plus one as the initial period.
    this.monthCombo.setSelectedIndex(AnioConfig.defaultOffset + 1);
    this.dayPicker.setDate(new Date());
    // The range defaults to one month back from today through today. The start is built as a
    // LocalDate at the start of day in the system zone and converted to a Date.
    this.fromPicker.setDate(Date.from(LocalDate.now().minusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
    this.toPicker.setDate(new Date());
    this.includeIncomeCheck = GuiUtils.createCheckBox("Incluir Ingreso");
    this.includeExpenseCheck = GuiUtils.createCheckBox("Incluir Egreso");
    this.includeTransferCheck = GuiUtils.createCheckBox("Incluir Traslado");
    this.includePaymentCheck = GuiUtils.createCheckBox("Incluir Pago");
    this.includePayrollCheck = GuiUtils.createCheckBox("Incluir Nomina");
    // Id 1 adds no payment-method condition. Id 2 keeps only documents matching the MetodoPago
    // code, and id 3 only those matching the MetodoPagoPue code.
    this.creditTypeCombo = GuiUtils.createComboBox(Arrays.asList(new NamedObject(1, "Todo"), new NamedObject(2, "Solo Crédito (PPD)"), new NamedObject(3, "Solo Contado (PUE)")));
    this.breakdownCheck = GuiUtils.createCheckBox("Desglosar Partidas");
    // Column spec: right-aligned labels, two fixed 120-pixel columns for pickers and combos, and a
    // free last column. Rows with more cells than that, such as the type check-box row, spill into
    // implicit extra columns.
    JPanel panel = new JPanel(new MigLayout("insets 10", "[][120!][120!][]"));
    panel.add(DefaultComponentFactory.getInstance().createSeparator("Indique las opciones para la generación del reporte"), "span, width 100%, growx, wrap");
    panel.add(this.dayRadio, "r");
    panel.add(this.dayPicker, "growx, wrap");
    panel.add(this.periodRadio, "r");
    panel.add(this.yearCombo, "growx");
    panel.add(this.monthCombo, "growx, wrap");
    panel.add(this.rangeRadio, "r");
    panel.add(this.fromPicker, "growx");
    panel.add(this.toPicker, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Tipo de Comprobante"), "r");
    panel.add(this.includeIncomeCheck, "growx");
    panel.add(this.includeExpenseCheck, "growx");
    panel.add(this.includeTransferCheck, "growx");
    panel.add(this.includePaymentCheck, "growx");
    panel.add(this.includePayrollCheck, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Crédito/Contado"), "r");
    panel.add(this.creditTypeCombo, "growx, wrap");
    // skip 1 leaves the label column empty so the check box and the button line up under the
    // inputs. wrap 15 puts a 15-pixel gap before the button row.
    panel.add(this.breakdownCheck, "skip 1, wrap 15");
    // The export action listener receives this panel, and GuiUtils.reporteForm wraps the created
    // button before it is added.
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportActionListener(this))), "skip 1, al l");
    // A single listener instance is shared by all three mode radios.
    ModeChangeListener modeListener = new ModeChangeListener(this);
    this.dayRadio.addActionListener(modeListener);
    this.periodRadio.addActionListener(modeListener);
    this.rangeRadio.addActionListener(modeListener);
    updateDateFields();
    // Income and expense start checked, so a default export passes the at-least-one-type check.
    this.includeIncomeCheck.setSelected(true);
    this.includeExpenseCheck.setSelected(true);
    return panel;
  }

  /**
   * Enables only the date inputs of the selected mode, and none of them when the context does not
   * allow editing. For example, in period mode with editing allowed the year and month combos are
   * enabled and the three pickers are disabled.
   */
  final void updateDateFields() {
    boolean byDay = (getContext().canEdit() && this.dayRadio.isSelected());
    boolean byPeriod = (getContext().canEdit() && this.periodRadio.isSelected());
    boolean byRange = (getContext().canEdit() && this.rangeRadio.isSelected());
    this.dayPicker.setEnabled(byDay);
    this.yearCombo.setEnabled(byPeriod);
    this.monthCombo.setEnabled(byPeriod);
    this.fromPicker.setEnabled(byRange);
    this.toPicker.setEnabled(byRange);
  }

  @Override
  protected void updateEnabledState() {
    this.dayRadio.setEnabled(getContext().canEdit());
    this.periodRadio.setEnabled(getContext().canEdit());
    this.rangeRadio.setEnabled(getContext().canEdit());
    updateDateFields();
    this.includeIncomeCheck.setEnabled(getContext().canEdit());
    this.includeExpenseCheck.setEnabled(getContext().canEdit());
    this.includeTransferCheck.setEnabled(getContext().canEdit());
    this.includePaymentCheck.setEnabled(getContext().canEdit());
    this.includePayrollCheck.setEnabled(getContext().canEdit());
    this.creditTypeCombo.setEnabled(getContext().canEdit());
    this.breakdownCheck.setEnabled(getContext().canEdit());
  }

  /**
   * Resolves the date window and filters from the controls, runs the income and expense queries,
   * builds both sheets, writes the file and opens it. Validation failures are thrown as
   * RuntimeException with a Spanish message before any query runs or any file is created.
   */
  final void exportReport() {
    // The between filters show that preparedBy holds the window start and project the window end.
    // via holds the period caption written on the third row of each sheet.
    Date preparedBy = null, project = null;
    String via;
    if (this.dayRadio.isSelected()) {
      Date date = this.dayPicker.getDate();
      preparedBy = date;
      // The end is 23:59:59 of the picked day, so the between filter covers the whole day. The
      // start keeps whatever time of day the picker's Date carries.
      project = LocalDateUtils.fromLocalDateTime(LocalDateUtils.toLocalDate(date).atTime(23, 59, 59));
      via = "Para el " + FormatUtils.StringDateFormat.format(date);
    } else if (this.periodRadio.isSelected()) {
      // getDateRange returns a two-element array, read here as the start at index 0 and the end at
      // index 1.
      Date[] range = CofacUtils.getDateRange(this.yearCombo, this.monthCombo);
      preparedBy = range[0];
      project = range[1];
      via = this.monthCombo.getSelectedItem().toString() + " del " + this.yearCombo.getSelectedItem().toString();
    } else {
      // Trimming the start and extending the end to the day's end makes the range cover both
      // picked days in full.
      preparedBy = DateUtils.trimDate(this.fromPicker.getDate());
      project = DateUtils.dateEndDay(this.toPicker.getDate());
      via = "Desde el " + FormatUtils.SimpleDateFormat.format(preparedBy) + " hasta " + FormatUtils.SimpleDateFormat.format(project);
    } 
    // An empty picker yields null here, and the check stops the export before any query or file is
    // created.
    if (preparedBy == null || project == null)
      throw new RuntimeException("El rango de fechas es inválido"); 
    // Equal bounds pass. Only an end strictly before the start is rejected.
    if (DateUtils.lt(project, preparedBy))
      throw new RuntimeException("La fecha 'Hasta' debe ser mayor o igual que la fecha 'Desde'"); 
    // Type codes are collected in check-box order, and the same list is used by both the income
    // and the expense query.
    List<String> clases = new ArrayList<>();
    if (this.includeIncomeCheck.isSelected()) {
      clases.add("ingreso");
    }
    if (this.includeExpenseCheck.isSelected()) {
      clases.add("egreso");
    }
    if (this.includeTransferCheck.isSelected()) {
      clases.add("traslado");
    }
    if (this.includePaymentCheck.isSelected()) {
      clases.add("pago");
    }
    if (this.includePayrollCheck.isSelected()) {
      clases.add("nomina");
    }
    // Rejects an empty type list before any query runs.
    if (clases.size() == 0)
      throw new RuntimeException("Seleccione al menos un tipo de comprobante"); 
    NamedObject credito = (NamedObject)this.creditTypeCombo.getSelectedItem();
    // Every query filters on status Vigente or En Proceso, the selected types, and an expedition
    // date between the two bounds. A starts-with condition on the payment method is added when the
    // credit combo asks for one.
    List<Filter> filters = FilterFactory.toList(new Filter[] { FilterFactory.in("e.status", new Object[] { "Vigente", "En Proceso" }) });
    filters.add(FilterFactory.in("e.tipocomprobante", clases));
    filters.add(FilterFactory.between("e.fechaExpedicion", preparedBy, project));
    // For example, choosing Solo Crédito (id 2) keeps only documents whose metodopago starts with
    // the MetodoPago code name.
    if (credito.getId() == 2) {
      filters.add(FilterFactory.sw("e.metodopago", PaymentCodes.MetodoPago.getName()));
    } else if (credito.getId() == 3) {
      filters.add(FilterFactory.sw("e.metodopago", PaymentCodes.MetodoPagoPue.getName()));
    } 
    // Ascending expedition date sets the row order on both sheets. The same order list is reused
    // for the expense query.
    List<Order> orders = Order.toList(new Order[] { Order.asc("e.fechaExpedicion") });
    List<IngresoDto> ingresos = getService().findIngresos(filters, orders, -1, -1);
    // ids collects the fetched document ids for the line-item query. impuestos keeps tax names in
    // first-seen order and becomes the tax columns. tuvimpuestos maps each document id to its
    // per-tax amounts.
    List<Integer> ids = new ArrayList<>();
    List<String> impuestos = new ArrayList<>();
    Map<Integer, Map<String, BigDecimal>> tuvimpuestos = new HashMap<>();
    for (IngresoDto ingreso : ingresos) {
      ids.add(Integer.valueOf(ingreso.getId()));
      // impuestos is a JSON object whose keys are tax names and whose values are objects with a v
      // amount; a missing v reads as zero. For example, one document with key A and another with
      // keys A and B give impuestos [A, B], and the first document's map has no B entry. Documents
      // with null impuestos get no map at all.
      if (ingreso.getImpuestos() != null) {
        JSONObject json = new JSONObject(ingreso.getImpuestos());
        Map<String, BigDecimal> tuvimpuesto = new HashMap<>();
        tuvimpuestos.put(Integer.valueOf(ingreso.getId()), tuvimpuesto);
        for (String k : json.keySet()) {
          tuvimpuesto.put(k, json.getJSONObject(k).optBigDecimal("v", NumericUtils.ZERO));
          if (!impuestos.contains(k))
            impuestos.add(k); 
        } 
      } 
    } 
    Map<Integer, List<PartidaIngresoDto>> partidasOf = null;
    // Items are queried only when breakdown is on and at least one document was found, so anyEq
    // never receives an empty id list. Otherwise partidasOf stays null and the writing loop skips
    // item rows.
    if (this.breakdownCheck.isSelected() && ids.size() > 0) {
      List<PartidaIngresoDto> partidasList = (List<PartidaIngresoDto>)getService().findPartidasIngreso(FilterFactory.toList(new Filter[] { FilterFactory.anyEq("e.ingreso_id", ids) }), Order.toList(new Order[] { Order.asc("e.ingreso_id"), Order.asc("e.id") }), -1, -1);
      // groupingBy keeps each group in the query's order, so items under a document stay sorted by
      // their own id.
      partidasOf = (Map)partidasList.stream().collect(Collectors.groupingBy(dto -> Integer.valueOf(dto.getIngresoId())));
    } 
    // Empties the filter list and rebuilds it with the same conditions for the expense query.
    filters.clear();
    filters.add(FilterFactory.in("e.status", new Object[] { "Vigente", "En Proceso" }));
    filters.add(FilterFactory.in("e.tipocomprobante", clases));
    filters.add(FilterFactory.between("e.fechaExpedicion", preparedBy, project));
    if (credito.getId() == 2) {
      filters.add(FilterFactory.sw("e.metodopago", PaymentCodes.MetodoPago.getName()));
    } else if (credito.getId() == 3) {
      filters.add(FilterFactory.sw("e.metodopago", PaymentCodes.MetodoPagoPue.getName()));
    } 
    List<EgresoDto> egresos = getService().findEgresos(filters, orders, -1, -1);
    // ids is reused, so it is cleared before it collects expense ids. The tax parsing below
    // mirrors the income pass but uses its own list and map.
    ids.clear();
    List<String> impuestosEgreso = new ArrayList<>();
    Map<Integer, Map<String, BigDecimal>> tuvimpuestosEgresos = new HashMap<>();
    for (EgresoDto egreso : egresos) {
      ids.add(Integer.valueOf(egreso.getId()));
      if (egreso.getImpuestos() != null) {
        JSONObject json = new JSONObject(egreso.getImpuestos());
        Map<String, BigDecimal> tuvimpuesto = new HashMap<>();
        tuvimpuestosEgresos.put(Integer.valueOf(egreso.getId()), tuvimpuesto);
        for (String k : json.keySet()) {
          tuvimpuesto.put(k, json.getJSONObject(k).optBigDecimal("v", NumericUtils.ZERO));
          if (!impuestosEgreso.contains(k))
            impuestosEgreso.add(k); 
        } 
      } 
    } 
    Map<Integer, List<PartidaEgresoFetcherDto>> partidasOfEgreso = null;
    // Same rule as for income items: one query only when breakdown is on and the id list is not
    // empty, with results grouped by egreso id.
    if (this.breakdownCheck.isSelected() && ids.size() > 0) {
      List<PartidaEgresoFetcherDto> partidasList = (List<PartidaEgresoFetcherDto>)getService().findPartidasEgreso(FilterFactory.toList(new Filter[] { FilterFactory.anyEq("e.egreso_id", ids) }), Order.toList(new Order[] { Order.asc("e.egreso_id"), Order.asc("e.id") }), -1, -1);
      partidasOfEgreso = (Map)partidasList.stream().collect(Collectors.groupingBy(dto -> Integer.valueOf(dto.getEgresoId())));
    } 
    // The company name becomes the first title row of both sheets.
    EmpresaDto empresa = getEmpresaService().findEmpresa(getContext().getEmpresaId());
    File file = null;
    try {
      // The workbook goes to a temporary .xlsx file that is deleted when the JVM exits. If the
      // file cannot be created, the export aborts with a RuntimeException.
      file = File.createTempFile("cofac", ".xlsx");
      file.deleteOnExit();
    } catch (IOException me) {
      me.printStackTrace();
      throw new RuntimeException(me);
    } 
    try {
      // ExcelUtils.createWorkbook receives the target file. The content reaches disk only at the
      // end, through workbook.write on a FileOutputStream.
      Workbook workbook = ExcelUtils.createWorkbook(file);
      DataFormat df = workbook.createDataFormat();
      // Header text is bold white Arial 10 on a solid black fill. Body text is black Arial 10, and
      // a red font marks documents whose type is egreso.
      Font headerFont = ExcelUtils.createFont(workbook, "Arial", 10, true, false);
      headerFont.setColor(IndexedColors.WHITE.getIndex());
      Font bodyFont = ExcelUtils.createFont(workbook, "Arial", 10, false, false);
      bodyFont.setColor(IndexedColors.BLACK.getIndex());
      Font redFont = ExcelUtils.createFont(workbook, "Arial", 10, false, false);
      redFont.setColor(IndexedColors.RED.getIndex());
      // The styles below come in a black set and a red set that draw the same thin black borders;
      // the red set adds the red font. Together they box each document: a top border on its main
      // row, left and right edges on its item rows, and a bottom border on its last item row.
      CellStyle centerStyle = workbook.createCellStyle();
      centerStyle.setFont(bodyFont);
      centerStyle.setAlignment(HorizontalAlignment.CENTER);
      // A default style with no borders, used for the interior cells of item rows.
      CellStyle nostyle = workbook.createCellStyle();
      CellStyle headerStyle = workbook.createCellStyle();
      headerStyle.setFont(headerFont);
      headerStyle.setAlignment(HorizontalAlignment.CENTER);
      headerStyle.setFillBackgroundColor(IndexedColors.WHITE.getIndex());
      headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
      headerStyle.setFillForegroundColor(IndexedColors.BLACK.getIndex());
      CellStyle amountStyle = workbook.createCellStyle();
      // Amounts show thousands separators and two decimals, for example 1234567.891 displays as
      // 1,234,567.89.
      amountStyle.setDataFormat(df.getFormat("###,###,##0.00"));
      amountStyle.setFont(bodyFont);
      CellStyle textTopLeft = workbook.createCellStyle();
      textTopLeft.setTopBorderColor(IndexedColors.BLACK.getIndex());
      textTopLeft.setBorderTop(BorderStyle.THIN);
      textTopLeft.setLeftBorderColor(IndexedColors.BLACK.getIndex());
      textTopLeft.setBorderLeft(BorderStyle.THIN);
      CellStyle textTop = workbook.createCellStyle();
      textTop.setTopBorderColor(IndexedColors.BLACK.getIndex());
      textTop.setBorderTop(BorderStyle.THIN);
      textTop.setFont(bodyFont);
      CellStyle amountTop = workbook.createCellStyle();
      amountTop.setDataFormat(df.getFormat("###,###,##0.00"));
      amountTop.setTopBorderColor(IndexedColors.BLACK.getIndex());
      amountTop.setBorderTop(BorderStyle.THIN);
      amountTop.setFont(bodyFont);
      CellStyle integerTop = workbook.createCellStyle();
      // Whole-number format used for the folio cell.
      integerTop.setDataFormat(df.getFormat("########0"));
      integerTop.setTopBorderColor(IndexedColors.BLACK.getIndex());
      integerTop.setBorderTop(BorderStyle.THIN);
      integerTop.setFont(bodyFont);
      CellStyle dateTop = workbook.createCellStyle();
      // Dates display as day/month/year.
      dateTop.setDataFormat(df.getFormat("dd/MM/yyyy"));
      dateTop.setTopBorderColor(IndexedColors.BLACK.getIndex());
      dateTop.setBorderTop(BorderStyle.THIN);
      dateTop.setFont(bodyFont);
      CellStyle amountTopRight = workbook.createCellStyle();
      amountTopRight.setDataFormat(df.getFormat("###,###,##0.00"));
      amountTopRight.setTopBorderColor(IndexedColors.BLACK.getIndex());
      amountTopRight.setBorderTop(BorderStyle.THIN);
      amountTopRight.setRightBorderColor(IndexedColors.BLACK.getIndex());
      amountTopRight.setBorderRight(BorderStyle.THIN);
      amountTopRight.setFont(bodyFont);
      CellStyle amountRight = workbook.createCellStyle();
      amountRight.setDataFormat(df.getFormat("###,###,##0.00"));
      amountRight.setRightBorderColor(IndexedColors.BLACK.getIndex());
      amountRight.setBorderRight(BorderStyle.THIN);
      amountRight.setFont(bodyFont);
      CellStyle amountBottomRight = workbook.createCellStyle();
      amountBottomRight.setDataFormat(df.getFormat("###,###,##0.00"));
      amountBottomRight.setRightBorderColor(IndexedColors.BLACK.getIndex());
      amountBottomRight.setBorderRight(BorderStyle.THIN);
      amountBottomRight.setBottomBorderColor(IndexedColors.BLACK.getIndex());
      amountBottomRight.setBorderBottom(BorderStyle.THIN);
      amountBottomRight.setFont(bodyFont);
      CellStyle bottom = workbook.createCellStyle();
      bottom.setBottomBorderColor(IndexedColors.BLACK.getIndex());
      bottom.setBorderBottom(BorderStyle.THIN);
      bottom.setFont(bodyFont);
      CellStyle amountBottom = workbook.createCellStyle();
      amountBottom.setDataFormat(df.getFormat("###,###,##0.00"));
      amountBottom.setBottomBorderColor(IndexedColors.BLACK.getIndex());
      amountBottom.setBorderBottom(BorderStyle.THIN);
      amountBottom.setFont(bodyFont);
      CellStyle bottomLeft = workbook.createCellStyle();
      bottomLeft.setBottomBorderColor(IndexedColors.BLACK.getIndex());
      bottomLeft.setBorderBottom(BorderStyle.THIN);
      bottomLeft.setLeftBorderColor(IndexedColors.BLACK.getIndex());
      bottomLeft.setBorderLeft(BorderStyle.THIN);
      bottomLeft.setFont(bodyFont);
      CellStyle left = workbook.createCellStyle();
      left.setLeftBorderColor(IndexedColors.BLACK.getIndex());
      left.setBorderLeft(BorderStyle.THIN);
      left.setFont(bodyFont);
      CellStyle amountRedStyle = workbook.createCellStyle();
      amountRedStyle.setDataFormat(df.getFormat("###,###,##0.00"));
      amountRedStyle.setFont(redFont);
      CellStyle textTopLeftRed = workbook.createCellStyle();
      textTopLeftRed.setTopBorderColor(IndexedColors.BLACK.getIndex());
      textTopLeftRed.setBorderTop(BorderStyle.THIN);
      textTopLeftRed.setLeftBorderColor(IndexedColors.BLACK.getIndex());
      textTopLeftRed.setBorderLeft(BorderStyle.THIN);
      textTopLeftRed.setFont(redFont);
      CellStyle textTopRed = workbook.createCellStyle();
      textTopRed.setTopBorderColor(IndexedColors.BLACK.getIndex());
      textTopRed.setBorderTop(BorderStyle.THIN);
      textTopRed.setFont(redFont);
      CellStyle amountTopRed = workbook.createCellStyle();
      amountTopRed.setDataFormat(df.getFormat("###,###,##0.00"));
      amountTopRed.setTopBorderColor(IndexedColors.BLACK.getIndex());
      amountTopRed.setBorderTop(BorderStyle.THIN);
      amountTopRed.setFont(redFont);
      CellStyle integerTopRed = workbook.createCellStyle();
      integerTopRed.setDataFormat(df.getFormat("########0"));
      integerTopRed.setTopBorderColor(IndexedColors.BLACK.getIndex());
      integerTopRed.setBorderTop(BorderStyle.THIN);
      integerTopRed.setFont(redFont);
      CellStyle dateTopRed = workbook.createCellStyle();
      dateTopRed.setDataFormat(df.getFormat("dd/MM/yyyy"));
      dateTopRed.setTopBorderColor(IndexedColors.BLACK.getIndex());
      dateTopRed.setBorderTop(BorderStyle.THIN);
      dateTopRed.setFont(redFont);
      CellStyle amountTopRightRed = workbook.createCellStyle();
      amountTopRightRed.setDataFormat(df.getFormat("###,###,##0.00"));
      amountTopRightRed.setTopBorderColor(IndexedColors.BLACK.getIndex());
      amountTopRightRed.setBorderTop(BorderStyle.THIN);
      amountTopRightRed.setRightBorderColor(IndexedColors.BLACK.getIndex());
      amountTopRightRed.setBorderRight(BorderStyle.THIN);
      amountTopRightRed.setFont(redFont);
      CellStyle amountRightRed = workbook.createCellStyle();
      amountRightRed.setDataFormat(df.getFormat("###,###,##0.00"));
      amountRightRed.setRightBorderColor(IndexedColors.BLACK.getIndex());
      amountRightRed.setBorderRight(BorderStyle.THIN);
      amountRightRed.setFont(redFont);
      CellStyle amountBottomRightRed = workbook.createCellStyle();
      amountBottomRightRed.setDataFormat(df.getFormat("###,###,##0.00"));
      amountBottomRightRed.setRightBorderColor(IndexedColors.BLACK.getIndex());
      amountBottomRightRed.setBorderRight(BorderStyle.THIN);
      amountBottomRightRed.setBottomBorderColor(IndexedColors.BLACK.getIndex());
      amountBottomRightRed.setBorderBottom(BorderStyle.THIN);
      amountBottomRightRed.setFont(redFont);
      CellStyle bottomRed = workbook.createCellStyle();
      bottomRed.setBottomBorderColor(IndexedColors.BLACK.getIndex());
      bottomRed.setBorderBottom(BorderStyle.THIN);
      bottomRed.setFont(redFont);
      CellStyle amountBottomRed = workbook.createCellStyle();
      amountBottomRed.setDataFormat(df.getFormat("###,###,##0.00"));
      amountBottomRed.setBottomBorderColor(IndexedColors.BLACK.getIndex());
      amountBottomRed.setBorderBottom(BorderStyle.THIN);
      amountBottomRed.setFont(redFont);
      CellStyle bottomLeftRed = workbook.createCellStyle();
      bottomLeftRed.setBottomBorderColor(IndexedColors.BLACK.getIndex());
      bottomLeftRed.setBorderBottom(BorderStyle.THIN);
      bottomLeftRed.setLeftBorderColor(IndexedColors.BLACK.getIndex());
      bottomLeftRed.setBorderLeft(BorderStyle.THIN);
      bottomLeftRed.setFont(redFont);
      CellStyle leftRed = workbook.createCellStyle();
      leftRed.setLeftBorderColor(IndexedColors.BLACK.getIndex());
      leftRed.setBorderLeft(BorderStyle.THIN);
      leftRed.setFont(redFont);
      // The workbook holds Ingresos first and Egresos second. Gridlines are hidden so that only
      // the drawn borders show.
      Sheet ingresosSheet = ExcelUtils.createSheet(workbook, "Ingresos");
      Sheet egresosSheet = ExcelUtils.createSheet(workbook, "Egresos");
      ingresosSheet.setDisplayGridlines(false);
      // Widths are in 1/256 of a character: 2560 is about 10 characters, 3072 about 12, 4096 about
      // 16 and 10240 about 40. One 3072 column is added for each tax name, so the width count
      // grows with impuestos.
      int col = 0;
      ingresosSheet.setColumnWidth(col++, 2560);
      ingresosSheet.setColumnWidth(col++, 2560);
      ingresosSheet.setColumnWidth(col++, 4096);
      ingresosSheet.setColumnWidth(col++, 10240);
      ingresosSheet.setColumnWidth(col++, 3072);
      ingresosSheet.setColumnWidth(col++, 3072);
      ingresosSheet.setColumnWidth(col++, 3072);
      ingresosSheet.setColumnWidth(col++, 3072);
      ingresosSheet.setColumnWidth(col++, 3072);
      ingresosSheet.setColumnWidth(col++, 3072);
      ingresosSheet.setColumnWidth(col++, 3072);
      for (int i = 0; i < impuestos.size(); i++)
        ingresosSheet.setColumnWidth(col++, 3072); 
      ingresosSheet.setColumnWidth(col++, 3072);
      ingresosSheet.setColumnWidth(col++, 2560);
      ingresosSheet.setColumnWidth(col++, 10240);
      egresosSheet.setDisplayGridlines(false);
      col = 0;
      egresosSheet.setColumnWidth(col++, 2560);
      egresosSheet.setColumnWidth(col++, 2560);
      egresosSheet.setColumnWidth(col++, 4096);
      egresosSheet.setColumnWidth(col++, 10240);
      egresosSheet.setColumnWidth(col++, 3072);
      egresosSheet.setColumnWidth(col++, 3072);
      egresosSheet.setColumnWidth(col++, 3072);
      egresosSheet.setColumnWidth(col++, 3072);
      egresosSheet.setColumnWidth(col++, 3072);
      egresosSheet.setColumnWidth(col++, 3072);
      egresosSheet.setColumnWidth(col++, 3072);
      // Same width scheme on the received sheet, with one extra column for each expense tax name.
      for (int j = 0; j < impuestosEgreso.size(); j++)
        egresosSheet.setColumnWidth(col++, 3072); 
      egresosSheet.setColumnWidth(col++, 3072);
      egresosSheet.setColumnWidth(col++, 2560);
      egresosSheet.setColumnWidth(col++, 10240);
      // row is the current POI row, j is the sheet row index, k and col are column cursors while
      // writing, and rowNumber is the column cursor in the totals rows.
      Row row = null;
      int j = 0;
      int rowNumber = 0;
      // Right-edge styles of the last document written; the totals block of the second sheet reuses them
      CellStyle targetTopRightStyle = null;
      CellStyle targetRightStyle = null;
      CellStyle targetBottomRightStyle = null;
      // Rows 0 to 2 hold the company name, the sheet title and the period caption in column 3. Row
      // 3 stays empty and the header starts at row 4.
      row = ExcelUtils.createRow(ingresosSheet, 0);
      ExcelUtils.setCell(row, 3, empresa.getNombre(), centerStyle);
      row = ExcelUtils.createRow(ingresosSheet, 1);
      ExcelUtils.setCell(row, 3, "Exportación de CFDIs Emitidos", centerStyle);
      row = ExcelUtils.createRow(ingresosSheet, 2);
      ExcelUtils.setCell(row, 3, via, centerStyle);
      j = 4;
      row = ExcelUtils.createRow(ingresosSheet, j++);
      int k = 0;
      ExcelUtils.setCell(row, k++, "Factura", headerStyle);
      ExcelUtils.setCell(row, k++, "Status", headerStyle);
      ExcelUtils.setCell(row, k++, "RFC", headerStyle);
      ExcelUtils.setCell(row, k++, "Cliente", headerStyle);
      ExcelUtils.setCell(row, k++, "Expedicion", headerStyle);
      ExcelUtils.setCell(row, k++, "Forma Pago", headerStyle);
      ExcelUtils.setCell(row, k++, "Método Pago", headerStyle);
      ExcelUtils.setCell(row, k++, "Serie", headerStyle);
      ExcelUtils.setCell(row, k++, "Folio", headerStyle);
      ExcelUtils.setCell(row, k++, "Subtotal", headerStyle);
      // One header per tax name, in impuestos order, which matches the order in which each data
      // row writes its tax cells.
      for (String i : impuestos)
        ExcelUtils.setCell(row, k++, i, headerStyle); 
      ExcelUtils.setCell(row, k++, "Total", headerStyle);
      ExcelUtils.setCell(row, k++, "Bancos", headerStyle);
      ExcelUtils.setCell(row, k++, "UUID", headerStyle);
      // The item header reuses the same positions: Unidad and Descripción sit under RFC and
      // Cliente, Cantidad and P. Unitario under Folio and Subtotal, and Importe under Total.
      if (this.breakdownCheck.isSelected()) {
        row = ExcelUtils.createRow(ingresosSheet, j++);
        k = 0;
        ExcelUtils.setCell(row, k++, "Partida", headerStyle);
        ExcelUtils.setCell(row, k++, "", headerStyle);
        ExcelUtils.setCell(row, k++, "Unidad", headerStyle);
        ExcelUtils.setCell(row, k++, "Descripción", headerStyle);
        ExcelUtils.setCell(row, k++, "", headerStyle);
        ExcelUtils.setCell(row, k++, "", headerStyle);
        ExcelUtils.setCell(row, k++, "", headerStyle);
        ExcelUtils.setCell(row, k++, "", headerStyle);
        ExcelUtils.setCell(row, k++, "Cantidad", headerStyle);
        ExcelUtils.setCell(row, k++, "P. Unitario", headerStyle);
        for (int i = 0; i < impuestos.size(); i++)
          ExcelUtils.setCell(row, k++, "", headerStyle); 
        ExcelUtils.setCell(row, k++, "Importe", headerStyle);
        ExcelUtils.setCell(row, k++, "", headerStyle);
        ExcelUtils.setCell(row, k++, "", headerStyle);
      } 
      // Running totals start at zero, with one zero entry per tax so operation.apply never
      // receives a null running value.
      BigDecimal subtotal = NumericUtils.ZERO;
      Map<String, BigDecimal> impuestoTotals = new HashMap<>();
      BigDecimal total = NumericUtils.ZERO;
      for (String i : impuestos)
        impuestoTotals.put(i, NumericUtils.ZERO); 
      // ope1 subtracts and ope2 adds through CurrencyUtils. Each document picks one of them to
      // update all its totals.
      BiFunction<BigDecimal, BigDecimal, BigDecimal> ope1 = (a, b) -> CurrencyUtils.subtract(a, new BigDecimal[] { b });
      BiFunction<BigDecimal, BigDecimal, BigDecimal> ope2 = (a, b) -> CurrencyUtils.add(a, b);
      for (IngresoDto i : ingresos) {
        // The net amount is subtotal minus discount. For example, subtotal 1,000.00 with discount
        // 50.00 writes 950.00 in the Subtotal column.
        BigDecimal amount = CurrencyUtils.subtract(i.getSubtotal(), new BigDecimal[] { i.getDescuento() });
        // isIngreso is true when the document type is egreso. Such documents are subtracted from
        // the totals and drawn with the red styles, while all others are added and drawn in black.
        // For example, a running subtotal of 2,000.00 and an egreso with net 950.00 give 1,050.00.
        boolean isIngreso = "egreso".equals(i.getTipoComprobante());
        BiFunction<BigDecimal, BigDecimal, BigDecimal> operation = isIngreso ? ope1 : ope2;
        CellStyle targetAmountStyle, targetTextTopLeftStyle, targetTextTopStyle;
        CellStyle targetAmountTopStyle, targetIntegerTopStyle, targetDateTopStyle;
        CellStyle worktBottomStyle, targetAmountBottomStyle;
        CellStyle targetBottomLeftStyle, targetLeftStyle;
        // The whole style set is chosen once per document, so the main row and its item rows share
        // one color. The three right-edge styles go into the variables declared outside the loop.
        if (!isIngreso) {
          targetAmountStyle = amountStyle;
          targetTextTopLeftStyle = textTopLeft;
          targetTextTopStyle = textTop;
          targetAmountTopStyle = amountTop;
          targetIntegerTopStyle = integerTop;
          targetDateTopStyle = dateTop;
          targetTopRightStyle = amountTopRight;
          targetRightStyle = amountRight;
          targetBottomRightStyle = amountBottomRight;
          worktBottomStyle = bottom;
          targetAmountBottomStyle = amountBottom;
          targetBottomLeftStyle = bottomLeft;
          targetLeftStyle = left;
        } else {
          targetAmountStyle = amountRedStyle;
          targetTextTopLeftStyle = textTopLeftRed;
          targetTextTopStyle = textTopRed;
          targetAmountTopStyle = amountTopRed;
          targetIntegerTopStyle = integerTopRed;
          targetDateTopStyle = dateTopRed;
          targetTopRightStyle = amountTopRightRed;
          targetRightStyle = amountRightRed;
          targetBottomRightStyle = amountBottomRightRed;
          worktBottomStyle = bottomRed;
          targetAmountBottomStyle = amountBottomRed;
          targetBottomLeftStyle = bottomLeftRed;
          targetLeftStyle = leftRed;
        } 
        // Main row of the document. Its first cell is the literal Factura, and its top borders
        // open the block.
        row = ExcelUtils.createRow(ingresosSheet, j++);
        col = 0;
        ExcelUtils.setCell(row, col++, "Factura", targetTextTopLeftStyle);
        ExcelUtils.setCell(row, col++, i.getStatus(), targetTextTopStyle);
        ExcelUtils.setCell(row, col++, i.getPersonaRfc(), targetTextTopStyle);
        ExcelUtils.setCell(row, col++, i.getPersonaNombre(), targetTextTopStyle);
        ExcelUtils.setCell(row, col++, i.getFechaExpedicion(), targetDateTopStyle);
        ExcelUtils.setCell(row, col++, i.getFormaPago(), targetTextTopStyle);
        ExcelUtils.setCell(row, col++, i.getMetodoPago(), targetTextTopStyle);
        ExcelUtils.setCell(row, col++, i.getSerie(), targetTextTopStyle);
        ExcelUtils.setCell(row, col++, i.getFolio(), targetIntegerTopStyle);
        ExcelUtils.setCell(row, col++, amount, targetAmountTopStyle);
        // Subtotal and total use the document's own operation, so a red document lowers both. For
        // example, a running total of 3,000.00 minus an egreso total of 1,160.00 gives 1,840.00.
        subtotal = operation.apply(subtotal, amount);
        total = operation.apply(total, i.getTotal());
        // Documents without parsed taxes fall back to an empty map, so every tax column is blank
        // for them.
        Map<String, BigDecimal> tuvI = tuvimpuestos.getOrDefault(Integer.valueOf(i.getId()), Collections.emptyMap());
        for (String tuv : impuestos) {
          BigDecimal tuvimpuesto = tuvI.get(tuv);
          // A tax present on the document is written and added to its total. A missing tax gets an
          // unstyled blank so the following columns keep their positions.
          if (tuvimpuesto != null) {
            ExcelUtils.setCell(row, col++, tuvimpuesto.doubleValue(), targetAmountTopStyle);
            impuestoTotals.put(tuv, operation.apply(impuestoTotals.get(tuv), tuvimpuesto));
            continue;
          } 
          ExcelUtils.setCell(row, col++, "");
        } 
        ExcelUtils.setCell(row, col++, i.getTotal(), targetAmountTopStyle);
        // trimToEmpty writes an empty cell when the bank status or the UUID is null.
        ExcelUtils.setCell(row, col++, StringUtils.trimToEmpty(i.getStatusBanco()), targetTextTopStyle);
        ExcelUtils.setCell(row, col++, StringUtils.trimToEmpty(i.getUuid()), targetTopRightStyle);
        // partidasOf is null when breakdown is off or no documents were found, and then no item
        // rows are written.
        if (partidasOf != null) {
          List<PartidaIngresoDto> l2 = partidasOf.getOrDefault(Integer.valueOf(i.getId()), Collections.emptyList());
          // toplevel is the index of the last item. For example, three items give 2, so only the
          // third item row gets bottom borders and closes the block. With no items it is -1 and
          // the main row gets no bottom border.
          int toplevel = l2.size() - 1;
          for (int m = 0; m < l2.size(); m++) {
            PartidaIngresoDto p = l2.get(m);
            row = ExcelUtils.createRow(ingresosSheet, j++);
            int l = 0;
            ExcelUtils.setCell(row, l++, "Partida", (toplevel == m) ? targetBottomLeftStyle : targetLeftStyle);
            ExcelUtils.setCell(row, l++, "", (toplevel == m) ? worktBottomStyle : nostyle);
            ExcelUtils.setCell(row, l++, p.getUnidad(), (toplevel == m) ? worktBottomStyle : nostyle);
            ExcelUtils.setCell(row, l++, p.getDescripcion(), (toplevel == m) ? worktBottomStyle : nostyle);
            ExcelUtils.setCell(row, l++, "", (toplevel == m) ? worktBottomStyle : nostyle);
            ExcelUtils.setCell(row, l++, "", (toplevel == m) ? worktBottomStyle : nostyle);
            ExcelUtils.setCell(row, l++, "", (toplevel == m) ? worktBottomStyle : nostyle);
            ExcelUtils.setCell(row, l++, "", (toplevel == m) ? worktBottomStyle : nostyle);
            ExcelUtils.setCell(row, l++, p.getCantidad(), (toplevel == m) ? targetAmountBottomStyle : targetAmountStyle);
            ExcelUtils.setCell(row, l++, p.getCostoUnitario(), (toplevel == m) ? targetAmountBottomStyle : targetAmountStyle);
            // Blank cells under the tax columns keep Importe aligned with Total.
            for (int n = 0; n < impuestos.size(); n++)
              ExcelUtils.setCell(row, l++, "", (toplevel == m) ? worktBottomStyle : nostyle); 
            ExcelUtils.setCell(row, l++, p.getImporte(), (toplevel == m) ? targetAmountBottomStyle : targetAmountStyle);
            ExcelUtils.setCell(row, l++, "", (toplevel == m) ? worktBottomStyle : nostyle);
            // The last cell draws the right edge, and on the last item it becomes the bottom-right
            // corner.
            ExcelUtils.setCell(row, l++, "", (toplevel == m) ? targetBottomRightStyle : targetRightStyle);
          } 
        } 
      } 
      // Skips one row so a blank line separates the totals block from the data.
      j++;
      rowNumber = 0;
      row = ExcelUtils.createRow(ingresosSheet, j++);
      // Totals use columns 0 and 1 only. On this sheet the value cells always use the black
      // right-edge styles, whatever the last document's color.
      ExcelUtils.setCell(row, rowNumber++, "Totales", headerStyle);
      ExcelUtils.setCell(row, rowNumber++, "", amountTopRight);
      row = ExcelUtils.createRow(ingresosSheet, j++);
      rowNumber = 0;
      ExcelUtils.setCell(row, rowNumber++, "Subtotal", headerStyle);
      ExcelUtils.setCell(row, rowNumber++, subtotal, amountRight);
      for (String i : impuestos) {
        row = ExcelUtils.createRow(ingresosSheet, j++);
        rowNumber = 0;
        // One row per tax, in column order, holding that tax's signed sum.
        ExcelUtils.setCell(row, rowNumber++, i, headerStyle);
        ExcelUtils.setCell(row, rowNumber++, impuestoTotals.get(i), amountRight);
      } 
      row = ExcelUtils.createRow(ingresosSheet, j++);
      rowNumber = 0;
      ExcelUtils.setCell(row, rowNumber++, "Total", headerStyle);
      ExcelUtils.setCell(row, rowNumber++, total, amountBottomRight);
      // The received sheet repeats the same layout, with Proveedor in place of Cliente and its own
      // tax columns.
      j = 0;
      row = ExcelUtils.createRow(egresosSheet, j++);
      ExcelUtils.setCell(row, 3, empresa.getNombre(), centerStyle);
      row = ExcelUtils.createRow(egresosSheet, j++);
      ExcelUtils.setCell(row, 3, "Exportación de CFDIs Recibidos", centerStyle);
      row = ExcelUtils.createRow(egresosSheet, j++);
      ExcelUtils.setCell(row, 3, via, centerStyle);
      j = 4;
      row = ExcelUtils.createRow(egresosSheet, j++);
      k = 0;
      ExcelUtils.setCell(row, k++, "Factura", headerStyle);
      ExcelUtils.setCell(row, k++, "Status", headerStyle);
      ExcelUtils.setCell(row, k++, "RFC", headerStyle);
      ExcelUtils.setCell(row, k++, "Proveedor", headerStyle);
      ExcelUtils.setCell(row, k++, "Expedicion", headerStyle);
      ExcelUtils.setCell(row, k++, "Forma Pago", headerStyle);
      ExcelUtils.setCell(row, k++, "Método Pago", headerStyle);
      ExcelUtils.setCell(row, k++, "Serie", headerStyle);
      ExcelUtils.setCell(row, k++, "Folio", headerStyle);
      ExcelUtils.setCell(row, k++, "Subtotal", headerStyle);
      for (String i : impuestosEgreso)
        ExcelUtils.setCell(row, k++, i, headerStyle); 
      ExcelUtils.setCell(row, k++, "Total", headerStyle);
      ExcelUtils.setCell(row, k++, "Bancos", headerStyle);
      ExcelUtils.setCell(row, k++, "UUID", headerStyle);
      if (this.breakdownCheck.isSelected()) {
        row = ExcelUtils.createRow(egresosSheet, j++);
        k = 0;
        ExcelUtils.setCell(row, k++, "Partida", headerStyle);
        ExcelUtils.setCell(row, k++, "", headerStyle);
        ExcelUtils.setCell(row, k++, "Unidad", headerStyle);
        ExcelUtils.setCell(row, k++, "Descripción", headerStyle);
        ExcelUtils.setCell(row, k++, "", headerStyle);
        ExcelUtils.setCell(row, k++, "", headerStyle);
        ExcelUtils.setCell(row, k++, "", headerStyle);
        ExcelUtils.setCell(row, k++, "", headerStyle);
        ExcelUtils.setCell(row, k++, "Cantidad", headerStyle);
        ExcelUtils.setCell(row, k++, "P. Unitario", headerStyle);
        for (int i = 0; i < impuestosEgreso.size(); i++)
          ExcelUtils.setCell(row, k++, "", headerStyle); 
        ExcelUtils.setCell(row, k++, "Importe", headerStyle);
        ExcelUtils.setCell(row, k++, "", headerStyle);
        ExcelUtils.setCell(row, k++, "", headerStyle);
      } 
      // Resets the totals for the second sheet and seeds them with the expense tax names.
      subtotal = NumericUtils.ZERO;
      impuestoTotals.clear();
      total = NumericUtils.ZERO;
      for (String i : impuestosEgreso)
        impuestoTotals.put(i, NumericUtils.ZERO); 
      for (EgresoDto i : egresos) {
        BigDecimal amount = CurrencyUtils.subtract(i.getSubtotal(), new BigDecimal[] { i.getDescuento() });
        // Same sign and color rule as on the first sheet.
        boolean isIngreso = "egreso".equals(i.getTipoComprobante());
        BiFunction<BigDecimal, BigDecimal, BigDecimal> operation = isIngreso ? ope1 : ope2;
        CellStyle targetAmountStyle, targetTextTopLeftStyle, targetTextTopStyle;
        CellStyle targetAmountTopStyle, targetIntegerTopStyle, targetDateTopStyle;
        CellStyle worktBottomStyle, targetAmountBottomStyle;
        CellStyle targetBottomLeftStyle, targetLeftStyle;
        if (!isIngreso) {
          targetAmountStyle = amountStyle;
          targetTextTopLeftStyle = textTopLeft;
          targetTextTopStyle = textTop;
          targetAmountTopStyle = amountTop;
          targetIntegerTopStyle = integerTop;
          targetDateTopStyle = dateTop;
          targetTopRightStyle = amountTopRight;
          targetRightStyle = amountRight;
          targetBottomRightStyle = amountBottomRight;
          worktBottomStyle = bottom;
          targetAmountBottomStyle = amountBottom;
          targetBottomLeftStyle = bottomLeft;
          targetLeftStyle = left;
        } else {
          targetAmountStyle = amountRedStyle;
          targetTextTopLeftStyle = textTopLeftRed;
          targetTextTopStyle = textTopRed;
          targetAmountTopStyle = amountTopRed;
          targetIntegerTopStyle = integerTopRed;
          targetDateTopStyle = dateTopRed;
          targetTopRightStyle = amountTopRightRed;
          targetRightStyle = amountRightRed;
          targetBottomRightStyle = amountBottomRightRed;
          worktBottomStyle = bottomRed;
          targetAmountBottomStyle = amountBottomRed;
          targetBottomLeftStyle = bottomLeftRed;
          targetLeftStyle = leftRed;
        } 
        row = ExcelUtils.createRow(egresosSheet, j++);
        col = 0;
        ExcelUtils.setCell(row, col++, "Factura", targetTextTopLeftStyle);
        ExcelUtils.setCell(row, col++, i.getStatus(), targetTextTopStyle);
        ExcelUtils.setCell(row, col++, i.getPersonaRfc(), targetTextTopStyle);
        ExcelUtils.setCell(row, col++, i.getPersonaNombre(), targetTextTopStyle);
        ExcelUtils.setCell(row, col++, i.getFechaExpedicion(), targetDateTopStyle);
        ExcelUtils.setCell(row, col++, i.getFormaPago(), targetTextTopStyle);
        ExcelUtils.setCell(row, col++, i.getMetodoPago(), targetTextTopStyle);
        ExcelUtils.setCell(row, col++, i.getSerie(), targetTextTopStyle);
        ExcelUtils.setCell(row, col++, i.getFolio(), targetIntegerTopStyle);
        ExcelUtils.setCell(row, col++, amount, targetAmountTopStyle);
        subtotal = operation.apply(subtotal, amount);
        total = operation.apply(total, i.getTotal());
        Map<String, BigDecimal> tuvI = tuvimpuestosEgresos.getOrDefault(Integer.valueOf(i.getId()), Collections.emptyMap());
        for (String tuv : impuestosEgreso) {
          BigDecimal tuvimpuesto = tuvI.get(tuv);
          if (tuvimpuesto != null) {
            ExcelUtils.setCell(row, col++, tuvimpuesto.doubleValue(), targetAmountTopStyle);
            // Unlike the first sheet, a tax amount is added to its total only when the status is
            // Vigente or En Proceso, the same two values the query filters on.
            if ("Vigente".equals(i.getStatus()) || "En Proceso".equals(i.getStatus()))
              impuestoTotals.put(tuv, operation.apply(impuestoTotals.get(tuv), tuvimpuesto)); 
            continue;
          } 
          ExcelUtils.setCell(row, col++, "");
        } 
        ExcelUtils.setCell(row, col++, i.getTotal(), targetAmountTopStyle);
        ExcelUtils.setCell(row, col++, StringUtils.trimToEmpty(i.getStatusBanco()), targetTextTopStyle);
        ExcelUtils.setCell(row, col++, StringUtils.trimToEmpty(i.getUuid()), targetTopRightStyle);
        if (partidasOfEgreso != null) {
          List<PartidaEgresoFetcherDto> l2 = partidasOfEgreso.getOrDefault(Integer.valueOf(i.getId()), Collections.emptyList());
          int toplevel = l2.size() - 1;
          for (int m = 0; m < l2.size(); m++) {
            PartidaEgresoFetcherDto p = l2.get(m);
            row = ExcelUtils.createRow(egresosSheet, j++);
            int l = 0;
            ExcelUtils.setCell(row, l++, "Partida", (toplevel == m) ? targetBottomLeftStyle : targetLeftStyle);
            ExcelUtils.setCell(row, l++, "", (toplevel == m) ? worktBottomStyle : nostyle);
            ExcelUtils.setCell(row, l++, p.getUnidad(), (toplevel == m) ? worktBottomStyle : nostyle);
            ExcelUtils.setCell(row, l++, p.getDescripcion(), (toplevel == m) ? worktBottomStyle : nostyle);
            ExcelUtils.setCell(row, l++, "", (toplevel == m) ? worktBottomStyle : nostyle);
            ExcelUtils.setCell(row, l++, "", (toplevel == m) ? worktBottomStyle : nostyle);
            ExcelUtils.setCell(row, l++, "", (toplevel == m) ? worktBottomStyle : nostyle);
            ExcelUtils.setCell(row, l++, "", (toplevel == m) ? worktBottomStyle : nostyle);
            ExcelUtils.setCell(row, l++, p.getCantidad(), (toplevel == m) ? targetAmountBottomStyle : targetAmountStyle);
            ExcelUtils.setCell(row, l++, p.getCostoUnitario(), (toplevel == m) ? targetAmountBottomStyle : targetAmountStyle);
            for (int n = 0; n < impuestosEgreso.size(); n++)
              ExcelUtils.setCell(row, l++, "", (toplevel == m) ? worktBottomStyle : nostyle); 
            ExcelUtils.setCell(row, l++, p.getImporte(), (toplevel == m) ? targetAmountBottomStyle : targetAmountStyle);
            ExcelUtils.setCell(row, l++, "", (toplevel == m) ? worktBottomStyle : nostyle);
            ExcelUtils.setCell(row, l++, "", (toplevel == m) ? targetBottomRightStyle : targetRightStyle);
          } 
        } 
      } 
      j++;
      rowNumber = 0;
      row = ExcelUtils.createRow(egresosSheet, j++);
      ExcelUtils.setCell(row, rowNumber++, "Totales", headerStyle);
      // The totals box turns red when the last received document was of type egreso. With no
      // received documents, these styles keep the values left by the first sheet's loop, or stay
      // null if both lists were empty.
      ExcelUtils.setCell(row, rowNumber++, "", targetTopRightStyle);
      row = ExcelUtils.createRow(egresosSheet, j++);
      rowNumber = 0;
      ExcelUtils.setCell(row, rowNumber++, "Subtotal", headerStyle);
      ExcelUtils.setCell(row, rowNumber++, subtotal, targetRightStyle);
      for (String i : impuestosEgreso) {
        row = ExcelUtils.createRow(egresosSheet, j++);
        rowNumber = 0;
        ExcelUtils.setCell(row, rowNumber++, i, headerStyle);
        ExcelUtils.setCell(row, rowNumber++, impuestoTotals.get(i), targetRightStyle);
      } 
      row = ExcelUtils.createRow(egresosSheet, j++);
      rowNumber = 0;
      ExcelUtils.setCell(row, rowNumber++, "Total", headerStyle);
      ExcelUtils.setCell(row, rowNumber++, total, targetBottomRightStyle);
      // The stream is closed in finally even when writing fails. Errors raised while closing are
      // ignored.
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(file);
        workbook.write(fos);
      } catch (IOException me) {
        throw new RuntimeException(me);
      } finally {
        if (fos != null)
          try {
            fos.close();
          } catch (IOException ignore) {} 
      } 
      // Opens the file only after the stream has been closed.
      GuiUtils.openFile(file);
    } catch (Exception me) {
      me.printStackTrace();
      throw new RuntimeException(me);
    } 
  }
}
