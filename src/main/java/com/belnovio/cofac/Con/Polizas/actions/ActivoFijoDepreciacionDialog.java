/*
 * Shows a fixed asset's stored monthly depreciation records in a dialog with one tab per year. For
 * each month the user can manage the linked journal entry (póliza), the inflation update
 * (actualización) and the fiscal expense (egreso). createContent loads the records ordered by
 * date, groups them into depreciacionesByYear by year and month, builds one tab per year and fills
 * the read-only asset header, so it must run before any other method here. Each row operation
 * takes a DepreciacionRow, calls a service, rereads or patches row.depreciacion, refreshes that
 * row's fields and fires a property change on it; the egreso operations then rerun
 * recalcYearTotals for the row's year. The same grouped map and the tab titles drive the Excel
 * workbook, which exportExcel opens from a temp file and sendByEmail attaches to a mail record.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import static com.belnovio.common.util.GuiUtils.createBigDecimal;
import static com.belnovio.common.util.GuiUtils.createBoldLabel;
import static com.belnovio.common.util.GuiUtils.createButton;
import static com.belnovio.common.util.GuiUtils.createLinkLabel;
import static com.belnovio.common.util.GuiUtils.createSimpleLabel;
import static com.belnovio.common.util.GuiUtils.createTextField;
import static com.belnovio.common.util.GuiUtils.reporteForm;
import static com.belnovio.common.util.GuiUtils.setReadOnly;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDepreciacionDto;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.PolizaTemplates;
import com.belnovio.cofac.util2.PolizaUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.springframework.util.Assert;

/** Depreciaciones calculadas de un activo fijo. */
public class ActivoFijoDepreciacionDialog extends FormDialog {

  /**
   * Used for the current company lookup, the JSON template setting, the file token and saving the
   * outgoing mail record.
   */
  DataAccess empresaService;
  /**
   * Despite its type, this is the main read service of the dialog: depreciation records, pólizas,
   * movements, accounts, payments and named settings are all queried through it.
   */
  CatalogoDao depreciacionService;
  /**
   * Receives the state-changing calls: linking and unlinking pólizas and egresos, computing and
   * clearing the actualización, and obtaining the INPC de adquisición.
   */
  RecordService polizaService;
  /**
   * Supplies the current company id, both for findEmpresa and for choosing the mail account.
   */
  AppContext sessionContext;
  /**
   * The asset being shown; its id filters the depreciation records, and its folio, alias and
   * description feed titles, templates and the spreadsheet. refreshInpcAdquisicion writes a new
   * INPC back into this object.
   */
  ActivoFijoDto activoFijo;
  /**
   * Passed unchanged to every PolizaFormPanel opened from this dialog.
   */
  List<String> aplicaParaOptions;

  /**
   * Header fields, all made read-only in createContent and filled there from activoFijo after the
   * layout is built.
   */
  JTextField fechaAdquisicionField;
  /**
   * Clickable label beside the INPC field; createContent attaches a ReportMouseListener that
   * receives this dialog.
   */
  LinkLabel inpcAdquisicionLink;
  BigDecimalTextField inpcAdquisicionField;
  BigDecimalTextField montoContableField;
  BigDecimalTextField montoFiscalField;
  BigDecimalTextField porcentajeDepreciacionField;

  /**
   * Year to month to row map, built once in createContent and shared by the panels, the egreso
   * totals, the Excel export and the egreso proposal. Because the records arrive sorted by fecha,
   * a second record in the same month replaces the first one.
   */
  Map<Integer,Map<Month,DepreciacionRow>> depreciacionesByYear;
  /**
   * One tab per year; the titles are the bare year numbers, and writeExcelWorkbook parses them
   * back with Integer.parseInt to find each year's rows.
   */
  JideTabbedPane yearTabs;

  /**
   * Only stores the collaborators and sets the titles; nothing is loaded here, so yearTabs, the
   * map and the header fields stay null until createContent runs.
   */
  public ActivoFijoDepreciacionDialog(Window parent
    , DataAccess empresaService
    , CatalogoDao depreciacionService
    , RecordService polizaService
    , AppContext sessionContext
    , ActivoFijoDto activoFijo
    , List<String> aplicaParaOptions) {
    super(parent);
    this.empresaService = empresaService;
    this.depreciacionService = depreciacionService;
    this.polizaService = polizaService;
    this.sessionContext = sessionContext;
    this.activoFijo = activoFijo;
    this.aplicaParaOptions = aplicaParaOptions;
    setTitle("Depreciaciones");
    setFormTitle("Activo Fijo: " + activoFijo.getFolio());
    setFormDescription(activoFijo.getDescripcion());
  }

