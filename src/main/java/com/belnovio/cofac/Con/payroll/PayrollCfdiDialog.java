/*
 * Shows the payroll CFDIs of one payroll calculation in two tabs, current and cancelled, and runs
 * actions on the rows selected there. createContent loads both lists through queryService, wraps
 * each in a GlazedLists FilterList driven by a text field, and adds a row of action buttons, each
 * built with this dialog. Stamping, emailing and cancelling hand the current-tab selection to a
 * background task and show the shared progressDialog. Editing and manual XML assignment write
 * through stampingService and then refresh the edited rows in place. The open, save, print and
 * delete methods check the selected tab index to decide which table's selection to read.
 */
package com.belnovio.cofac.Con.payroll;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.aux.catalog.CancelReasonCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.Con.dialogs2.PermissionDialog;
import com.belnovio.cofac.dialogs.XmlFileSelectionDialog;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.partidas.table.CellColorer;
import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Window;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.util.Assert;

/**
 * Dialog para administrar los Cfdis de un cálculo de nómina
 */
public class PayrollCfdiDialog extends FormDialog {
  /**
   * Collaborators fixed by the constructor: service supplies the company id used for caching and
   * exports, settings the global formats, company and permission checks, queryService the reads,
   * and stampingService the metadata and XML writes.
   */
  AppContext service;
  DataAccess settings;
  CatalogoDao queryService;
  RecordService stampingService;
  /**
   * calculo supplies the id used to load the current CFDIs, and the year, period and periodicity
   * used to find cancelled ones.
   */
  CalculoNominaDto calculo;

  JTextField vigentesFilter;
  /**
   * Unfiltered source list of current CFDIs. The table reads a FilterList view of it, so its size
   * stays the full count whatever is typed in vigentesFilter.
   */
  EventList<CfdiNominaDto> eventos;
  PojoTable<CfdiNominaDto> vigentesTable;

  JTextField canceladosFilter;
  PojoTable<CfdiCanceladoNominaDto> canceladosTable;

  JTabbedPane tabs;

  /**
   * Created on first use by editSelectedCfdis and reused by every later edit.
   */
  ModificarPagoDialog seriesDialog;
  /**
   * A single progress dialog, created lazily and shared by stamping, emailing and cancelling; each
   * caller sets its own titles before showing it.
   */
  TextAreaDialog progressDialog;

  public PayrollCfdiDialog(
      Window win,
      AppContext service,
      DataAccess settings,
      CatalogoDao queryService,
      RecordService stampingService,
      CalculoNominaDto calculo) {
    // Only stores collaborators and sets texts; no data is loaded here, because the queries run in
    // createContent.
    super(win);
    this.service = service;
    this.settings = settings;
    this.queryService = queryService;
    this.stampingService = stampingService;
    this.calculo = calculo;

    setTitle("CFDI's del Nómina");
    setFormTitle("CFDI's de Nómina");
    // The description joins the period, formatted with TwoDigitsFormat, with the calculation's
    // year and periodicity.
    setFormDescription(
        "Periodo "
            + FormatUtils.TwoDigitsFormat.format(calculo.getPeriodo())
            + ", del "
            + calculo.getAnio()
            + " "
            + calculo.getPeriodicidad());
  }

