/*
 * Report panel listing issued payment retentions in a paged table whose column visibility is read
 * from stored metadata and saved back when the user changes it. The base report panel drives
 * loading: buildFilters joins the inherited filters with the year, period and bank-status combo
 * choices, and countRows and loadRows pass that list to the service. createFilterComponent must
 * run before buildFilters and buildActionPanel, because it creates the three combos they read.
 * Toolbar actions call back into the package-private methods to import, view, download, print and
 * delete documents. Both imports run on their own threads behind a progress or text dialog.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cfdi.SatUtil;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.ReportFilterAction;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.empresa.ui.comprobantes.importacion.ImportOptionsDialog;
import com.belnovio.cofac.empresa.ui.dialogs.ConfirmStampDialog;
import com.belnovio.cofac.empresa.ui.dialogs.ProgressDialog;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.partidas.table.MapValueColumn;
import com.belnovio.cofac.swing.filters.FilterEntry;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.LocalTimePojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.event.ColumnsChangedListener;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Finishings;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.Sides;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.util.Assert;

public class RetencionPagoEmitidoPanel
    extends BaseReportPanel<RetencionPagoEmitidoDto>
    implements ColumnsChangedListener {
  Logger log = Logger.getLogger(RetencionPagoEmitidoPanel.class);

  /**
   * The three combos are created and filled in createFilterComponent. statusBox holds NamedObject
   * items whose ids 0 to 5 choose the bank-status clause in buildFilters.
   */
  private JComboBox yearBox;
  private JComboBox periodBox;
  private JComboBox statusBox;
  /**
   * Created on the first retention import and reused by later imports.
   */
  TextDialog importDialog;
  List<String> cachedKeys;
  /**
   * createTable reads column visibility under this key and columnsChanged saves it under the same
   * key, so the two must stay equal for saved choices to come back.
   */
  static final String ENTITY_NAME = "RetencionPagoRecibidas";

  public RetencionPagoEmitidoPanel() {
    super(true, true);
  }

  public String getTitle() {
    return "Comprobantes » Retenciones de Pago Emitidas";
  }

  public String getDescription() {
    return "Administración de las retenciones e información de pago emitidas";
  }

  protected String getDeleteLabel() {
    return "Eliminar";
  }
  protected String getDeleteDescription() {
    return "Eliminar las retenciones seleccionadas";
  }

  /**
   * Builds one column per DTO property, each shown or hidden by isColumnEnabled on the stored
   * flags. It then creates the table, adds the default sort, the sums header and the cell colorer.
   */
  protected PojoTable createTable() {
    // Visibility flags keyed by property name, in the form columnsChanged writes them.
    Map<String, Boolean> cols = getService().getColumnMeta(ENTITY_NAME);
    List<PojoColumn> defColumns = new ArrayList<PojoColumn>();
    defColumns.add(
        new DefaultPojoColumn(
            isColumnEnabled(cols, "version"),
            "version",
            "Versión",
            "Versión del Comprobante"));
    defColumns.add(
        new DefaultPojoColumn(
            isColumnEnabled(cols, "complemento"),
            "complemento",
            "Complemento",
            "Complemento que Incorpora"));
    defColumns.add(
        new DefaultPojoColumn(
            isColumnEnabled(cols, "status"), "status", "Status", "Status"));
    defColumns.add(
        new LocalTimePojoColumn(
            isColumnEnabled(cols, "fechaExpedicion"),
            "fechaExpedicion",
            "F. Expedición",
            "Fecha de Expedición",
            SatUtil.DATE_TIME_FORMAT));
    // The keys tie the receptor columns to the "rec." paths that the name and RFC text filters in
    // createFilters also use.
    defColumns.add(
        new KeyedPojoColumn(
            isColumnEnabled(cols, "receptorNombre"),
            "receptorNombre",
            "Receptor",
            "Nombre del Receptor")
            .setKeys("rec.nombre"));
    defColumns.add(
        new KeyedPojoColumn(
            isColumnEnabled(cols, "receptorRfc"),
            "receptorRfc",
            "RFC",
            "RFC del Receptor")
            .setKeys("rec.rfc"));
    defColumns.add(
        new DefaultPojoColumn(
            isColumnEnabled(cols, "lugarExpedicion"),
            "lugarExpedicion",
            "Lugar Exp.",
            "Lugar de Expedición"));
    defColumns.add(new DefaultPojoColumn(
        isColumnEnabled(cols, "tipo"), "tipo", "Tipo", "Tipo de Retención"));
    defColumns.add(
        new DefaultPojoColumn(
            isColumnEnabled(cols, "folio"),
            "folio",
            "Folio",
            "Folio de la Retención"));
    defColumns.add(
        new DefaultPojoColumn(
            isColumnEnabled(cols, "descripcion"),
            "descripcion",
            "Descripción",
            "Descripción"));
    defColumns.add(
        new LocalTimePojoColumn(
            isColumnEnabled(cols, "inicio"),
            "inicio",
            "Inicio",
            "Fecha de inicio",
            LocalDateUtils.SimpleDateFormat));
    defColumns.add(
        new LocalTimePojoColumn(
            isColumnEnabled(cols, "termino"),
            "termino",
            "Término",
            "Fecha de término",
            LocalDateUtils.SimpleDateFormat));
    defColumns.add(
        new DefaultPojoColumn(
            isColumnEnabled(cols, "totalOperacion"),
            "totalOperacion",
            "Total Operación",
            "Monto Total de la Operación",
            FormatUtils.MillionFormat));
    defColumns.add(
        new DefaultPojoColumn(
            isColumnEnabled(cols, "totalGravado"),
            "totalGravado",
            "Total Gravado",
            "Monto Total Gravado",
            FormatUtils.MillionFormat));
    defColumns.add(
        new DefaultPojoColumn(
            isColumnEnabled(cols, "totalExento"),
            "totalExento",
            "Total Exento",
            "Monto Total Exento",
            FormatUtils.MillionFormat));
    defColumns.add(
        new DefaultPojoColumn(
            isColumnEnabled(cols, "totalRetenido"),
            "totalRetenido",
            "Total Retenido",
            "Monto Total Retenido",
            FormatUtils.MillionFormat));
    defColumns.add(
        new DefaultPojoColumn(
            isColumnEnabled(cols, "utilidadBimestral"),
            "utilidadBimestral",
            "Utilidad Bimestral",
            "Utilidad Bimestral",
            FormatUtils.MillionFormat));
    defColumns.add(
        new DefaultPojoColumn(
            isColumnEnabled(cols, "isrCorrespondiente"),
            "isrCorrespondiente",
            "ISR Correspondiente",
            "ISR Correspondiente",
            FormatUtils.MillionFormat));
    defColumns.add(
        new DefaultPojoColumn(
            isColumnEnabled(cols, "statusBanco"),
            "statusBanco",
            "Bancos",
            "Status del CFDI en Bancos"));
    defColumns.add(
        new DefaultPojoColumn(
            isColumnEnabled(cols, "uuid"),
            "uuid",
            "UUID",
            "Identificador Único Universal (Universally Unique IDentifier)"));

    // The index counts only enabled columns, so it is fechaExpedicion's position among the visible
    // ones. For example, with version and status hidden and complemento shown, complemento is 0
    // and fechaExpedicion is 1. The index stays -1 when fechaExpedicion is hidden, and then no
    // default sort is added.
    int sortIndex = -1;
    int index = -1;
    for (int x = 0; x < defColumns.size(); x++) {
      PojoColumn col = defColumns.get(x);
      if (col.isEnabled()) {
        ++index;
        if ("fechaExpedicion".equals(col.getProperty())) {
          sortIndex = index;
          break;
        }
      }
    }

    PojoTable table =
        new PojoTable(
            RetencionPagoEmitidoDto.class,
            defColumns.stream().toArray(DefaultPojoColumn[] ::new),
            true,
            true);
    // The panel listens to its own table, so showing or hiding a column is persisted through
    // columnsChanged.
    table.addColumnsChangedListener(this);
    if (sortIndex >= 0) {
      // Newest issue date first by default.
      table.getPojoModel().addSort(sortIndex, PojoTableModel.SORT_DIR.DESC);
    }
    // The header starts with all sums at zero. SumSelectionListener gets this label and the table
    // on every selection change.
    LabelWithValueHeaderLabel lbl =
        new LabelWithValueHeaderLabel(
            "Sumas:", "Operación=0, Gravado=0, Exento=0, Retenido=0");
    table.addHeaderLabel(lbl);
    table
        .getSelectionModel()
        .addListSelectionListener(new SumSelectionListener(this, table, lbl));

    // --[Cell Coloring]--
    Color colorRed = new Color(0xFF9999);
    Color colorYellow = new Color(0xFFFF99);
    Color colorLightGreen = new Color(0xCCFFCC);
    Color colorGreen = new Color(0x66FF66);
    // The colorer takes the colors in the order yellow, red, light green, green, which differs
    // from the order they are declared above.
    RetencionCellColorer colorer =
        new RetencionCellColorer(
            this, table, colorYellow, colorRed, colorLightGreen, colorGreen);
    table.setCellColorer(colorer);
    return table;
  }

  @Override
  protected void reset() {
    cachedKeys = null;
    super.reset();
  }

  protected boolean isCustomFilterEnabled() {
    return false;
  }

  /**
   * Each entry pairs a label with a filter property bound to a query path. The status combo offers
   * only the three document states Pendiente, Vigente and Cancelado.
   */
  protected List<FilterEntry> createFilters() {
    List<FilterEntry> ret = new ArrayList<FilterEntry>();
    ComboFilterProperty<String> statusFilterProp =
        new ComboFilterProperty<String>(
            "e.status", this, "Pendiente", "Vigente", "Cancelado");
    ret.add(new FilterEntry("Status", statusFilterProp));

    TextFilterProperty<String> nombrePropFilter =
        new TextFilterProperty<String>("rec.nombre", this);
    ret.add(new FilterEntry("Emisor", nombrePropFilter));

    TextFilterProperty<String> rfcPropFilter =
        new TextFilterProperty<String>("rec.rfc", this);
    ret.add(new FilterEntry("RFC", rfcPropFilter));

    TextFilterProperty<String> tipoFactorFilterProp =
        new TextFilterProperty<String>("e.tipo", this);
    ret.add(new FilterEntry("Tipo", tipoFactorFilterProp));

    TextFilterProperty<String> tipoFilterProp =
        new TextFilterProperty<String>("e.folio", this);
    ret.add(new FilterEntry("Folio", tipoFilterProp));

    // Only the variable is reused. Each assignment creates a new property, so earlier entries keep
    // their own.
    tipoFilterProp = new TextFilterProperty<String>("e.descripcion", this);
    ret.add(new FilterEntry("Descripción", tipoFilterProp));

    tipoFilterProp = new TextFilterProperty<String>("e.uuid", this);
    ret.add(new FilterEntry("UUID", tipoFilterProp));

    tipoFilterProp = new TextFilterProperty<String>("e.complemento", this);
    ret.add(new FilterEntry("Complemento", tipoFilterProp));

    return ret;
  }

  /**
   * Starts from the base filters, or a new empty list when the base returns null. It then appends
   * the issue-date clause and at most one bank-status clause.
   */
  @Override
  protected List<Filter> buildFilters() {
    List<Filter> filters = super.buildFilters();
    if (filters == null) filters = new ArrayList<Filter>();

    // [01]--------AÑO
    Filter _f = CofacUtils.buildFilter(yearBox, periodBox, "e.fechaexpedicion");
    CurrencyUtils.addFilter(filters, _f);

    // [02]--------STATUS BANCO
    int selectedStatus = ((NamedObject) statusBox.getSelectedItem()).getId();
    // Pending means a Vigente document whose bank status is empty or still open. For example, a
    // Vigente row with statusbanco "Abonada" is included, and one with "Pagada" is not.
    if (selectedStatus == 1) {
      // Pendientes
      filters.add(FilterFactory.eq("e.status", "Vigente"));
      filters.add(
          FilterFactory.or(
              FilterFactory.isNul("e.statusbanco"),
              FilterFactory.in(
                  "e.statusbanco",
                  new String[] {"Por Pagar", "Por Descontar", "Abonada"})));
    } else if (selectedStatus == 2) {
      // Pagadas
      filters.add(FilterFactory.eq("e.statusbanco", "Pagada"));
    } else if (selectedStatus == 3) {
      // Devueltos
      filters.add(FilterFactory.eq("e.statusbanco", "Devuelta"));
    } else if (selectedStatus == 4) {
      // Descontados
      filters.add(FilterFactory.eq("e.statusbanco", "Descontada"));
    } else if (selectedStatus == 5) {
      // Cancelados
      filters.add(FilterFactory.eq("e.statusbanco", "Cancelada"));
    }

    return filters;
  }

  @Override
  protected int countRows(List<Filter> filters) {
    // Gives the base panel the total row count for the same filters that loadRows uses.
    return getService().countRetenciones(filters);
  }

  @Override
  protected List<RetencionPagoEmitidoDto> loadRows(
      List<Filter> filters, List<Order> ordenes, int first, int pageSize) {
    // The service takes pageSize before first, the reverse of this method's parameter order.
    return getService().findRetenciones(filters, ordenes, pageSize, first);
  }

  /**
   * Creates and fills the three combos first, then lets the base build the filter component.
   */
  @Override
  protected JComponent createFilterComponent() {
    yearBox = GuiUtils.createAutocompletionComboBox();
    periodBox = GuiUtils.createAutocompletionComboBox();
    statusBox = GuiUtils.createAutocompletionComboBox();

    CofacUtils.fillYearCombo(yearBox, true);
    CofacUtils.fillPeriodCombo(periodBox, true);
    // These ids must match the branches in buildFilters: 1 pending, 2 paid, 3 returned, 4
    // discounted, 5 cancelled.
    statusBox.addItem(new NamedObject(0, "Todos"));
    statusBox.addItem(new NamedObject(1, "Pendientes"));
    statusBox.addItem(new NamedObject(2, "Pagados"));
    statusBox.addItem(new NamedObject(3, "Devueltos"));
    statusBox.addItem(new NamedObject(4, "Descontados"));
    statusBox.addItem(new NamedObject(5, "Cancelados"));
    statusBox.setSelectedItem(0);

    // One shared listener handles changes in all three combos. It is attached only after the items
    // are added, so filling the combos does not reach it.
    RetencionItemListener comboRecargar = new RetencionItemListener(this);

    yearBox.addItemListener(comboRecargar);
    periodBox.addItemListener(comboRecargar);
    statusBox.addItemListener(comboRecargar);

    return super.createFilterComponent();
  }

  /**
   * Lays out, left to right, the add button, the year, period and status block, the filter button,
   * a spacer and the split-pane toggle aligned right.
   */
  protected JPanel buildActionPanel(JPanel filterPanel) {
    JPanel localActionPanel = new JPanel(new MigLayout("insets 0"));

    // Two rows: bold captions on the first, ended by "wrap", and the matching combos underneath in
    // the same order.
    JPanel yearPanel = new JPanel(new MigLayout("insets 0"));
    yearPanel.add(GuiUtils.createBoldLabel("Año"));
    yearPanel.add(GuiUtils.createBoldLabel("Periodo"));
    yearPanel.add(GuiUtils.createBoldLabel("Status Banco"), "wrap");
    yearPanel.add(yearBox, "growx");
    yearPanel.add(periodBox, "growx");
    yearPanel.add(statusBox, "growx");

    // ------[Primer Conjunto de Botones]------
    localActionPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
    localActionPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    localActionPanel.add(yearPanel);
    localActionPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    localActionPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new ReportFilterAction(this))));
    // An empty label taking the full remaining width pushes the toggle button to the far right.
    localActionPanel.add(new JLabel(), "width 100%");
    localActionPanel.add(
        GuiUtils.reporteForm(
            new JToggleButton(
                new SplitPaneToggleAction(
                    this,
                    (JSplitPane) getSplitPane(),
                    getTopComponent(),
                    getBottomComponent()))),
        "align right");

    return localActionPanel;
  }

  /**
   * Builds the XML and copy buttons, then the PDF open, PDF delete and row delete buttons. It
   * hands this new panel to the base in place of the filterPanel argument.
   */
  protected JPanel buildToolPanel(JPanel filterPanel) {
    JPanel localActionPanel = new JPanel(new MigLayout("insets 0 30 0 0"));
    localActionPanel.add(
        GuiUtils.reporteForm(
            GuiUtils.createButton(new RetencionPagoEmitidoXmlAction(this))));
    localActionPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new SaveXmlAction(this)))
    );
    localActionPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new CopyAction(this))));
    localActionPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");

    localActionPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new OpenPdfAction(this))));
    localActionPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new DeletePdfAction(this)))
    );
    localActionPanel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
    localActionPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    return super.buildToolPanel(localActionPanel);
  }

  /**
   * Reads the selection before asking for confirmation, and any answer other than OK returns
   * without deleting. Rows are removed one at a time, first from storage and then from the table
   * model, so an exception partway leaves the earlier rows already deleted.
   */
  protected void delete() {
    final List<RetencionPagoEmitidoDto> selection = getSelectedDtos();
    int option =
        JOptionPane.showConfirmDialog(
            getParentWindow(),
            "¿Desea eliminar los cfdis seleccionados?",
            "Confirmación",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE);
    if (option != JOptionPane.OK_OPTION) return;
    for (RetencionPagoEmitidoDto dto : selection) {
      getRepository().deleteRetencion(dto.getId());
      getPojoTable().getPojoModel().deletePojo(dto);
    }
  }

  /**
   * A null result from the chooser returns before anything starts. The progress dialog is created
   * before the thread so it can be handed to ImportTask, and it is shown only after the thread
   * named ImportThread has started.
   */
  final void importCfdis() {
    File[] files = FileChooserUtils.chooseFiles(getParentWindow());
    if (files == null) return;
    final List<File> xmls = Arrays.asList(files);
    final ProgressDialog progressDialog = new ProgressDialog(getParentWindow());
    Thread thread = new Thread(new ImportTask(this, progressDialog, xmls));
    thread.setName("ImportThread");
    thread.start();
    progressDialog.show("Importación de CFDI's", "Importación de CFDI's Emitidos");
  }

  /**
   * Both dialogs must be accepted before anything runs: first the stamping confirmation, whose
   * isStamping choice is passed to the task, then the import options. The shared text dialog is
   * then titled, shown and handed to the task together with the options.
   */
  final void importRetenciones() {
    final ConfirmStampDialog confirmDialog =
        new ConfirmStampDialog(getParentWindow(), false);
    if (!confirmDialog.isConfirmed()) return;
    final boolean doStamp = confirmDialog.isStamping();
    final ImportOptionsDialog optionsDialog =
        new ImportOptionsDialog(getParentWindow());

    if (!optionsDialog.isAccepted()) return;

    // trimToNull yields null for a missing or blank config value, so the task receives either a
    // trimmed path or null.
    String path =
        StringUtils.trimToNull(getService().getConfigValue("__004__"));

    if (importDialog == null) {
      importDialog = new TextDialog(getParentWindow());
    }

    importDialog.setTitle("Importación");
    importDialog.setHeader("Importación de Retenciones Emitidas");
    importDialog.showText("Proceso de Importación de Retenciones Emitidas");
    final TextDialog _importDialog = importDialog;

    Thread thread =
        new Thread(
            new ImportEmitidosTask(
                this, optionsDialog, _importDialog, doStamp, path));
    thread.setName("ImportDesdeEmitidosThread");
    thread.start();
    _importDialog.clear();
  }

  private void notImplemented(boolean doStamp) {
    throw new RuntimeException("Pendiente de Implementar");
  }

  /**
   * Needs a selected row, since dto is used without a check. The XML is looked up through the
   * company's file cache, and a copy named from the UUID with an "xml" extension is opened.
   */
  final void downloadXml() {
    RetencionPagoEmitidoDto dto = getSelectedDto();
    File mainFile =
        DocumentFileCache.getXmlFileForCompany(
            getCompany(), dto.getXmlId(), getService());
    DocumentFileCache.openCopy(
        mainFile, DocumentFileCache.joinName(dto.getUuid(), "xml"));
  }

  /**
   * Resolves the PDF from the company RFC, the row id and its UUID, then opens the file with
   * GuiUtils.openFile.
   */
  final void openPdf() {
    RetencionPagoEmitidoDto dto = getSelectedDto();
    File mainFile =
        DocumentFileCache.getPdfFileByUuid(
            getService(), getCompany().getRfc(), dto.getId(), dto.getUuid());
    GuiUtils.openFile(mainFile);
  }

  /**
   * Asks for a printer once, then silently prints the PDF of each selected row on that printer.
   * Cancelling the dialog returns null and nothing is printed.
   */
  final void printPdfs() {
    PrintRequestAttributeSet patts = new HashPrintRequestAttributeSet();
    patts.add(MediaSizeName.ISO_A4);
    patts.add(new Copies(1));
    patts.add(Sides.ONE_SIDED);
    patts.add(Finishings.STAPLE);
    // Lists only services that accept an auto-detected input stream and preselects the default
    // printer. The dialog has no parent, sits at screen position 200,200 and starts with A4, one
    // copy, one side and staple chosen.
    PrintService printService =
        ServiceUI.printDialog(
            null,
            200,
            200,
            PrintServiceLookup.lookupPrintServices(
                DocFlavor.INPUT_STREAM.AUTOSENSE, null),
            PrintServiceLookup.lookupDefaultPrintService(),
            DocFlavor.INPUT_STREAM.AUTOSENSE,
            patts);

    if (printService == null) return;

    try {
      for (RetencionPagoEmitidoDto dto : getSelectedDtos()) {
        // A row whose xmlId is not above 0 throws here. The outer catch wraps the error in a
        // RuntimeException, so rows before it are already printed and the rest are skipped.
        Assert.isTrue(dto.getXmlId() > 0, "Algún CFDI no ha sido timbrado");
        PDDocument doc = null;
        try {
          final File mainFile =
              DocumentFileCache.getPdfFileByUuid(
                  getService(),
                  getCompany().getRfc(),
                  dto.getId(),
                  dto.getUuid());
          // Each PDF gets a fresh PrinterJob bound to the chosen service. The document is closed
          // in finally even when printing fails, and a close error is swallowed so it cannot
          // replace the print outcome.
          doc = PDDocument.load(mainFile);
          PrinterJob printJob = PrinterJob.getPrinterJob();
          printJob.setPrintService(printService);
          doc.silentPrint(printJob);
        } finally {
          if (doc != null) {
            try {
              doc.close();
            } catch (IOException e) {
              // Ignorar este error
            }
          }
        }
      }

    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Acts on the single selected row. It clears the row's stored PDF status through the service
   * before removing the cached file by RFC and UUID, then tells the user the PDF is gone.
   */
  final void deletePdf() {
    RetencionPagoEmitidoDto dto = getSelectedDto();
    getService().clearPdfStatus(dto.getId());

    DocumentFileCache.deletePdfFile(getCompany().getRfc(), dto.getUuid());

    JOptionPane.showMessageDialog(
        getParentWindow(), "El PDF ha sido eliminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
  }

  private void resetSums(boolean doStamp) {
  }

  @Override
  public void columnsChanged(List<PojoColumn> columns) {
    // A MapValueColumn is saved under property plus key, e.g. property "total" with key "X" becomes
    // "totalX". Other columns are saved under the bare property.
    Map<String, Boolean> values = new HashMap<String, Boolean>();
    for (PojoColumn column : columns) {
      if (column instanceof MapValueColumn) {
        MapValueColumn mapped = (MapValueColumn) column;
        values.put(mapped.getProperty() + mapped.getKey(), mapped.isEnabled());
      } else {
        values.put(column.getProperty(), column.isEnabled());
      }
    }
    // The whole map is saved under ENTITY_NAME, the key createTable reads when the table is built
    // again.
    getRepository().saveColumns(ENTITY_NAME, values);
  }
}