  @Override
  protected JComponent createContent() {
    // Fetches every depreciation record of this asset sorted by fecha ascending; both the year
    // order of the tabs and the running total below depend on that sort.
    final List<ActivoFijoDepreciacionDto> list = this.depreciacionService.findActivosFijosDepreciacion(
      FilterBuilders.eq("e.activofijo_id",activoFijo.getId())
      , CollectionUtils.toList(Order.asc("e.fecha")), -1, -1);
    this.depreciacionesByYear=new HashMap<>();
    final List<Integer> years=new ArrayList<>();
    // Running total of depreciacionContable across all earlier records, crossing year boundaries;
    // each row receives the total before adding its own amount. For example, monthly amounts 100,
    // 100 and 100 hand the rows 0, 100 and 200.
    BigDecimal acumulado=NumericUtils.ZERO;
    for(ActivoFijoDepreciacionDto e:list) {
      final LocalDate fecha=LocalDateUtils.toLocalDate(e.getFecha());
      Map<Month,DepreciacionRow> rows=this.depreciacionesByYear.get(fecha.getYear());
      if(rows==null) {
        // The first record of a new year creates its month map and appends the year, so years
        // keeps the order of first appearance, which is ascending because of the sort.
        this.depreciacionesByYear.put(fecha.getYear(),rows=new HashMap<>());
        years.add(fecha.getYear());
      }
      rows.put(fecha.getMonth(),new DepreciacionRow(this,e,acumulado));
      acumulado=CfdiReportUtils.sumAmounts(acumulado,e.getDepreciacionContable());
    }
    this.yearTabs=new JideTabbedPane();
    this.yearTabs.setShowCloseButtonOnTab(false);
    this.yearTabs.setShowCloseButtonOnSelectedTab(false);
    this.yearTabs.setTabShape(1);
    // Each year's panel is built immediately, and buildYearPanel runs recalcYearTotals, so the
    // egreso accumulations are already filled when the dialog first shows.
    for(int year:years) {
      yearTabs.addTab(Integer.toString(year),buildYearPanel(year));
    }
    this.fechaAdquisicionField=createTextField();

    this.inpcAdquisicionLink=createLinkLabel(Color.blue);
    this.inpcAdquisicionLink.setText("INPC Adquisición");
    this.inpcAdquisicionLink.setUnderline(true);

    // All four numeric header fields share the same size and six-decimal format, including the
    // percentage.
    this.inpcAdquisicionField=createBigDecimal(10,6, FormatUtils.MillionFormatSixDigits);
    this.montoContableField=createBigDecimal(10,6, FormatUtils.MillionFormatSixDigits);
    this.montoFiscalField=createBigDecimal(10,6, FormatUtils.MillionFormatSixDigits);
    this.porcentajeDepreciacionField=createBigDecimal(10,6, FormatUtils.MillionFormatSixDigits);
    // Two header rows of label and value pairs, then the year tabs on the growing row, then the
    // close button row.
    final JPanel panel=new JPanel(new MigLayout("insets 10"
      , "[]5[70!] 10 []5[80!] 10 []5[80!] 20 []5[] [fill,grow]"
      , "[]3[]3[fill,grow]15[]"));
      panel.add(createBoldLabel("Fecha Adquisición"), "al r");
      panel.add(setReadOnly(this.fechaAdquisicionField), "growx");
      panel.add(createBoldLabel("Monto Contable"), "al r");
      panel.add(setReadOnly(this.montoContableField), "growx");
      panel.add(createBoldLabel("% Dep Anual"), "al r");
      panel.add(setReadOnly(this.porcentajeDepreciacionField), "growx");
      // Both report buttons span the two header rows; the second one ends the first row with wrap.
      panel.add(reporteForm(createButton(new ExportarDepreciacionExcelAction(this))), "spany 2");
      panel.add(reporteForm(createButton(new SendExcelAction(this))), "spany 2, wrap");
      panel.add(this.inpcAdquisicionLink, "al r");
      panel.add(setReadOnly(this.inpcAdquisicionField), "growx");
      panel.add(createBoldLabel("Monto Fiscal"), "al r");
      panel.add(setReadOnly(this.montoFiscalField), "growx, wrap");
      panel.add(yearTabs, "span, grow, wrap 15");
      panel.add(createCloseOnlyPanel(), "span, growx 0, al c");
      this.fechaAdquisicionField.setText(FormatUtils.SimpleDateFormat.format(this.activoFijo.getFechaAdquisicion()));
      this.inpcAdquisicionField.setValue(this.activoFijo.getInpcAdquisicion()!=null?this.activoFijo.getInpcAdquisicion():null);
      this.montoContableField.setValue(this.activoFijo.getMoi());
      // Monto Fiscal is left empty when the asset has a deducción inmediata; otherwise it shows
      // topeFiscal if set, else the MOI. For example, an MOI of 500,000 with a tope of 175,000
      // shows 175,000.
      this.montoFiscalField.setValue(activoFijo.getDeduccionInmediata()!=null
        ?null
        :(activoFijo.getTopeFiscal()!=null
          ?activoFijo.getTopeFiscal()
          :activoFijo.getMoi()));
      this.porcentajeDepreciacionField.setValue(activoFijo.getPorcentajeDepreciacion());
      this.inpcAdquisicionLink.addMouseListener(new ReportMouseListener(this));
    return panel;
  }

  /**
   * Lays out the twelve months of one year as a grid starting at January; the year always comes
   * from the map's own keys, so rows is found.
   */
  private JPanel buildYearPanel(int year) {
    final Map<Month,DepreciacionRow> rows=this.depreciacionesByYear.get(year);
    YearMonth ym=YearMonth.of(year, Month.JANUARY);
    // MMMM yields the full month name in the default locale, which is then capitalized for the
    // month column.
    final DateTimeFormatter mesFmt=DateTimeFormatter.ofPattern("MMMM");
    // Twenty-four columns: month, three contable fields, the póliza number with four buttons, a
    // separator column, two fiscal fields, four actualización fields with two buttons, and two
    // egreso fields with four buttons.
    final JPanel panel=new JPanel(new MigLayout("insets 5"
      , "[] 2 [80!]2[80!]2[80!] 2 [40!]2[]2[]2[]2[] 2[]2 [80!]2[80!] 5 [40!]2[60!]2[60!]2[80!] 2[]2[] 5 [80!]2[80!]2[]2[]2[]2[]"
      ));
      panel.add(createBoldLabel("Mes"), "al c");
      panel.add(createBoldLabel("Depreciación Contable"), "span 3, al c");
      // skip 5 leaves the columns above the póliza number and its buttons empty; the vertical
      // separator then takes column 9 across every row, so later cells of each data row flow past
      // it into the fiscal columns.
      panel.add(new JSeparator(JSeparator.VERTICAL), "skip 5, spany, growy");
      panel.add(createBoldLabel("Depreciación Fiscal"), "span 2, al c");
      panel.add(createBoldLabel("Cálculo de la Actualización"), "span 4, al c");
      panel.add(createBoldLabel("Información del Egreso"), "skip 2, span 5, al c, wrap");
      // skip 1 puts this label over the monthly contable amount, leaving the month column untitled
      // on this row.
      panel.add(createBoldLabel("Del Mes"), "skip 1, al c");
      panel.add(createBoldLabel("Acumulado"), "al c");
      panel.add(createBoldLabel("Por Depreciar"), "al c");
      // Póliza spans the number label and its four buttons; the next label lands past the
      // separator column.
      panel.add(createBoldLabel("Póliza"), "span 5, al c");
      panel.add(createBoldLabel("Del Mes"), "al c");
      panel.add(createBoldLabel("Acumulado"), "al c");
      panel.add(createBoldLabel("UMPM"), "al c");
      panel.add(createBoldLabel("INPC"), "al c");
      panel.add(createBoldLabel("Factor"), "al c");
      panel.add(createBoldLabel("Actualización"), "al c");
      // skip 2 leaves the two actualización button columns untitled, so Monto sits above the
      // egreso amount.
      panel.add(createBoldLabel("Monto"), "skip 2, al c");
      panel.add(createBoldLabel("Acumulado"), "al c, wrap 10");
    // Always emits twelve rows; ym steps from January to December so months without a record still
    // show their name.
    for(int i=0;i<12;i++) {
      final DepreciacionRow row=rows.get(ym.getMonth());
      if(row!=null) {
        panel.add(createSimpleLabel(StringUtils.capitalize(ym.format(mesFmt))));
        // The row object itself is a component, added first under Del Mes; its other fields follow
        // in header order.
        panel.add(setReadOnly(row),"growx");
        panel.add(setReadOnly(row.acumuladoContable), "growx");
        panel.add(setReadOnly(row.porDepreciar), "growx");
        panel.add(row.polizaLabel, "al r");
        // Each action gets the dialog and this row, so every month's buttons act only on their own
        // record.
        panel.add(createButton(new CreatePolizaAction(this,row)));
        panel.add(createButton(new EditPolizaAction(this,row)));
        panel.add(createButton(new EliminarPolizaAction(this,row)));
        panel.add(createButton(new AsociarPolizaAction(this,row)));
        panel.add(setReadOnly(row.fiscalDelMes),"growx");
        panel.add(setReadOnly(row.fiscalAcumulado),"growx");
        panel.add(setReadOnly(row.umpmField),"growx");
        panel.add(setReadOnly(row.inpcField),"growx");
        panel.add(setReadOnly(row.factorField),"growx");
        panel.add(setReadOnly(row.montoActualizacionField),"growx");
        // Actualización buttons, placed right after the four actualización fields.
        panel.add(createButton(new UpdateCalculationAction(this,row)));
        panel.add(createButton(new EliminarCalculoAction(this,row)));
        panel.add(setReadOnly(row.pagoField),"growx");
        panel.add(setReadOnly(row.pagoAcumuladoField),"growx");
        // Egreso buttons, the last of which ends the row with wrap.
        panel.add(createButton(new CrearEgresoAction(this,row)));
        panel.add(createButton(new EditDepreciationExpenseAction(this,row)));
        panel.add(createButton(new RemoveEgresoAction(this,row)));
        panel.add(createButton(new AssociateEgresoAction(this,row)),"wrap");
      } else {
        panel.add(createSimpleLabel(StringUtils.capitalize(ym.format(mesFmt))));
        // A month without a record gets its name plus one empty read-only field that wraps, so the
        // rest of that row stays blank.
        panel.add(setReadOnly(createTextField()), "growx, wrap");
      }
      ym=ym.plusMonths(1);
    }
    // Runs after every row of the year exists, because it writes into their Acumulado egreso
    // fields.
    recalcYearTotals(year);
    return panel;
  }