  /**
   * Queries both lists, builds the two filtered tables and the button row, and returns a panel
   * laid out top to bottom as buttons, tabs and close button.
   */
  @Override
  protected JComponent createContent() {
    // Creamos la lista y tabla de partidas
    List<CfdiNominaDto> list =
        queryService.listCfdisNominaPorIndice(calculo.getId());

    // Cancelled CFDIs are selected by year, period and periodicity rather than by calculo's id, so
    // they are not tied to this calculation record.
    List<CfdiCanceladoNominaDto> canceladosList =
        queryService.findCfdisCancelados(
            CollectionUtils.toList(
                new Filter[] {
                  FilterFactory.eq("e.anio", Integer.valueOf(calculo.getAnio())),
                  FilterFactory.eq("e.periodo", Integer.valueOf(calculo.getPeriodo())),
                  FilterFactory.eq("e.periodicidad", calculo.getPeriodicidad())
                }),
            null,
            -1,
            -1);

    // Columnas de la tabla de vigentes
    PojoColumn[] columns =
        new PojoColumn[] {
          new DefaultPojoColumn(
              "empleadoNumero", "No Empleado", "Número de empleado"),
          new DefaultPojoColumn("personaNombre", "Empleado", "Nombre del empleado"),
          new DefaultPojoColumn(
              "diasPagados",
              "Días",
              "Días pagados",
              CellRendererFactory.of(FormatUtils.MillionFormatFourDigits)),
          new DefaultPojoColumn(
              "antiguedad",
              "Antigüedad",
              "Antiguedad en semanas",
              CellRendererFactory.of(FormatUtils.MillionFormat)),
          new DefaultPojoColumn(
              "serie", "Serie", "Serie a utilizar para obtener el folio interno"),
          new DefaultPojoColumn(
              "fechaPago",
              "Pago",
              "Fecha de pago",
              CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
          new DefaultPojoColumn("formaPago", "Forma", "Forma de pago"),
          new DefaultPojoColumn("condicionesPago", "Condiciones", "Condiciones de pago"),
          new DefaultPojoColumn("metodoPago", "Método", "Método de pago"),
          new DefaultPojoColumn("ingresoModalidad", "Versión", "Versión de CFDI"),
          new DefaultPojoColumn("ingresoFolio", "Folio", "Folio Interno"),
          new DefaultPojoColumn(
              "importe",
              "Importe",
              "Monto total pagado al empleado",
              CellRendererFactory.of(FormatUtils.MillionFormat)),
          new DefaultPojoColumn("ingresoUuid", "UUID", "Folio Fiscal"),
          new DefaultPojoColumn("ingresoEnviado", "Enviado", "Email a donde se envió el CFDI")
        };

    // Vigentes Tab
    vigentesFilter = GuiUtils.createTextField();
    // Kept in a field because cancelSelected compares its size with the selection size.
    eventos = GlazedLists.eventList(list);
    // The filterator searches exactly the property names of the displayed columns, so typed text
    // is matched against what the user can see in each row.
    BeanTextFilterator filterator =
        new BeanTextFilterator(
            CfdiNominaDto.class,
            Stream.of(columns).map(x -> x.getProperty()).toArray(String[]::new));
    FilterList<CfdiNominaDto> filtroEventos = new FilterList<>(eventos);
    // TextComponentMatcherEditor re-filters as the text changes. The table is fed from the
    // FilterList, so it shows only matching rows while eventos keeps all of them.
    filtroEventos.setMatcherEditor(new TextComponentMatcherEditor<>(vigentesFilter, filterator));
    vigentesTable =
        new PojoTable<>(
            new DataSourceTableModel(
                CfdiNominaDto.class,
                new EventListPojoDataSource<>(filtroEventos),
                columns),
            false,
            true);
    // Multiple selection is needed because editing, stamping, emailing, cancelling, saving and
    // printing all work on getSelectedPojos.
    vigentesTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    Color stampedColor = new Color(0xffcc66);
    Color unstampedColor = new Color(0x99ff99);
    // The row colorer receives this dialog together with both colours.
    vigentesTable.setCellColorer(new PayrollRowColorer(this, stampedColor, unstampedColor));

    // Cancelados Tab
    // cancelados es otra tabla que va a tener otros datos de los CFDIs
    // que fueron cancelados
    PojoColumn[] columnscancel =
        new PojoColumn[] {
          new DefaultPojoColumn(
              "empleadoNumero", "No Empleado", "Número de empleado"),
          new DefaultPojoColumn("personaNombre", "Empleado", "Nombre del empleado"),
          new DefaultPojoColumn("ingresoFolio", "Folio", "Folio Interno"),
          new DefaultPojoColumn(
              "ingresoTotal",
              "Importe",
              "Monto total del CFDI",
              CellRendererFactory.of(FormatUtils.MillionFormat)),
          new DefaultPojoColumn("ingresoUuid", "UUID", "Folio Fiscal"),
          new DefaultPojoColumn(
              "cancelacion",
              "Cancelación",
              "Fecha de cancelación",
              CellRendererFactory.of(LocalDateUtils.FullDateTimeFormat)),
          new DefaultPojoColumn("cancelo", "Canceló", "Persona que canceló el CFDI"),
          new DefaultPojoColumn("motivo", "Motivo", "Motivo de cancelación"),
          new DefaultPojoColumn("ingresoEnviado", "Enviado", "Email a donde se envió el CFDI")
        };
    canceladosFilter = GuiUtils.createTextField();
    EventList<CfdiCanceladoNominaDto> canceladosEventos = GlazedLists.eventList(canceladosList);
    // Same filtering setup as the current tab, keyed to the cancelled columns and
    // canceladosFilter.
    BeanTextFilterator canceladosFilterator =
        new BeanTextFilterator(
            CfdiCanceladoNominaDto.class,
            Stream.of(columnscancel).map(x -> x.getProperty()).toArray(String[]::new));
    FilterList<CfdiCanceladoNominaDto> filtroCanceladosEventos = new FilterList<>(canceladosEventos);
    filtroCanceladosEventos.setMatcherEditor(new TextComponentMatcherEditor<>(canceladosFilter, canceladosFilterator));
    canceladosTable =
        new PojoTable<>(
            new DataSourceTableModel(
                CfdiCanceladoNominaDto.class,
                new EventListPojoDataSource<>(filtroCanceladosEventos),
                columnscancel),
            false,
            true);
    canceladosTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Cancelled rows get one fixed colour pair instead of the per-row colorer used on the current
    // tab.
    canceladosTable.setCellColorer(new CellColorer(Color.black, new Color(0xff6666)));

    // Panel para los filtros y la tabla
    // Vigentes
    JPanel vigentesfilterpanel = new JPanel(new MigLayout("insets 5", "[fill,grow]", "[]3[fill,grow]"));
    vigentesfilterpanel.add(vigentesFilter, "growx, wrap");
    vigentesfilterpanel.add(new JScrollPane(vigentesTable), "grow, wrap");

    // Cancelados
    JPanel canceladosfilterpanel = new JPanel(new MigLayout("insets 5", "[fill,grow]", "[]3[fill,grow]"));
    canceladosfilterpanel.add(canceladosFilter, "growx, wrap");
    canceladosfilterpanel.add(new JScrollPane(canceladosTable), "grow, wrap");

    // JTabbedPanel
    tabs = new JTabbedPane();
    // Tab order matters. openXml, openPdf, the save methods and the print method treat index 0 as
    // current and any other index as cancelled, while deleteSelectedPdf checks 0 and 1 explicitly.
    tabs.addTab(
        "CFDI's Vigentes",
        ResourceUtils.getImage("com/famfamfam/silk/award_star_gold_1.png"),
        vigentesfilterpanel);
    tabs.addTab(
        "CFDI's Cancelados",
        ResourceUtils.getImage("com/famfamfam/silk/cancel.png"),
        canceladosfilterpanel);

    // Botones de acción
    JPanel buttonpanel = new JPanel();
    buttonpanel.setLayout(new BoxLayout(buttonpanel, BoxLayout.X_AXIS));
    buttonpanel.add(GuiUtils.reporteForm(new JButton(new ModifyPaymentAction(this))));
    buttonpanel.add(Box.createHorizontalStrut(10));
    buttonpanel.add(GuiUtils.reporteForm(new JButton(new StampAction(this))));
    buttonpanel.add(Box.createHorizontalStrut(10));
    buttonpanel.add(GuiUtils.reporteForm(new JButton(new SendEmailAction(this))));
    buttonpanel.add(Box.createHorizontalStrut(10));
    buttonpanel.add(GuiUtils.reporteForm(new JButton(new CancelCalcAction(this))));
    buttonpanel.add(Box.createHorizontalStrut(10));
    buttonpanel.add(GuiUtils.reporteForm(new JButton(new XmlDropDownMenuAction(this))));
    buttonpanel.add(Box.createHorizontalStrut(10));
    buttonpanel.add(GuiUtils.reporteForm(new JButton(new PdfActionMenu(this))));

    // Constraints for main panel
    JPanel mainpanel =
        new JPanel(new MigLayout("insets 10", "[800,grow]", "[]3[300,grow]3[]"));
    mainpanel.add(buttonpanel, "wrap"); // Botones
    mainpanel.add(tabs, "grow,wrap"); // Pestanias
    mainpanel.add(createCloseOnlyPanel(), "growx 0, al c"); // Cerrar
    return mainpanel;
  }

  /**
   * Package-private accessors; the action methods below read tabs and selections through them.
   */
  final JTabbedPane getTabs() {
    return tabs;
  }

  final PojoTable<CfdiNominaDto> getVigentesTable() {
    return vigentesTable;
  }

  final PojoTable<CfdiCanceladoNominaDto> getCanceladosTable() {
    return canceladosTable;
  }

  /**
   * Edita los cfdis seleccionados con los datos específicos como series, forma de pago, etc.
   */
  final void editSelectedCfdis() {
    // Built once, so every later edit shows the same dialog instance.
    if (seriesDialog == null) {
      seriesDialog = new ModificarPagoDialog(this, queryService);
    }

    // A false result ends the edit with nothing saved, and the selection is read only after the
    // user confirms.
    if (seriesDialog.showForNew()) {
      List<CfdiNominaDto> dtos = getVigentesTable().getSelectedPojos();
      List<Integer> ids = new ArrayList<>();
      for (CfdiNominaDto dto : dtos) {
        ids.add(dto.getId());
      }

      // Any of these values may be the <Utilizar Actual> marker, which the checks below treat as
      // "keep the row's current value".
      String serie = seriesDialog.getSerie();
      String forma = seriesDialog.getFormaPago();
      String condiciones = seriesDialog.getCondiciones();
      String metodo = seriesDialog.getMetodoPago();
      String cuenta = seriesDialog.getCuenta();

      // Realizamos las actualizaciones correspondientes
      stampingService.saveNominaMetadatos(ids, serie, forma, condiciones, metodo, cuenta);
      // The server call gets every value, markers included, but locally only real values are
      // copied. For example, serie "B" with every other field left at the marker changes only the
      // Serie column of each selected row before updatePojo repaints it.
      for (CfdiNominaDto dto : dtos) {
        // Si se proporcionó la serie actualizamos
        if (!"<Utilizar Actual>".equals(serie)) dto.setSerie(serie);
        if (!"<Utilizar Actual>".equals(forma)) dto.setFormaPago(forma);
        if (!"<Utilizar Actual>".equals(condiciones)) dto.setCondicionesPago(condiciones);
        if (!"<Utilizar Actual>".equals(metodo)) dto.setMetodoPago(metodo);
        if (!"<Utilizar Actual>".equals(cuenta)) dto.setCuentaPago(cuenta);

        // Y actualizamos la tabla
        getVigentesTable().getPojoModel().updatePojo(dto);
      }
    }
  }

  /**
   * Asigna un archivo xml existente para el CFDI seleccionado y actualiza la tabla de forma
   * inmediata
   */
  final void assignXmlManually() {
    // More than one selected row is rejected, since the chosen file is assigned to a single CFDI.
    List<CfdiNominaDto> dtos = getVigentesTable().getSelectedPojos();
    if (dtos.size() > 1)
      throw new RuntimeException("Para la asignación manual solo se requiere un CFDI seleccionado");

    CfdiNominaDto cfdi = dtos.get(0);
    // ingresoId 0 means the income record does not exist yet, and the XML is sent under that id,
    // so stamping has to create it first.
    if (cfdi.getIngresoId() == 0)
      throw new RuntimeException("El CFDI seleccionado no ha generado el registro, debe ejecutar timbrar sin asignación manual");

    // Launch the modal dialog
    XmlFileSelectionDialog dialog = new XmlFileSelectionDialog(this);
    // A false result means no file was chosen, and nothing is read or changed.
    if (dialog.showDialog()) {
      File file = dialog.getFile();
      byte[] data = null;
      CrearXmlCfdi result;
      // The whole file is read into memory and sent in one call. An IOException is printed and
      // rethrown unchecked, leaving the row untouched.
      try {
        // Obtenemos un array de bytes
        byte[] bytes = FileUtils.readFileToByteArray(file);

        // Enviamos en una sola llamada
        result = stampingService.buildCfdiXml(cfdi.getIngresoId(), bytes);
      } catch (IOException ex) {
        ex.printStackTrace();
        throw new RuntimeException(ex);
      }

      // Only the XML id and UUID from the response are copied back, then the row is refreshed, so
      // openXml and the save methods now see it as stamped.
      cfdi.setIngresoXmlId(result.getXmlId());
      cfdi.setIngresoUuid(result.getUuid());
      getVigentesTable().getPojoModel().updatePojo(cfdi);
    }
  }

  /** Timbra los recibos seleccionados en un hilo aparte, mostrando el progreso en un dialogo */
  final void timbrarSelected() {
    // Two counts over the selection: stampcount is rows with no income record (ingresoId 0), and
    // checkcount is rows with no XML (ingresoXmlId 0).
    List<CfdiNominaDto> selectedPojos = getVigentesTable().getSelectedPojos();
    long stampcount =
        selectedPojos.stream().filter(x -> x.getIngresoId() == 0).count();
    long checkcount =
        selectedPojos.stream().filter(x -> x.getIngresoXmlId() == 0).count();

    // Example: three rows, one with both ids 0, one with an income id but XML id 0, and one fully
    // stamped, give stampcount 1 and checkcount 2, so the work continues. If all three had an XML,
    // checkcount would be 0 and it stops here.
    if (checkcount == 0) {
      throw new RuntimeException("No existen recibos pendientes de timbrar");
    }

    // Buscamos los registros cancelados del mismo periodo
    // con el motivo indicado, agrupados por empleado
    Map<Integer, List<CfdiCanceladoNominaDto>> cancelados = Collections.emptyMap();

    // Solo cuando hay recibos que aun no generan su registro de ingreso
    if (stampcount > 0) {
      // Only cancelled receipts of this period with the ISSUED_WITH_ERRORS_RELATED reason are
      // fetched, grouped into lists keyed by employee id. When every selected row already has an
      // income record, the task gets the empty map instead.
      cancelados =
          queryService
              .findCfdisCancelados(
                  CollectionUtils.toList(
                      new Filter[] {
                        FilterFactory.eq("e.anio", Integer.valueOf(calculo.getAnio())),
                        FilterFactory.eq("e.periodo", Integer.valueOf(calculo.getPeriodo())),
                        FilterFactory.eq("e.periodicidad", calculo.getPeriodicidad()),
                        FilterFactory.eq(
                            "e.motivo",
                            CancelReasonCatalog.ISSUED_WITH_ERRORS_RELATED.getName())
                      }),
                  null,
                  -1,
                  -1)
              .stream()
              .collect(Collectors.groupingBy(x -> x.getEmpleadoId()));
    }

    // Holds whichever map was chosen, empty or grouped, for the task constructor.
    final Map<Integer, List<CfdiCanceladoNominaDto>> finalref = cancelados;
    // if we are here, then at least we have something to do
    // Procesamos el cálculo
    if (progressDialog == null) {
      progressDialog = new TextAreaDialog(this);
    }
    // Titles are set on every run because the same dialog is reused by emailing and cancelling.
    progressDialog.setTitle("Timbrado de Nómina");
    progressDialog.setFormTitle("Timbrado de Nómina");
    // The description uses the calculation's employee count, not the size of the selection.
    progressDialog.setFormDescription(
        "Ejecutando el proceso de timbrado de nómina para " + calculo.getEmpleados() + " empleados");
    TextAreaDialog dialog = progressDialog;
    // The task receives the whole selection, stamped rows included, plus the map. The thread
    // starts before resetAndShow, so the work is already running when the dialog appears.
    Thread t = new Thread(new StampNominaTask(this, dialog, selectedPojos, finalref));
    t.setName("TimbrarCalculoNominaThread");
    t.start();
    dialog.resetAndShow();
  }

  final void sendSelectedByEmail() {
    List<CfdiNominaDto> cfdis = getVigentesTable().getSelectedPojos();
    // Every selected row must have an XML, so one unstamped row rejects the whole send. An empty
    // selection gives a count of 0 and passes.
    long certcount =
        cfdis.stream().filter(x -> x.getIngresoXmlId() == 0L).count();

    if (certcount > 0) {
      throw new RuntimeException("No todos los CFDIs están timbrados");
    }

    // Seleccionamos la cuenta de correo desde la cual vamos a enviar
    int correoId = CfdiReportUtils.selectCorreoAccountId(settings, service, this);
    // selectCorreoAccountId returns -1 when the user backs out, which ends the send before any
    // dialog or thread is created.
    if (correoId == -1) {
      return; // The user wants to exit
    }

    // Inicia el envío por correo de cada nómina seleccionada con
    // su receptor correspondiente
    if (progressDialog == null) {
      progressDialog = new TextAreaDialog(this);
    }
    progressDialog.setTitle("Envio de Correo");
    progressDialog.setFormTitle("Envio de Correo");
    progressDialog.setFormDescription("Envio de comprobantes al correo electrónico");
    TextAreaDialog dialog = progressDialog;
    // Same pattern as stamping: reuse progressDialog, start SendNominaTask with the chosen account
    // on its own thread, then show the dialog.
    Thread t = new Thread(new SendNominaTask(this, cfdis, dialog, correoId));
    t.setName("SendFilesThread");
    t.start();
    dialog.resetAndShow();
  }

  final void cancelSelected() {
    List<CfdiNominaDto> selectedPojos = getVigentesTable().getSelectedPojos();
    // eventos holds every current CFDI, filtered or not, so only a selection of all of them is
    // refused; the whole calculation must be cancelled through the calculation's own Cancelar.
    if (eventos.size() == selectedPojos.size())
      throw new RuntimeException(
          "No se pueden cancelar todos los CFDI's desde aquí, en su lugar utilice la función Cancelar sobre el cálculo");

    // Contamos los cfdis que ya fueron timbrados
    long count =
        selectedPojos.stream().filter(x -> x.getIngresoXmlId() > 0).count();

    // motive stays null when no selected row is stamped, so the task gets null for cancellations
    // of unstamped rows only.
    String motive = null;
    // Stamped rows (ingresoXmlId above 0) require the special cancellation permission and a
    // reason. For example, two selected rows where one has an XML take this branch, while two
    // unstamped rows only get a yes/no prompt.
    if (count > 0) {
      // Solicitamos el permiso para cancelar un recibo emitido
      PermissionDialog pd =
          new PermissionDialog(
              this, settings, "ROL_COMPROBANTES_ESPECIAL_CANCELAR_CFDIS_EMITIDOS");
      pd.setFormTitle("Permiso para Cancelar CFDIs Emitidos");
      // A failed permission check ends the method before any reason is asked.
      if (!pd.checkLicense()) return; // Error por el usuario

      // solicitamos el motivo de la cancelación
      CancelMotiveDialog cmd = new CancelMotiveDialog(this, queryService);
      // Declining the reason dialog ends the cancellation with nothing started.
      if (!cmd.isConfirmed()) return; // El usuario canceló la cancelación
      motive = cmd.getSelectedMotive();
    } else {
      // Si quieren cancelar
      int res =
          JOptionPane.showConfirmDialog(
              this,
              "¿Desea cancelar el/los CFDI's seleccionado/s?",
              "Confirmación",
              JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.WARNING_MESSAGE);
      // Any answer but OK, including closing the prompt, aborts without starting a task.
      if (res != JOptionPane.OK_OPTION) {
        return;
      }
    }

    // Inicia la cancelación de cada nómina seleccionada
    final String motivefinal = motive;
    if (progressDialog == null) {
      progressDialog = new TextAreaDialog(this);
    }
    progressDialog.setTitle("Cancelación de Timbrado");
    progressDialog.setFormTitle("Cancelación de Timbrado");
    progressDialog.setFormDescription(
        "Cancelando el timbrado de nómina para " + selectedPojos.size() + " empleados");
    TextAreaDialog dialog = progressDialog;
    // The task gets the selection and the reason, or null, and runs on its own thread while the
    // shared progress dialog is shown.
    Thread t = new Thread(new CancelPayrollTask(this, selectedPojos, dialog, motivefinal));
    t.setName("CancelarTimbradoNominaThread");
    t.start();
    dialog.resetAndShow();
  }

  final void openXml() {
    int cfdiId = 0;
    String uuid = null;
    // Reads the single selected row of the visible tab. For the XML, the id that is checked is
    // ingresoXmlId.
    if (tabs.getSelectedIndex() == 0) {
      CfdiNominaDto dto = getVigentesTable().getSelectedPojo();
      cfdiId = dto.getIngresoXmlId();
      uuid = dto.getIngresoUuid();
    } else {
      CfdiCanceladoNominaDto dto = getCanceladosTable().getSelectedPojo();
      cfdiId = dto.getIngresoXmlId();
      uuid = dto.getIngresoUuid();
    }

    // 0 means no XML exists yet. Otherwise ReportCache supplies the file for that id and UUID, and
    // GuiUtils opens it.
    if (cfdiId == 0) throw new RuntimeException("El CFDI no ha sido timbrado");
    File xml = ReportCache.cachedXmlFile(queryService, cfdiId, uuid);
    GuiUtils.openFile(xml);
  }

  /** Guarda los XMLs del sistema en el folder seleccionado */
  final void saveXmlFiles() {
    // Both branches follow the same steps; they differ only in which table is read and which
    // export call is made.
    if (tabs.getSelectedIndex() == 0) {
      // Rows are checked before the folder chooser opens: Spring's Assert.isTrue throws
      // IllegalArgumentException at the first row without an XML.
      List<CfdiNominaDto> dtos = getVigentesTable().getSelectedPojos();
      // Todos los CFDIs deben estar timbrados
      for (CfdiNominaDto dto : dtos)
        Assert.isTrue(dto.getIngresoXmlId() > 0, "Algunos CFDI's no han sido timbrados");

      // Podemos guardar
      File dest =
          FileChooserHelper.chooseDirectory(this, "AdministracionCalculoNominaCfdisDialog");
      // null means the chooser was cancelled, and nothing is exported.
      if (dest == null) return;

      // Verificamos y obtenemos los formatos que serán utilizados (puede haber resolución por
      // empresa)
      String formato = StringUtils.trimToEmpty(settings.findNameToken("__1112__"));
      // The content format may end up empty, but the name format is required: trimToNull turns a
      // blank value into null, which aborts before any file is written.
      String nombrefmt = StringUtils.trimToNull(settings.findNameToken("__1113__"));
      if (nombrefmt == null) throw new RuntimeException("El formato para el nombre no ha sido definido");
      // sobreescribe globales con los locales de la empresa?
      if (queryService.existePorClave("__065__")) {
        // When the company key exists, both formats are replaced by the company's own, even if the
        // company content format is blank, and the name format is checked again.
        formato = StringUtils.trimToEmpty(queryService.nombrePorClave("__066__"));
        nombrefmt = StringUtils.trimToNull(queryService.nombrePorClave("__067__"));
        if (nombrefmt == null)
          throw new RuntimeException(
              "La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
      }

      // Exportamos los archivos de cada CFDI
      EmpresaDto empresa = settings.findEmpresa(service.getEmpresaId());
      // Each selected row is exported to the chosen folder with trailing flags true, false;
      // savePdfFiles passes false, true instead.
      for (CfdiNominaDto dto : dtos) {
        CfdiReportUtils.exportNomina(
            empresa, calculo, dto, service, queryService, dest, formato, nombrefmt, true, false);
      }

      // Listo, mostramos al usuario
      JOptionPane.showMessageDialog(this, "Los archivos han sido guardados", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    } else {
      // Cancelled tab: same checks and format lookup, exported through exportNominaCancelada.
      List<CfdiCanceladoNominaDto> dtos = getCanceladosTable().getSelectedPojos();
      // Todos los CFDIs deben estar timbrados
      for (CfdiCanceladoNominaDto dto : dtos)
        Assert.isTrue(dto.getIngresoXmlId() > 0, "Algunos CFDI's no han sido timbrados");

      // Podemos guardar
      File dest =
          FileChooserHelper.chooseDirectory(this, "AdministracionCalculoNominaCfdisDialog");
      if (dest == null) return;

      // Verificamos y obtenemos los formatos que serán utilizados (puede haber resolución por
      // empresa)
      String formato = StringUtils.trimToEmpty(settings.findNameToken("__1112__"));
      String nombrefmt = StringUtils.trimToNull(settings.findNameToken("__1113__"));
      if (nombrefmt == null) throw new RuntimeException("El formato para el nombre no ha sido definido");
      // sobreescribe globales con los locales de la empresa?
      if (queryService.existePorClave("__065__")) {
        formato = StringUtils.trimToEmpty(queryService.nombrePorClave("__066__"));
        nombrefmt = StringUtils.trimToNull(queryService.nombrePorClave("__067__"));
        if (nombrefmt == null)
          throw new RuntimeException(
              "La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
      }

      // Exportamos los archivos de cada CFDI
      EmpresaDto empresa = settings.findEmpresa(service.getEmpresaId());
      for (CfdiCanceladoNominaDto dto : dtos) {
        CfdiReportUtils.exportNominaCancelada(
            empresa, calculo, dto, service, queryService, dest, formato, nombrefmt, true, false);
      }

      // Listo, mostramos al usuario
      JOptionPane.showMessageDialog(this, "Los archivos han sido guardados", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }
  }

  final void openPdf() {
    int cfdiId = 0;
    String uuid = null;
    if (tabs.getSelectedIndex() == 0) {
      CfdiNominaDto dto = getVigentesTable().getSelectedPojo();
      // Unlike openXml, this check uses ingresoId, so a PDF is requested as soon as the income
      // record exists.
      cfdiId = dto.getIngresoId();
      uuid = dto.getIngresoUuid();
    } else {
      CfdiCanceladoNominaDto dto = getCanceladosTable().getSelectedPojo();
      cfdiId = dto.getIngresoId();
      uuid = dto.getIngresoUuid();
    }
    // 0 means no income record. Otherwise ReportCache supplies the PDF keyed by company, income id
    // and UUID, and it is opened.
    if (cfdiId == 0) throw new RuntimeException("El recibo no ha generado su CFDI de ingreso");

    // Obtenemos el PDF y lo abrimos
    File pdf = ReportCache.cachedPdf(queryService, service.getEmpresaId(), cfdiId, uuid);
    GuiUtils.openFile(pdf);
  }

  /** Guarda los PDFs del sistema desde la tabla de vigentes o canceladas en el folder indicado */
  final void savePdfFiles() {
    // Same flow as saveXmlFiles, including the check that each row has an XML, but with the export
    // flags reversed to false, true.
    if (tabs.getSelectedIndex() == 0) {
      List<CfdiNominaDto> dtos = getVigentesTable().getSelectedPojos();
      // Todos los CFDIs deben estar timbrados
      for (CfdiNominaDto dto : dtos)
        Assert.isTrue(dto.getIngresoXmlId() > 0, "Algunos CFDI's no han sido timbrados");

      // Podemos guardar
      File dest =
          FileChooserHelper.chooseDirectory(this, "AdministracionCalculoNominaCfdisDialog");
      if (dest == null) return;

      // Verificamos y obtenemos los formatos que serán utilizados (puede haber resolución por
      // empresa)
      String formato = StringUtils.trimToEmpty(settings.findNameToken("__1112__"));
      String nombrefmt = StringUtils.trimToNull(settings.findNameToken("__1113__"));
      if (nombrefmt == null) throw new RuntimeException("El formato para el nombre no ha sido definido");
      // sobreescribe globales con los locales de la empresa?
      if (queryService.existePorClave("__065__")) {
        formato = StringUtils.trimToEmpty(queryService.nombrePorClave("__066__"));
        nombrefmt = StringUtils.trimToNull(queryService.nombrePorClave("__067__"));
        if (nombrefmt == null)
          throw new RuntimeException(
              "La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
      }

      // Exportamos los archivos de cada CFDI
      EmpresaDto empresa = settings.findEmpresa(service.getEmpresaId());
      for (CfdiNominaDto dto : dtos) {
        CfdiReportUtils.exportNomina(
            empresa, calculo, dto, service, queryService, dest, formato, nombrefmt, false, true);
      }

      // Listo, mostramos al usuario
      JOptionPane.showMessageDialog(this, "Los archivos han sido guardados", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    } else {
      List<CfdiCanceladoNominaDto> dtos = getCanceladosTable().getSelectedPojos();
      // Todos los CFDIs deben estar timbrados
      for (CfdiCanceladoNominaDto dto : dtos)
        Assert.isTrue(dto.getIngresoXmlId() > 0, "Algunos CFDI's no han sido timbrados");

      // Podemos guardar
      File dest =
          FileChooserHelper.chooseDirectory(this, "AdministracionCalculoNominaCfdisDialog");
      if (dest == null) return;

      // Verificamos y obtenemos los formatos que serán utilizados (puede haber resolución por
      // empresa)
      String formato = StringUtils.trimToEmpty(settings.findNameToken("__1112__"));
      String nombrefmt = StringUtils.trimToNull(settings.findNameToken("__1113__"));
      if (nombrefmt == null) throw new RuntimeException("El formato para el nombre no ha sido definido");
      // sobreescribe globales con los locales de la empresa?
      if (queryService.existePorClave("__065__")) {
        formato = StringUtils.trimToEmpty(queryService.nombrePorClave("__066__"));
        nombrefmt = StringUtils.trimToNull(queryService.nombrePorClave("__067__"));
        if (nombrefmt == null)
          throw new RuntimeException(
              "La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
      }

      // Exportamos los archivos de cada CFDI
      EmpresaDto empresa = settings.findEmpresa(service.getEmpresaId());
      for (CfdiCanceladoNominaDto dto : dtos) {
        CfdiReportUtils.exportNominaCancelada(
            empresa, calculo, dto, service, queryService, dest, formato, nombrefmt, false, true);
      }

      // Listo, mostramos al usuario
      JOptionPane.showMessageDialog(this, "Los archivos han sido guardados", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * Imprime los PDFs del sistema desde la tabla de vigentes o canceladas, en la impresora
   * seleccionada
   */
  final void printSelectedPdfs() {
    // These attributes give the print dialog its initial choices: A4, one copy, one side, stapled.
    PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
    pras.add(MediaSizeName.ISO_A4);
    pras.add(new Copies(1));
    pras.add(Sides.ONE_SIDED);
    pras.add(Finishings.STAPLE);

    // ServiceUI.printDialog lists printers that accept auto-detected input streams and preselects
    // the default printer. It is shown at 200,200 with no owner window and returns null when
    // cancelled.
    PrintService ps =
        ServiceUI.printDialog(
            null,
            200,
            200,
            PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null),
            PrintServiceLookup.lookupDefaultPrintService(),
            DocFlavor.INPUT_STREAM.AUTOSENSE,
            pras);
    if (ps == null) {
      return; // User clicked cancel
    }

    try {
      // The printer is chosen once for all documents. Tab 0 prints the current selection, and any
      // other tab prints the cancelled selection.
      if (tabs.getSelectedIndex() == 0) {
        List<CfdiNominaDto> dtos = getVigentesTable().getSelectedPojos();
        for (CfdiNominaDto dto : dtos) {
          // Each PDF is loaded from the cache with PDFBox and printed by silentPrint on a new
          // PrinterJob bound to the chosen service, with no further dialog.
          PDDocument document = null;
          try {
            // Get the locally cached file
            document =
                PDDocument.load(
                    ReportCache.cachedPdf(
                        queryService, service.getEmpresaId(), dto.getIngresoId(), dto.getIngresoUuid()));

            PrinterJob printJob = PrinterJob.getPrinterJob();
            printJob.setPrintService(ps);
            document.silentPrint(printJob);
          } finally {
            // The document is closed even when printing fails, and an error while closing is
            // ignored so it cannot replace the original one.
            if (document != null) {
              try {
                document.close();
              } catch (IOException ex) {
              }
            }
          }
        }
      } else {
        List<CfdiCanceladoNominaDto> dtos = getCanceladosTable().getSelectedPojos();
        for (CfdiCanceladoNominaDto dto : dtos) {
          PDDocument document = null;
          try {
            // Get the locally cached file
            document =
                PDDocument.load(
                    ReportCache.cachedPdf(
                        queryService, service.getEmpresaId(), dto.getIngresoId(), dto.getIngresoUuid()));

            PrinterJob printJob = PrinterJob.getPrinterJob();
            printJob.setPrintService(ps);
            document.silentPrint(printJob);
          } finally {
            if (document != null) {
              try {
                document.close();
              } catch (IOException ex) {
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      // Any failure stops the loop and is rethrown unchecked; documents printed before it are not
      // undone.
      throw new RuntimeException(ex);
    }
  }

  /** Elimina el PDF del CFDI seleccionado */
  final void deleteSelectedPdf() {
    int opt =
        JOptionPane.showConfirmDialog(
            this,
            "¿Desea eliminar el pdf del CFDI seleccionado?",
            "Confirmación",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE);
    // Anything but OK leaves the cache untouched.
    if (opt != JOptionPane.OK_OPTION) return;

    if (getTabs().getSelectedIndex() == 0) {
      CfdiNominaDto dto = getVigentesTable().getSelectedPojo();
      // Only the locally cached PDF, found by company and UUID, is deleted; the table rows do not
      // change.
      ReportCache.deleteCachedPdf(service.getEmpresaId(), dto.getIngresoUuid());
    }

    if (getTabs().getSelectedIndex() == 1) {
      CfdiCanceladoNominaDto dto = getCanceladosTable().getSelectedPojo();
      ReportCache.deleteCachedPdf(service.getEmpresaId(), dto.getIngresoUuid());
    }

    // Shown after either branch.
    JOptionPane.showMessageDialog(this, "El PDF ha sido eliminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
  }
}