  // Recalcula el acumulado de egresos mes a mes dentro del año
  private void recalcYearTotals(int year) {
    // Restarts at zero on every call, so egreso totals never carry over from one year to the next.
    final Map<Month,DepreciacionRow> rows=this.depreciacionesByYear.get(year);
    BigDecimal egreso=NumericUtils.ZERO;
    // Months are walked in calendar order because the HashMap iterates in no month order.
    for(int i=Month.JANUARY.getValue(); i<=Month.DECEMBER.getValue(); i++) {
      final Month mes=Month.of(i);
      DepreciacionRow row=rows.get(mes);
      if(row == null)
        continue;
      egreso = CfdiReportUtils.sumAmounts(egreso, row.depreciacion.getPagoMonto());
      // Only months that have an egreso get their Acumulado set, and a zero total shows as empty;
      // months without one keep whatever they display. For example, egresos of 100 in January and
      // 50 in February show 100 and 150.
      if(row.depreciacion.getPagoMonto()!=null) {
        row.pagoAcumuladoField.setValue(NumericUtils.eqZero(egreso)?null:egreso);
      }
    }
  }

  /**
   * Asks polizaService for the value by asset id and stores it both in activoFijo, so a later
   * Excel export includes it, and in the header field.
   */
  final void refreshInpcAdquisicion() {
    final BigDecimal inpcAdquisicion=this.polizaService.calculateDepreciacion(this.activoFijo.getId());
    this.activoFijo.setInpcAdquisicion(inpcAdquisicion);
    this.inpcAdquisicionField.setValue(inpcAdquisicion);
  }

  /**
   * Writes the workbook to a temp file and hands it to GuiUtils.openFile; the file is marked for
   * deletion when the JVM exits.
   */
  final void exportExcel() {
    File file;
    FileOutputStream fos=null;
    try {
      // createTempFile needs a prefix of at least three characters, which the fixed prefix
      // guarantees even for an empty folio.
      file=File.createTempFile("dep_act_" + this.activoFijo.getFolio(),".xlsx");
      file.deleteOnExit();
      fos=new FileOutputStream(file);
      writeExcelWorkbook(fos);
    } catch(IOException e) {
      // I/O failures become unchecked so callers need no throws clause; the finally block closes
      // the stream either way.
      throw new RuntimeException(e);
    } finally {
      IOUtils.closeQuietly(fos);
    }
    // Runs only after the stream is closed, so the file is complete when opened.
    GuiUtils.openFile(file);
  }

  /**
   * Builds one sheet with the asset summary in rows 0 to 7 and one block per year tab from row 9,
   * then writes it to out. The caller owns out; only the workbook is closed here.
   */
  private void writeExcelWorkbook(OutputStream out) {
    final XSSFWorkbook wb=ExcelHelper.createXlsxWorkbook();
    final DataFormat dataFormat=wb.createDataFormat();
    // Bold fonts for the header labels and plain fonts for values, one per colour group, so each
    // block's headers and values share a colour.
    final XSSFFont bBlack=(XSSFFont)ExcelHelper.createFont(wb,null,10,true,false); // titulos
    final XSSFFont bBlue=(XSSFFont)ExcelHelper.createFont(wb,null,10,true,false); // titulos
    bBlue.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
    final XSSFFont bBrown=(XSSFFont)ExcelHelper.createFont(wb,null,10,true,false); // titulos
    bBrown.setColor(new XSSFColor(new Color((128 << 16) | (0 << 8) | 0), null));
    final XSSFFont bOrange=(XSSFFont)ExcelHelper.createFont(wb,null,10,true,false); // titulos
    bOrange.setColor(new XSSFColor(new Color((0 << 16) | (128 << 8) | 128), null));
    final XSSFFont bViolet=(XSSFFont)ExcelHelper.createFont(wb,null,10,true,false); // titulos
    bViolet.setColor(HSSFColor.HSSFColorPredefined.VIOLET.getIndex());
    final XSSFFont black=(XSSFFont)ExcelHelper.createFont(wb,null,10,false,false);
    final XSSFFont blue=(XSSFFont)ExcelHelper.createFont(wb,null,10,false,false);
    blue.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
    final XSSFFont brown=(XSSFFont)ExcelHelper.createFont(wb,null,10,false,false);
    brown.setColor(new XSSFColor(new Color((128<<16)|(0<<8)|0),null));
    final XSSFFont orange=(XSSFFont)ExcelHelper.createFont(wb,null,10,false,false);
    orange.setColor(new XSSFColor(new Color((0<<16)|(128<<8)|128),null));
    final XSSFFont violet=(XSSFFont)ExcelHelper.createFont(wb,null,10,false,false);
    violet.setColor(HSSFColor.HSSFColorPredefined.VIOLET.getIndex());
    // Styles pair a font with centring or a number format; the summary labels and the dates are
    // left unaligned.
    final CellStyle
        hlblBlack=wb.createCellStyle()
      , hlblBlue=wb.createCellStyle()
      , hlblBrown=wb.createCellStyle()
      , hlblOrange=wb.createCellStyle()
      , hlblViolet=wb.createCellStyle()
      , tstyleBlack=wb.createCellStyle()
      , moneyBlack=wb.createCellStyle()
      , month=wb.createCellStyle()
      , moneyBlue=wb.createCellStyle()
      , moneyBrown=wb.createCellStyle()
      , text=wb.createCellStyle()
      , moneyOrange=wb.createCellStyle()
      , factor=wb.createCellStyle()
      , moneyViolet=wb.createCellStyle()
      ;
    hlblBlack.setFont(bBlack);
    hlblBlue.setFont(bBlue);hlblBlue.setAlignment(HorizontalAlignment.CENTER);
    hlblBrown.setFont(bBrown);hlblBrown.setAlignment(HorizontalAlignment.CENTER);
    hlblOrange.setFont(bOrange);hlblOrange.setAlignment(HorizontalAlignment.CENTER);
    hlblViolet.setFont(bViolet);hlblViolet.setAlignment(HorizontalAlignment.CENTER);
    tstyleBlack.setFont(black); tstyleBlack.setDataFormat((short) 14);
    moneyBlack.setFont(black); moneyBlack.setDataFormat((short) 4);
    month.setFont(blue);
    moneyBlue.setFont(blue); moneyBlue.setDataFormat((short) 4);
    moneyBrown.setFont(brown); moneyBrown.setDataFormat((short) 4);
    text.setFont(orange);
    moneyOrange.setFont(orange); moneyOrange.setDataFormat((short) 4);
    // Factors use a custom format with two fixed and up to four more optional decimals.
    factor.setFont(orange); factor.setDataFormat(dataFormat.getFormat("###,###,##0.00####"));
      moneyViolet.setFont(violet); moneyViolet.setDataFormat((short) 4);

    // The company name and RFC come from the session's current company.
    final EmpresaDto empresa=this.empresaService.findEmpresa(sessionContext.getEmpresaId());
    Sheet sheet=ExcelHelper.createSheet(wb,"Hoja 1");
    Row row=ExcelHelper.getOrCreateRow(sheet,0);
    ExcelHelper.setCellStringStyled(row,0,"Empresa",hlblBlack);
    ExcelHelper.setCellString(row,1,empresa.getNombre());
    // Each summary row merges columns 5 to 7 for its label, so the value sits in column 8.
    sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(0,5,0,7)));
    ExcelHelper.setCellStringStyled(row,5,"Monto Original de la Inversión",hlblBlack);
    ExcelHelper.setCellDecimalStyled(row,8,this.activoFijo.getMoi(),moneyBlack);
    row=ExcelHelper.getOrCreateRow(sheet,1);
    ExcelHelper.setCellStringStyled(row,0,"RFC",hlblBlack);
    ExcelHelper.setCellString(row,1,empresa.getRfc());
    sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(1,5,1,7)));
    ExcelHelper.setCellStringStyled(row,5,"Monto de Depreciación Fiscal",hlblBlack);
    // The fiscal amount falls back to MOI when there is no tope; unlike the dialog header, a
    // deducción inmediata does not blank it here.
    ExcelHelper.setCellDecimalStyled(row,8,
      this.activoFijo.getTopeFiscal()!=null
      ?this.activoFijo.getTopeFiscal()
      :this.activoFijo.getMoi(),moneyBlack);
    row=ExcelHelper.getOrCreateRow(sheet,2);
    ExcelHelper.setCellStringStyled(row,0,"Activo",hlblBlack);
    ExcelHelper.setCellString(row,1,this.activoFijo.getFolio());
    sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(2,5,2,7)));
    ExcelHelper.setCellStringStyled(row,5,"Tipo de Bien",hlblBlack);
    ExcelHelper.setCellString(row,8,this.activoFijo.getTipoBien());
    row=ExcelHelper.getOrCreateRow(sheet,3);
    ExcelHelper.setCellStringStyled(row,0,"Descripción",hlblBlack);
    ExcelHelper.setCellString(row,1,this.activoFijo.getDescripcion());
    sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(3,5,3,7)));
    ExcelHelper.setCellStringStyled(row,5,"% de Depreciación Anual",hlblBlack);
    ExcelHelper.setCellDecimalStyled(row,8,this.activoFijo.getPorcentajeDepreciacion(),moneyBlack);
    row=ExcelHelper.getOrCreateRow(sheet,4);
    ExcelHelper.setCellStringStyled(row,0,"Marca",hlblBlack);
    ExcelHelper.setCellString(row,1,this.activoFijo.getMarca());
    sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(4,5,4,7)));
    ExcelHelper.setCellStringStyled(row,5,"INPC Mes de Adquisición",hlblBlack);
    ExcelHelper.setCellDecimalStyled(row,8,this.activoFijo.getInpcAdquisicion(),moneyBlack);
    row=ExcelHelper.getOrCreateRow(sheet,5);
    ExcelHelper.setCellStringStyled(row,0,"Modelo",hlblBlack);
    ExcelHelper.setCellString(row,1,this.activoFijo.getModelo());
    sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(5,5,5,7)));
    ExcelHelper.setCellStringStyled(row,5,"Depreciación Anual Contable",hlblBlack);
    ExcelHelper.setCellDecimalStyled(row,8,this.activoFijo.getDepreciacionAnualContable(),moneyBlack);
    row=ExcelHelper.getOrCreateRow(sheet,6);
    ExcelHelper.setCellStringStyled(row,0,"Serie",hlblBlack);
    ExcelHelper.setCellString(row,1,this.activoFijo.getSerie());
    sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(6,5,6,7)));
    ExcelHelper.setCellStringStyled(row,5,"Depreciación Anual Fiscal",hlblBlack);
    ExcelHelper.setCellDecimalStyled(row,8,this.activoFijo.getDepreciacionAnualFiscal(),moneyBlack);
    row=ExcelHelper.getOrCreateRow(sheet,7);
    ExcelHelper.setCellStringStyled(row,0,"Fecha Adquisición",hlblBlack);
    ExcelHelper.setCellDateStyled(row,1,this.activoFijo.getFechaAdquisicion(),tstyleBlack);
    sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(7,5,7,7)));
    ExcelHelper.setCellStringStyled(row,5,"\tFecha Final de Depreciación",hlblBlack);
    ExcelHelper.setCellDateStyled(row,8,this.activoFijo.getFinDepreciacion() ,tstyleBlack);
    // Row 8 is left empty as a spacer before the first year block.
    int rowIndex=9;
    // Iterates tabs instead of the map, so years come out in tab order and every tab title must be
    // a plain year number.
    for(int i=0;i<this.yearTabs.getTabCount();i++) {
      final int year=Integer.parseInt(this.yearTabs.getTitleAt(i));
      final Map<Month,DepreciacionRow> rows=this.depreciacionesByYear.get(year);
      row=ExcelHelper.getOrCreateRow(sheet,rowIndex);
        // The year is written as a numeric cell in the bold black label style.
        ExcelHelper.setCellDecimalStyled(row,0,NumericUtils.newBg(year),hlblBlack);
        // Group headers mirror the dialog: columns 1 to 3 contable, 4 and 5 fiscal, 6 to 9
        // actualización, 10 and 11 egreso; the dialog's póliza and button columns have no
        // counterpart.
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(rowIndex,1,rowIndex,3)));
          ExcelHelper.setCellStringStyled(row,1,"Depreciación Contable",hlblBlue);
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(rowIndex,4,rowIndex,5)));
          ExcelHelper.setCellStringStyled(row,4,"Depreciación Fiscal",hlblBrown);
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(rowIndex,6,rowIndex,9)));
          ExcelHelper.setCellStringStyled(row,6,"Cálculo de la Actualización",hlblOrange);
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(rowIndex,10,rowIndex,11)));
          ExcelHelper.setCellStringStyled(row,10,"Información del Egreso",hlblViolet);
      row=ExcelHelper.getOrCreateRow(sheet,++rowIndex);
        ExcelHelper.setCellStringStyled(row,0,"Mes",hlblBlue);
        ExcelHelper.setCellStringStyled(row,1,"Del Mes",hlblBlue);
        ExcelHelper.setCellStringStyled(row,2,"Acumulado",hlblBlue);
        ExcelHelper.setCellStringStyled(row,3,"Por Depreciar",hlblBlue);
        ExcelHelper.setCellStringStyled(row,4,"Del Mes",hlblBrown);
        ExcelHelper.setCellStringStyled(row,5,"Acumulado",hlblBrown);
        ExcelHelper.setCellStringStyled(row,6,"UMPM",hlblOrange);
        ExcelHelper.setCellStringStyled(row,7,"INPC",hlblOrange);
        ExcelHelper.setCellStringStyled(row,8,"Factor",hlblOrange);
        ExcelHelper.setCellStringStyled(row,9,"Actualizción",hlblOrange);
        ExcelHelper.setCellStringStyled(row,10,"Monto",hlblViolet);
        ExcelHelper.setCellStringStyled(row,11,"Acumulado",hlblViolet);
      // Always twelve month rows per year; months without a record get only their name.
      for(int j=Month.JANUARY.getValue();j<=Month.DECEMBER.getValue();j++) {
        row=ExcelHelper.getOrCreateRow(sheet,++rowIndex);
        // monthNameByIndex takes a zero-based index, hence j-1.
        ExcelHelper.setCellStringStyled(row,0,CatalogConstants.monthNameByIndex(j-1),month);
        DepreciacionRow depRow=rows.get(Month.of(j));
        if(depRow!=null) {
          ExcelHelper.setCellDecimalStyled(row,1,depRow.depreciacion.getDepreciacionContable(),moneyBlue);
          // Acumulado and Por Depreciar are taken from the stored record's own fields, not from
          // the dialog's running total.
          ExcelHelper.setCellDecimalStyled(row,2,depRow.depreciacion.getDepreciacionContableAcumAnio(),moneyBlue);
          ExcelHelper.setCellDecimalStyled(row,3,depRow.depreciacion.getDepreciacionContableSaldoTotal(),moneyBlue);
          ExcelHelper.setCellDecimalStyled(row,4,depRow.depreciacion.getDepreciacionFiscal(),moneyBrown);
          ExcelHelper.setCellDecimalStyled(row,5,depRow.depreciacion.getDepreciacionFiscalAcumAnio(),moneyBrown);
          // The actualización cells are written only once it has been calculated, which is
          // detected by the INPC being present.
          if(depRow.depreciacion.getInpcUltimoMesPrimeraMitad()!=null) {
            ExcelHelper.setCellStringStyled(row,6,depRow.depreciacion.getUltimoMesPrimeraMitadStr(),text);
            ExcelHelper.setCellDecimalStyled(row,7,depRow.depreciacion.getInpcUltimoMesPrimeraMitad(),factor);
            ExcelHelper.setCellDecimalStyled(row,8,depRow.depreciacion.getFactorActualizacion(),factor);
            ExcelHelper.setCellDecimalStyled(row,9,depRow.depreciacion.getMontoActualizacion(),moneyOrange);
          }
          if(depRow.depreciacion.getPagoMonto()!=null) {
            ExcelHelper.setCellDecimalStyled(row,10,depRow.depreciacion.getPagoMonto(),moneyViolet);
            // The egreso Acumulado is read from the on-screen field filled by recalcYearTotals, so
            // the sheet shows what the dialog currently displays.
            ExcelHelper.setCellDecimalStyled(row,11,depRow.pagoAcumuladoField.getValue(),moneyViolet);
          }
        }
      }
      // Two increments leave one blank row between year blocks: a block starting at row 9 uses
      // rows 9 to 22 and the next starts at 24.
      rowIndex++;
      rowIndex++;
    }
    try {
      wb.write(out);
    } catch(IOException e) {
      throw new RuntimeException(e);
    } finally {
      // The workbook is closed even when writing fails.
      IOUtils.closeQuietly(wb);
    }
  }

  /**
   * Returns quietly when no mail account was chosen, which the selector reports as -1.
   */
  final void sendByEmail() {
    final int correoId=CfdiReportUtils.selectCorreoAccountId(this.empresaService,this.sessionContext,this);
    if(correoId == -1)
      return;
    // The workbook is built in memory before the contact dialog opens, so it is generated even if
    // the user then cancels.
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    writeExcelWorkbook(out);
    // The default contact is read from a named setting and passed to the contact dialog as its
    // first value.
    final String claveContacto= this.depreciacionService.nombrePorClave("__018__");
    final EmpresaDto empresa = this.empresaService.findEmpresa(sessionContext.getEmpresaId());
    final ContactDialog dialog = new ContactDialog(this,true,true);
    dialog.setTitle("Envío Depreciación de Activo Fijo");
    dialog.setFormTitle("Empresa: " + empresa.getNombre());
    dialog.setFormDescription("Rellene la información requerida");
    dialog.buildLayout();
    dialog.setSize(900,650);
    // Only a true result sends; the defaults given are the setting value, a subject naming the
    // company and asset, and a one-line body.
    if(dialog.load(claveContacto,empresa.getNombre() + " - Depreciación Activo " + this.activoFijo.getFolio() +" ("+this.activoFijo.getDescripcion()+")","Se adjunta depreciación en excel")) {
      String para = dialog.getEmail();
      String asunto = dialog.getSubject();
      String cuerpo = dialog.getContactData();
      // The bytes are registered under a token named depreciacion.xlsx, and that token is the only
      // file stored with the mail record.
      String fileName = this.empresaService.buildFileToken("depreciacion.xlsx",out.toByteArray());
      this.empresaService.saveRecordWithList(correoId,para,asunto,cuerpo, CollectionUtils.toList(fileName));
      JOptionPane.showMessageDialog(this,"Depreciación de activo enviada","Mensaje",JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * Builds a proposed daily póliza for the month's contable depreciation, with two movements and a
   * concept rendered from templates, and opens it in PolizaFormPanel; on a true result the row is
   * reread from the database.
   */
  void createPoliza(DepreciacionRow row) {
    final String consecutivo = this.depreciacionService.nombrePorClave("__031__");
    // Spring's Assert throws IllegalArgumentException, stopping before anything is built unless
    // the setting reads exactly Ejercicio or Periodo.
    Assert.isTrue(consecutivo.equals("Ejercicio") || consecutivo.equals("Periodo")
      ,"La configuración del tipo consecutivo para los números de póliza no ha sido asignada");
    final JSONObject templatesObject=this.empresaService.findJsonObjectByName("__157__");
    final PolizaTemplates templates = new PolizaTemplates(templatesObject,"Activo Fijo");
    // Only active accounts, ordered by account code, are offered in the form.
    final List cuentas = this.depreciacionService.findCuentasContables(CollectionUtils.toList(FilterFactory.eq("e.inactiva",Boolean.FALSE)),CollectionUtils.toList(Order.asc("e.cuenta")),-1,-1);
    // Relations are those with no person, póliza type 3 and grouping depreciacion, indexed for the
    // two movement builders below.
    final Map relaciones = PolizaUtils.indexRelaciones(this.depreciacionService.findRelacionesPolizaSimple(CollectionUtils.toList(FilterFactory.isNull("e.persona_id"),FilterFactory.eq("e.tipopoliza",Integer.valueOf(3)),FilterFactory.eq("e.agrupacion","depreciacion")),null,-1,-1));
    // contrucción de asientos
    final List<PolizaMovimientoDto> movimientos=new ArrayList<>();
    // Both movements carry the full monthly contable amount and are numbered 1 and 2; each key
    // joins a fixed prefix with the asset id.
    movimientos.add(PolizaUtils.depreciacionMovimiento(relaciones,row.depreciacion.getId(),"__Depreciacion__" + this.activoFijo.getId(),1,row.depreciacion.getDepreciacionContable()));
    movimientos.add(PolizaUtils.depreciacionComplementariaMovimiento(relaciones,row.depreciacion.getId(),"__DepreciacionComplementaria__" + this.activoFijo.getId(),2,row.depreciacion.getDepreciacionContable()));
    final LocalDate fecha=LocalDateUtils.toLocalDate(row.depreciacion.getFecha());
    // Placeholders shared by the concept and movement templates, all derived from the record's
    // date except folio, alias and description; ${AÑO} is an Integer, the rest strings.
    final Map<String,Object> params=new HashMap<>();
    params.put("${FOLIO}",this.activoFijo.getFolio());
    params.put("${ALIAS}",this.activoFijo.getAlias());
    params.put("${DESCRIPCION}",this.activoFijo.getDescripcion());
    params.put("${AÑO}",fecha.getYear());
    params.put("${MES}",FormatUtils.TwoDigitsFormat.format(fecha.getMonthValue()));
    params.put("${MES_LETRA}",StringUtils.upperCase(fecha.format(LocalDateUtils.StringMonthFormat)));
    params.put("${DIA}",FormatUtils.TwoDigitsFormat.format(fecha.getDayOfMonth()));
    final PolizaDto poliza=new PolizaDto();
    poliza.setFecha(row.depreciacion.getFecha());
    poliza.setEjercicio(0); // pending
    poliza.setPeriodo(0); // pending
    // -- tipo de póliza
    poliza.setTipo(3);
    poliza.setTipoString("Diario");
    poliza.setNumero(0);  // pending
    poliza.setConcepto(templates.renderPolizaTemplate(params));
    // Cargo and abono both equal the monthly contable amount, so the proposed entry balances.
    poliza.setTotalCargo(row.depreciacion.getDepreciacionContable());
    poliza.setTotalAbono(row.depreciacion.getDepreciacionContable());
    // Payment method, currency and exchange rate are cleared explicitly.
    poliza.setClaveMetodo(null);
    poliza.setDescripcionMetodo(null);
    poliza.setCodigoMoneda(null);
    poliza.setDescripcionMoneda(null);
    poliza.setTipoCambio(null);
    // Movement templates run after the concept is rendered, using the same params.
    movimientos.forEach(m->templates.applyAsientoTemplate(m,params));
    // The rendered concept is passed as the only concept option of the form.
    final PolizaFormPanel dialog=new PolizaFormPanel(this,empresaService,depreciacionService,polizaService,sessionContext,consecutivo,CollectionUtils.toList(poliza.getConcepto()),cuentas,this.aplicaParaOptions,null);
    dialog.setTitle("Creación de Póliza de Depreciación");
    dialog.setFormTitle("Activo " + this.activoFijo.getFolio() + StringUtils.trimToNull(this.activoFijo.getAlias()!=null?" (" + this.activoFijo.getAlias() + ")":""));
    dialog.setFormDescription(this.activoFijo.getDescripcion());
    // On a true result the record is reread to obtain the stored póliza number, which then goes
    // into the label.
    if (dialog.loadPoliza(TipoPoliza.Depreciacion,row.depreciacion.getId(),poliza,movimientos)) {
      row.depreciacion=depreciacionService.findActivoFijoDepreciacion(FilterBuilders.byId(row.depreciacion.getId()));
      row.polizaLabel.setText(Integer.toString(row.depreciacion.getPolizaNumero()));
      // Old and new values differ, so the property change always notifies the row's listeners.
      row.firePropertyChange("poliza",false,true);
    }
  }

  /**
   * Opens the linked póliza and its movements in the same form; unlike createPoliza, the result is
   * ignored and the row is not refreshed afterwards.
   */
  void editPoliza(DepreciacionRow row) {
    final String consecutivo=depreciacionService.nombrePorClave("__031__");
    PolizaDto poliza=depreciacionService.findPoliza(FilterBuilders.byId(row.depreciacion.getPolizaId()));
    final List<PolizaMovimientoDto> movimientos=depreciacionService.listMovimientosPoliza(row.depreciacion.getPolizaId());
    final List cuentas = depreciacionService.findCuentasContables(CollectionUtils.toList(FilterFactory.eq("e.inactiva",Boolean.FALSE)),CollectionUtils.toList(Order.asc("e.cuenta")),-1,-1);
    final PolizaFormPanel dialog=new PolizaFormPanel(this,empresaService,depreciacionService,polizaService,sessionContext,consecutivo,CollectionUtils.toList(poliza.getConcepto()),cuentas,this.aplicaParaOptions,null);
    dialog.setTitle("Edición de Póliza de Depreciación");
    dialog.setFormTitle("Activo " + this.activoFijo.getFolio() + StringUtils.trimToNull(this.activoFijo.getAlias()!=null?" (" + this.activoFijo.getAlias() + ")":""));
    dialog.setFormDescription(this.activoFijo.getDescripcion());
    dialog.loadPoliza(TipoPoliza.Depreciacion,row.depreciacion.getId(),poliza,movimientos);
  }

  /**
   * After confirmation, calls cancelStatusEjercicio with the linked póliza id and rereads the
   * record, so the label shows the stored number afterwards.
   */
  void deletePoliza(DepreciacionRow row) {
    if(JOptionPane.showConfirmDialog(this,"¿Desea eliminar la póliza de depreciación?","Confirmación",JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
      return;
    this.polizaService.cancelStatusEjercicio(row.depreciacion.getPolizaId());
    row.depreciacion=depreciacionService.findActivoFijoDepreciacion(FilterBuilders.byId(row.depreciacion.getId()));
    row.polizaLabel.setText(Integer.toString(row.depreciacion.getPolizaNumero()));
    row.firePropertyChange("poliza",false,true);
  }

  /**
   * Lists type 3 pólizas dated within the record's month and lets the user link one to this
   * depreciation.
   */
  void selectPoliza(DepreciacionRow row) {
    final LocalDateTime desde=LocalDateUtils.toLocalDateTime(row.depreciacion.getFecha());
    // The window runs from the record's date to one second before the same day next month; a
    // record on the 1st at midnight covers through 23:59:59 of the month's last day.
    final LocalDateTime hasta=desde.plusMonths(1).minusSeconds(1);
    final List<PolizaDto> polizas=this.depreciacionService.findPolizas(
      CollectionUtils.toList(
        FilterFactory.bw("e.fecha",desde,hasta)
      , FilterFactory.eq("e.tipo",Integer.valueOf(3))
      ), CollectionUtils.toList(Order.asc("e.fecha")),-1,-1);
    // An empty month is reported by exception instead of opening an empty selector.
    if(polizas.size() == 0)
      throw new RuntimeException("No existen pólizas de diario para el mes de la depreciación");
    final FilterableTableDialog<PolizaDto> dialog=new FilterableTableDialog<>(this
      ,polizas
      ,PolizaDto.class
      ,new PojoColumn[] {
        new DefaultPojoColumn("numero","Número")
        ,new DefaultPojoColumn("concepto","Concepto")
        ,new DefaultPojoColumn("totalCargo","Cargo",CellRendererFactory.of(FormatUtils.MillionFormat))
        ,new DefaultPojoColumn("totalAbono","Abono",CellRendererFactory.of(FormatUtils.MillionFormat))
      });
    dialog.setTitle("Selector de Pólizas");
    dialog.setFormTitle("Seleccione una Póliza para asociar a la Depreciación Contable");
    dialog.setFormDescription("Listado de pólizas de diario realizadas manualmente");
    dialog.buildLayout();
    dialog.setSize(600,500);
    if(dialog.showWithoutData()) {
      final PolizaDto poliza=dialog.getSelectedPojo();
      // The link is stored by the service first, then the in-memory record is patched from the
      // chosen póliza without rereading it.
      this.polizaService.setEjercicioEstatus(row.depreciacion.getId(),poliza.getId());
      row.depreciacion.setPolizaId(poliza.getId());
      row.depreciacion.setPolizaEjercicio(poliza.getEjercicio());
      row.depreciacion.setPolizaPeriodo(poliza.getPeriodo());
      row.depreciacion.setPolizaNumero(poliza.getNumero());
      row.polizaLabel.setText(Integer.toString(poliza.getNumero()));
      row.firePropertyChange("poliza",false,true);
      recalcYearTotals(LocalDateUtils.toLocalDate(row.depreciacion.getFecha()).getYear());
    }
  }

  /**
   * Proposes an egreso for the month, lets the user capture it in ExpenseDialog, and on a true
   * result rereads the record, shows the amount and recomputes the year's egreso totals.
   */
  final void createPagoFiscal(DepreciacionRow row) {
    final LocalDate fecha=LocalDateUtils.toLocalDate(row.depreciacion.getFecha());
    // Egreso totals restart every year, so January has nothing to subtract.
    // The proposed egreso is this year's accumulated fiscal depreciation plus this month's
    // actualización, minus the egresos accumulated through the previous month. The first two
    // values are read from the on-screen fields, and the egresos from the year's records. For
    // example, 1,200 accumulated plus 30 of actualización, less 1,000 already paid, gives 230.
    BigDecimal fiscdal=CfdiReportUtils.sumAmounts(row.fiscalAcumulado.getValue(),row.montoActualizacionField.getValue());
    BigDecimal egreso=NumericUtils.ZERO;
    for(Month m=Month.JANUARY; m.compareTo(fecha.getMonth())<0; m=m.plus(1)) {
      // Only earlier months of the same year are read, and months without a record are skipped.
      final DepreciacionRow previo=this.depreciacionesByYear.get(fecha.getYear()).get(m);
      if(previo!=null)
        egreso=CfdiReportUtils.sumAmounts(egreso,previo.depreciacion.getPagoMonto());
    }
    BigDecimal monto=CfdiReportUtils.subtractAmounts(fiscdal,egreso);
    final PagoRealizadoDto pago=new PagoRealizadoDto();
    pago.setConcepto("Depreciación Fiscal Activo " + activoFijo.getFolio() + " (" + activoFijo.getDescripcion() + ") del mes " + CatalogConstants.monthNameByIndex(fecha.getMonthValue()-1) + " " + fecha.getYear());
    pago.setAplicaPara(activoFijo.getAplicaPara());
    pago.setDeducible(activoFijo.getDeducible());
    pago.setFechaPago(row.depreciacion.getFecha());
    // Currency is fixed to MXN, so monto and montoMxn get the same value; the payment form starts
    // as the to-be-defined catalog entry.
    pago.setMoneda("MXN");
    pago.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.toBeDefined));
    pago.setMonto(monto);
    pago.setMontoMxn(monto);
    // Only the asset's own aplicaPara value is offered in the expense dialog.
    final ExpenseDialog dialog=new ExpenseDialog(this,this.polizaService,CollectionUtils.toList(this.activoFijo.getAplicaPara()));
    if(dialog.loadPago(DepreciationType.Depreciacion,row.depreciacion.getId(),pago)) {
      row.depreciacion=this.depreciacionService.findActivoFijoDepreciacion(FilterBuilders.byId(row.depreciacion.getId()));
      row.pagoField.setValue(row.depreciacion.getPagoMonto());
      row.firePropertyChange("pago",false,true);
      recalcYearTotals(LocalDateUtils.toLocalDate(row.depreciacion.getFecha()).getYear());
    }
  }

  /**
   * Loads the linked payment, opens it for editing and, on a true result, reads it again; no pago
   * property change is fired here.
   */
  final void editPagoFiscal(DepreciacionRow row) {
    final PagoRealizadoDto pago=this.depreciacionService.findPagoRealizado(FilterBuilders.byId(row.depreciacion.getPagoId()));
    final ExpenseDialog dialog=new ExpenseDialog(this,this.polizaService,CollectionUtils.toList(this.activoFijo.getAplicaPara()));
    dialog.setTitle("Capturar Egreso");
    dialog.setFormTitle("Modificar Egreso por Depreciación Fiscal");
    if(dialog.loadPago(DepreciationType.Depreciacion,row.depreciacion.getId(),pago)) {
      final PagoRealizadoDto newPago=this.depreciacionService.findPagoRealizado(FilterBuilders.byId(row.depreciacion.getPagoId()));
      // The row and the year totals are touched only when Helper.isDiff reports that the amount
      // changed.
      if(Helper.isDiff(row.depreciacion.getPagoMonto(),newPago.getMonto())) {
        row.depreciacion.setPagoMonto(newPago.getMonto());
        row.pagoField.setValue(newPago.getMonto());
        recalcYearTotals(LocalDateUtils.toLocalDate(row.depreciacion.getFecha()).getYear());
      }
    }
  }

  /**
   * After confirmation, calls closePagoRealizado with the payment id, then clears the row locally,
   * resetting pagoId to 0 and the amount to null.
   */
  final void deletePagoFiscal(DepreciacionRow row) {
    if(JOptionPane.showConfirmDialog(this,"¿Desea eliminar el egreso por depreciación fiscal?","Confirmación",JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
      return;
    this.polizaService.closePagoRealizado(row.depreciacion.getPagoId());
    row.depreciacion.setPagoId(0);
    row.depreciacion.setPagoMonto(null);
    row.pagoField.setValue(null);
    // Needed because recalcYearTotals skips months without a pagoMonto and would leave the old
    // total here; later months are still recomputed.
    row.pagoAcumuladoField.setValue(null);
    row.firePropertyChange("pago",false,true);
    recalcYearTotals(LocalDateUtils.toLocalDate(row.depreciacion.getFecha()).getYear());
  }

  /**
   * Lets the user link an existing payment of the record's month to this depreciation.
   */
  final void selectPagoFiscal(DepreciacionRow row) {
    final LocalDateTime desde=LocalDateUtils.toLocalDateTime(row.depreciacion.getFecha());
    final LocalDateTime hasta=desde.plusMonths(1).minusSeconds(1);
    // Same month window as selectPoliza but on fechapago, limited to payments whose tipodocumento
    // is Ninguno.
    final List<PagoRealizadoDto> egresos=this.depreciacionService.findPagosRealizados(CollectionUtils.toList(FilterFactory.bw("e.fechapago",desde,hasta), FilterFactory.eq("e.tipodocumento","Ninguno")), CollectionUtils.toList(Order.asc("e.fechapago")),-1,-1);
    if(egresos.size() == 0)
      throw new RuntimeException("No existen egresos fiscales para el mes con tipo de documento Ninguno");
    final FilterableTableDialog<PagoRealizadoDto> dialog=new FilterableTableDialog<>(this
      ,egresos
      ,PagoRealizadoDto.class
      ,new PojoColumn[] {
        new DefaultPojoColumn("aplicaPara","Aplica Para")
        ,new DefaultPojoColumn("deducible","Deducible")
        ,new DefaultPojoColumn("fechaPago","Fecha",CellRendererFactory.of(FormatUtils.SimpleDateFormat))
        ,new DefaultPojoColumn("monto","Monto",CellRendererFactory.of(FormatUtils.MillionFormat))
      });
    dialog.setTitle("Selector de Egresos Fiscales");
    dialog.setFormTitle("Seleccione un Egreso Fiscal para asociar a la Depreciación");
    dialog.setFormDescription("Listado de egresos fiscales realiados manualmente");
    dialog.buildLayout();
    dialog.setSize(600,500);
    if(dialog.showWithoutData()) {
      final PagoRealizadoDto pago=dialog.getSelectedPojo();
      // Stored through the service, then the in-memory record is patched with the payment's id and
      // monto.
      this.polizaService.setPagoEjercicioEstatus(row.depreciacion.getId(),pago.getId());
      row.depreciacion.setPagoId(pago.getId());
      row.depreciacion.setPagoMonto(pago.getMonto());
      row.pagoField.setValue(row.depreciacion.getPagoMonto());
      row.firePropertyChange("pago",false,true);
      // Recomputed so this month's and later months' Acumulado include the linked amount.
      recalcYearTotals(LocalDateUtils.toLocalDate(row.depreciacion.getFecha()).getYear());
    }
  }

  /**
   * Refuses to run twice, detected by a present INPC; the service computes by record id and the
   * reread record supplies the four actualización fields.
   */
  final void calculateActualizacion(DepreciacionRow row) {
    if(row.depreciacion.getInpcUltimoMesPrimeraMitad()!=null)
      throw new RuntimeException("La actualización ya fué calculada");
    this.polizaService.cancelEjercicio(row.depreciacion.getId());
    row.depreciacion=this.depreciacionService.findActivoFijoDepreciacion(FilterBuilders.byId(row.depreciacion.getId()));
    // UMPM shows only the first three characters of the stored month text.
    row.umpmField.setText(StringUtils.substring(row.depreciacion.getUltimoMesPrimeraMitadStr(),0,3));
    row.inpcField.setValue(row.depreciacion.getInpcUltimoMesPrimeraMitad());
    row.factorField.setValue(row.depreciacion.getFactorActualizacion());
    row.montoActualizacionField.setValue(row.depreciacion.getMontoActualizacion());
    row.firePropertyChange("factor",false,true);
  }

  /**
   * Inverse of calculateActualizacion: requires an existing calculation, has the service remove
   * it, rereads the record and blanks the four fields.
   */
  final void clearActualizacion(DepreciacionRow row) {
    if(row.depreciacion.getInpcUltimoMesPrimeraMitad()==null)
      throw new RuntimeException("La actualización no ha sido calculada");
    this.polizaService.closeEjercicio(row.depreciacion.getId());
    row.depreciacion=this.depreciacionService.findActivoFijoDepreciacion(FilterBuilders.byId(row.depreciacion.getId()));
    row.umpmField.setText(null);
    row.inpcField.setValue(null);
    row.factorField.setValue(null);
    row.montoActualizacionField.setValue(null);
    row.firePropertyChange("factor",false,true);
  }

}
