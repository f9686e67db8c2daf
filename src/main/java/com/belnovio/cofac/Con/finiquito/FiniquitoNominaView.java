/*
 * Lists severance (finiquito) calculations in a paged Swing table, excluding rows flagged as
 * indemnization, and runs the toolbar actions that create, inspect, export, stamp, print, email
 * and cancel them. Search-panel filters, plus one fixed condition, go to the payroll service for
 * counting and loading each page. Each toolbar action gets this view and calls back into its
 * package-private methods, which mostly act on the selected rows. Long operations share one lazily
 * built modal progress dialog. Each starts a named background thread running a task that receives
 * that dialog, and only then shows the dialog.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.Con.dialogs2.PermissionDialog;
import com.belnovio.cofac.Con.payroll.CancelMotiveDialog;
import com.belnovio.cofac.Con.payroll.SavingsFundPanel;
import com.belnovio.cofac.Con.payroll.TerminationPayrollDialog;
import com.belnovio.cofac.facade.reports.TaxCalculationReport;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.aux.catalog.CancelReasonCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.RangeDateFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class FiniquitoNominaView extends PojoPagedPanel<CalculoFiniquitoDto> {

  /**
   * Built on first use by showCalculoDialog and reused after that, so its monospaced, non-wrapping
   * text area is set up only once.
   */
  TextAreaDialog reportDialog;
  /**
   * Shared by stamping, printing, emailing and cancelling. Whichever of those runs first builds
   * it, and later calls only retitle it, so its size and modality come from that first build.
   */
  TextAreaDialog progressDialog;

  public FiniquitoNominaView() {
    super(false, true);
  }

  @Override
  public String getTitle() {
    return "Nóminas » Cálculo de Finiquito";
  }

  @Override
  public String getDescription() {
    return "Realizar el cálculo de finiquito/liquidación de un empleado";
  }

  @Override
  protected boolean hasDoubleClickAction() {
    return false;
  }

  /**
   * The toolbar has four groups split by vertical separators: reset; calculate, consult, slip and
   * export; stamp, XML, PDF and email; and cancel. A filter toggle sits at the far right. Each
   * action receives this view so it can call back into the methods below.
   */
  @Override
  protected JPanel createButtonPanel(JPanel buttonPanel) {

    // A caller may pass an existing panel to extend; a fresh MigLayout panel with no insets is
    // made only when none is given.
    if (buttonPanel == null) {
      buttonPanel = new JPanel(new MigLayout("insets 0"));
    }

    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));

    buttonPanel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 5, gapright 5");

    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SeveranceAction(this))));

    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ConsultCalculoAction(this))));

    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PayrollSlipAction(this))));

    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportMenuAction(this))));

    buttonPanel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 5, gapright 5");

    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new StampAction(this))));

    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new XmlMenuAction2(this))));

    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PdfDropDownAction(this))));

    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendEmailDropDownAction2(this))));

    buttonPanel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 5, gapright 5");

    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelAction(this))));

    // An empty label sized to 100% width takes the spare space, which pushes the next toggle
    // button to the right edge in MigLayout.
    buttonPanel.add(new JLabel(), "width 100%");

    // The cast means the base panel's content component must be a JSplitPane, or building the
    // toolbar fails with ClassCastException. The toggle gets both the table and search panels so
    // it can switch the search panel's visibility inside that split.
    buttonPanel.add(
        GuiUtils.reporteForm(
            new JToggleButton(
                new NavigatorFilterAction(
                    this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))));

    return buttonPanel;
  }

  /**
   * Columns read bean properties of CalculoFiniquitoDto. The two ColumnBuilder columns also name
   * the query aliases used on export, and these match the aliases of the "No" and "Empleado"
   * filters in createFilters.
   */
  @Override
  protected PojoTable createTable() {

    PojoTable dataTable =
        new PojoTable(
            CalculoFiniquitoDto.class,
            new PojoColumn[] {
              new DefaultPojoColumn(
                  "creacion",
                  "Creación",
                  "Fecha de creación del finiquito",
                  CellRendererFactory.of(LocalDateUtils.FullDateTimeFormat)),
              new DefaultPojoColumn("creador", "Creador", "Persona que realizó el cálculo"),
              new ColumnBuilder("empleadoNumero", "No", "Número de empleado")
                  .setExportFields("empl.numero"),
              new ColumnBuilder("personaNombre", "Empleado", "Nombre del empleado")
                  .setExportFields("p.nombre"),
              new DefaultPojoColumn(
                  "fechaIngreso",
                  "Ingreso",
                  "Fecha de ingreso",
                  CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
              new DefaultPojoColumn(
                  "fechaBaja",
                  "Baja",
                  "Fecha de baja",
                  CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
              new DefaultPojoColumn(
                  "fechaPago",
                  "Pago",
                  "Fecha de pago",
                  CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
              new DefaultPojoColumn("anio", "Año", "Año de la baja"),
              new DefaultPojoColumn("periodo", "Periodo", "Periodo de la baja"),
              new DefaultPojoColumn("periodicidad", "Periodicidad", "Periodicidad del empleado"),
              new DefaultPojoColumn("motivo", "Motivo", "Motivo de la baja"),
              new DefaultPojoColumn(
                  "antiguedad",
                  "Antiguedad",
                  "Años de antigüedad a la baja",
                  CellRendererFactory.of(FormatUtils.MillionFormat)),
              new DefaultPojoColumn(
                  "antiguedadEnSemanas", "Semanas", "Semanas de antigüedad a la baja"),
              new DefaultPojoColumn(
                  "salarioDiario",
                  "SD-SP",
                  "Salario diario o Sueldo del Periodo para asimilados",
                  CellRendererFactory.of(FormatUtils.MillionFormat)),
              new DefaultPojoColumn(
                  "salarioDiarioIntegrado",
                  "SDI",
                  "Salario diario integrado",
                  CellRendererFactory.of(FormatUtils.MillionFormat)),
              new DefaultPojoColumn(
                  "salarioBaseCotizacion",
                  "SBC",
                  "Salario base de cotizacion",
                  CellRendererFactory.of(FormatUtils.MillionFormat)),
              new DefaultPojoColumn("generarCfdi", "Con CFDI", "Indica si la baja genera CFDI"),
              new DefaultPojoColumn(
                  "importe",
                  "Importe",
                  "Importe total pagado por el finiquito",
                  CellRendererFactory.of(FormatUtils.MillionFormat)),
              new DefaultPojoColumn(
                  "ingresoSerieFolio", "Folio", "Serie/Folio de control interno del CFDI"),
              new DefaultPojoColumn(
                  "ingresoUuid", "UUID", "Folio fiscal del CFDI cuando ya fue timbrado el finiquito")
            },
            false,
            true);
    // The initial descending sort is set by position in the column array above. Inserting or
    // removing a column before position 5 changes which column it sorts.
    dataTable.getPojoModel().addSort(5, PojoTableModel.SORT_DIR.DESC);
    return dataTable;
  }

  /**
   * Each filter pairs a label with a query column alias (e., empl., p., i.). The aliases must
   * exist in the queries behind countCalculosFiniquito and findCalculosFiniquito.
   */
  @Override
  protected List<FilterPropertyWrapper> createFilters() {
    List<FilterPropertyWrapper> filters = new ArrayList<>();
    filters.add(new FilterPropertyWrapper("No", new IntegerFilterProperty("empl.numero", this)));
    filters.add(new FilterPropertyWrapper("Empleado", new TextFilterProperty("p.nombre", this)));
    filters.add(
        new FilterPropertyWrapper(
            "F. de Baja", new RangeDateFilterProperty("e.fechabaja", this, 1)));
    filters.add(
        new FilterPropertyWrapper(
            "F. de Pago", new RangeDateFilterProperty("e.fechapago", this, 1)));
    filters.add(new FilterPropertyWrapper("Serie", new TextFilterProperty("i.serie", this)));
    filters.add(new FilterPropertyWrapper("Folio", new TextFilterProperty("i.folio", this)));
    filters.add(new FilterPropertyWrapper("UUID", new TextFilterProperty("i.uuid", this)));
    return filters;
  }

  @Override
  protected List<Filter> getFilters() {
    // The base class may return null when no filter is set, so an empty list is created in that
    // case and the fixed condition can still be added.
    List<Filter> conditions = super.getFilters();
    if (conditions == null) {
      conditions = new ArrayList<Filter>();
    }
    // This condition is always appended, whatever the user filtered, so rows marked as
    // indemnization never appear in this view.
    conditions.add(FilterFactory.eq("e.indemnizacion", Boolean.FALSE));
    return conditions;
  }

  @Override
  protected int countPojos(List<Filter> conditions) {
    return getPayrollService().countCalculosFiniquito(conditions);
  }

  /**
   * The service takes the page size before the start row, so the last two arguments are passed in
   * the opposite order from this method's parameters.
   */
  @Override
  protected List<CalculoFiniquitoDto> loadPojos(
      List<Filter> conditions, List<Order> sorters, int startRow, int maxRows) {
    return getPayrollService().findCalculosFiniquito(conditions, sorters, maxRows, startRow);
  }

  /**
   * Creates a new severance. The user picks an active employee, the employee's latest payroll
   * calculation is found, and a salary or assimilated dialog is opened based on the fiscal regime.
   * The saved result is then inserted into the table.
   */
  final void calculateSeverance() {
    // Only employees whose status is "Alta" are offered, sorted by first name and then both
    // surnames.
    List<EmpleadoNominaDto> employees =
        getPayrollService()
            .findEmpleadosNomina(
                CollectionUtils.toList(FilterFactory.eq("e.status", "Alta")),
                CollectionUtils.toList(Order.asc("e.nombre"), Order.asc("e.paterno"), Order.asc("e.materno")),
                0,
                0);

    PojoColumn[] columns = {
      new DefaultPojoColumn("numero", "Número", "Número de empleado"),
      new DefaultPojoColumn("nombre", "Nombre"),
      new DefaultPojoColumn("paterno", "A. Paterno", "Apellido paterno"),
      new DefaultPojoColumn("materno", "A. Materno", "Apellido materno"),
      new DefaultPojoColumn("personaRfc", "RFC"),
      new DefaultPojoColumn("personaCurp", "CURP"),
    };

    FilterableTableDialog<EmpleadoNominaDto> employeeDialog =
        new FilterableTableDialog<EmpleadoNominaDto>(
            getWindow(), employees, EmpleadoNominaDto.class, columns);
    employeeDialog.setTitle("Seleccionar Empleado");
    employeeDialog.setFormTitle("Seleccionar Empleado");
    employeeDialog.setFormDescription("Seleccione el empleado para la baja de nómina");

    employeeDialog.buildLayout();
    employeeDialog.setSize(800, 600);

    // A false result means the user closed the dialog without choosing, so nothing else is
    // queried.
    if (!employeeDialog.showWithoutData()) {
      return;
    }

    EmpleadoNominaDto dto = employeeDialog.getSelectedPojo();
    // Se obtiene el último CFDI de nómina del empleado desde su alta en el IMSS
    List<CfdiNominaDto> cfdis =
        getPayrollService()
            .findCfdisNomina(
                Filters.on()
                    .eq("e.empleado_id", dto.getId())
                    .gte("e.fechapago", dto.getFechaAltaImss())
                    .lt("cal.periodo", 60)
                    .get(),
                Orders.on().desc("e.fechapago").get(),
                1,
                -1);
    // calculo stays null when the employee has no matching CFDI, and the dialogs below then
    // receive null as the previous calculation.
    CalculoNominaDto calculo = null;
    if (cfdis.size() > 0) {
      calculo =
          getPayrollService()
              .findCalculoNomina(Filters.on().eq("e.id", cfdis.get(0).getCalculoId()).get());
    }

    // A regime that is neither salary nor assimilated matches no branch, so the method returns
    // without opening a dialog or showing a message.
    if (PerceptionTypeCatalog2.isSalary(dto.getRegimenFiscal())) {
      TerminationPayrollDialog tpld =
          new TerminationPayrollDialog(
              getWindow(),
              getSessionContext(),
              getCompanyService(),
              getReportService(),
              getGenericQuerier(),
              getPayrollService(),
              getRecordService(),
              dto,
              calculo);

      // The new row is read back by the id the dialog returns and inserted into the table model,
      // so it appears without reloading the page.
      if (tpld.isAccepted()) {
        int calculoId = tpld.getCalculoId();
        // Se obtiene el CalculoFiniquitoDto
        CalculoFiniquitoDto calculoFiniquitoDto =
            getPayrollService()
                .findCalculoFiniquito(CollectionUtils.toList(FilterFactory.eq("e.id", calculoId)));
        getTable().getPojoModel().insertPojo(calculoFiniquitoDto);
        JOptionPane.showMessageDialog(
            getWindow(), "La baja ha sido realizada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
      }
    } else if (PerceptionTypeCatalog2.isAssimilated(dto.getRegimenFiscal())) {
      SavingsFundPanel spd =
          new SavingsFundPanel(
              getWindow(), getCompanyService(), getPayrollService(), getRecordService(), dto, calculo);

      // Same flow as the salary branch, except that the id comes from getResultId.
      if (spd.isAccepted()) {
        int calculoId = spd.getResultId();
        // Se obtiene el CalculoFiniquitoDto
        CalculoFiniquitoDto calculoFiniquitoDto =
            getPayrollService()
                .findCalculoFiniquito(CollectionUtils.toList(FilterFactory.eq("e.id", calculoId)));
        getTable().getPojoModel().insertPojo(calculoFiniquitoDto);
        JOptionPane.showMessageDialog(
            getWindow(), "La baja ha sido realizada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
      }
    }
  }

  /**
   * Needs a selected row with a non-null termination date, which is formatted into the
   * description. The report shows the stored severance records and calculation metadata as plain
   * text.
   */
  final void showCalculoDialog() {
    if (reportDialog == null) {
      reportDialog = new TextAreaDialog(getWindow());
      reportDialog.setModal(true);
      reportDialog.buildLayout();
      reportDialog.setSize(800, 500);
      // A monospaced font with line wrapping off keeps the columns of the text report aligned.
      // Wrapped or proportional text would break its layout.
      reportDialog.getTextArea().setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
      reportDialog.getTextArea().setWrapStyleWord(false);
      reportDialog.getTextArea().setLineWrap(false);
    }

    CalculoFiniquitoDto calculo = getSelectedDto();
    reportDialog.setTitle("Cálculo de Nómina");
    reportDialog.setFormTitle(calculo.getEmpleadoNumero() + " - " + calculo.getPersonaNombre());
    reportDialog.setFormDescription(
        "Fecha de la Baja: " + calculo.getFechaBaja().format(LocalDateUtils.SimpleDateFormat));

    // Both lookups take a one-element list holding the selected calculation's id.
    List<RegistroFiniquitoDto> cfdis =
        getPayrollService().findRegistrosFiniquito(CollectionUtils.toList(calculo.getId()));
    List detalles =
        getPayrollService().findMetadatosCalculoNominaPorIds(CollectionUtils.toList(calculo.getId()));

    reportDialog.showMessage(
        PayrollReport.buildSeveranceReportText(calculo, cfdis, detalles), true);
  }

  /**
   * All selected rows are reported together. For example, selecting calculations 7 and 9 passes
   * the list [7, 9] under "calculosId" to the Jasper report.
   */
  final void openReport() {
    List<CalculoFiniquitoDto> calculos = this.getSelectedDtos();

    Map<String, Object> reportParams = new HashMap<>();
    reportParams.put("calculosId", calculos.stream().map(r -> r.getId()).collect(Collectors.toList()));
    getBean(JasperReportService.class).showAwt(TaxCalculationReport.class, reportParams);
  }

  /**
   * Builds the workbook for the current selection and opens the resulting file.
   */
  final void openReportFile() {
    File file = generateReportFile();
    GuiUtils.openFile(file);
  }

  /**
   * Emails the severance workbook to a company contact. An account must be chosen first, then the
   * contact dialog is prefilled with a configured address. Cancelling either step ends the method
   * before any thread starts.
   */
  final void sendExcelByEmail() {

    // Verificar si existe una cuenta de correo valida
    int cuentaId = CfdiReportUtils.selectCorreoAccountId(
        getCompanyService(), getSessionContext(), getWindow());
    // -1 is the value selectCorreoAccountId returns when no usable account was chosen.
    if (cuentaId == -1) {
      return;
    }

    String empresaNombre = getPayrollService().nombrePorClave("__003__");
    String correoElectronico =
        getPayrollService().nombrePorClave("__018__");
    // Enviar finiquitos a la empresa
    ContactDialog cd = new ContactDialog(getWindow(), true, true);
    cd.setTitle("Envío de Finiquitos en Excel");
    cd.setFormTitle("Enviar Finiquitos a la Empresa");
    cd.setFormDescription("Empresa: " + empresaNombre);
    cd.buildLayout();
    cd.setSize(900, 650);

    // load returns false when the user cancels, so no progress dialog or thread is created.
    if (!cd.load(correoElectronico, "Enviar Finiquitos a la Empresa", null)) {
      return;
    }

    String correoEnvio = cd.getEmail();
    // The value from getSubject is what the task receives as its message text.
    String mensaje = cd.getSubject();
    String contactoNombre = cd.getContactData();

    if (progressDialog == null) {
      progressDialog = new TextAreaDialog(getWindow());
      progressDialog.setModal(true);
      progressDialog.buildLayout();
      progressDialog.setSize(800, 500);
    }

    progressDialog.setTitle("Envio de Correo");
    progressDialog.setFormTitle("Envio de Correo");
    progressDialog.setFormDescription("Envio de finiquitos en excel a la empresa");
    final TextAreaDialog tad = progressDialog;

    // The task gets the chosen account, the edited address, the subject and the contact data, all
    // captured on this thread before it starts.
    Thread th = new Thread(new SendFileTask(this, tad, cuentaId, correoEnvio, mensaje, contactoNombre));
    th.setName("EnviarFiniquitosExcelThread");
    th.start();
    // The thread starts before the modal dialog is shown, so the task is already running and can
    // write progress while the dialog is open.
    tad.resetAndShow();
  }

  /**
   * Makes one service call per selected row to load its severance records. The results go into a
   * map keyed by calculation id, not employee id, and that map is passed with the company and rows
   * to the workbook builder.
   */
  final File generateReportFile() {
    List<CalculoFiniquitoDto> calculos = this.getSelectedDtos();

    Map<Integer, List<RegistroFiniquitoDto>> cfdisPorEmpleado = new HashMap<>();
    for (CalculoFiniquitoDto calculo : calculos) {
      List<RegistroFiniquitoDto> cfdis =
          getPayrollService().findRegistrosFiniquito(CollectionUtils.toList(calculo.getId()));
      cfdisPorEmpleado.put(calculo.getId(), cfdis);
    }

    // The company comes from the session's company id, so the workbook always reflects the company
    // the user is logged into.
    EmpresaDto empresa = getCompanyService().findEmpresa(getSessionContext().getCompanyId());
    return PayrollReport.buildSeveranceWorkbook(
        empresa, 80, calculos, cfdisPorEmpleado);
  }

  /**
   * Starts stamping the selected severances in the background. It counts rows without an income id
   * and rows without an XML id. It stops only when every selected row already has an XML id. For
   * example, with XML ids 5, 0 and 8 one row is pending, so stamping goes ahead.
   */
  final void timbrarFiniquitos() {
    List<CalculoFiniquitoDto> calculos = this.getSelectedDtos();
    long calculosSinTimbrar = calculos.stream().filter(c -> c.getIngresoId() == 0).count();
    long calculosNoTimbrados = calculos.stream().filter(c -> c.getIngresoXmlId() == 0).count();
    if (calculosNoTimbrados == 0) {
      throw new RuntimeException("No existen recibos pendientes de timbrar");
    }

    // Verificar si existen baja de empleado existentes
    Map<Integer, List> calculosPrevios = new HashMap<>();
    // Previous cancelled CFDIs are looked up only if some selected row has income id 0. Each
    // employee gets CFDIs for period 80 cancelled with the ISSUED_WITH_ERRORS_RELATED reason. The
    // map is keyed by employee id, so two rows for the same employee share one entry.
    if (calculosSinTimbrar > 0) {
      for (CalculoFiniquitoDto finiquito : calculos) {
        // Se obtiene las baja de nómina anterior
        List cfdisNomina =
            getPayrollService()
                .findCfdisCancelados(
                    CollectionUtils.toList(
                        FilterFactory.eq("e.periodo", 80),
                        FilterFactory.eq("e.empleado_id", finiquito.getEmpleadoId()),
                        FilterFactory.eq(
                            "e.motivo", CancelReasonCatalog.ISSUED_WITH_ERRORS_RELATED.getName())),
                    null,
                    -1,
                    -1);
        calculosPrevios.put(finiquito.getEmpleadoId(), cfdisNomina);
      }
    }

    if (progressDialog == null) {
      progressDialog = new TextAreaDialog(getWindow());
      progressDialog.setModal(true);
      progressDialog.buildLayout();
      progressDialog.setSize(800, 500);
    }

    progressDialog.setTitle("Timbrado de Finiquito");
    progressDialog.setFormTitle("Realizar Timbrado de los Finiquitos Seleccionados");
    progressDialog.setFormDescription(calculos.size() + " seleccionados para timbrado");

    final TextAreaDialog tad = progressDialog;

    // The full selection, stamped rows included, goes to the task together with the map of
    // previous cancelled CFDIs.
    Thread th = new Thread(new StampSeveranceTask(this, calculos, tad, calculosPrevios));
    th.setName("TimbrarCalculoFiniquitoThread");
    th.start();
    tad.resetAndShow();
  }

  /**
   * Requires a stamped selected row. Spring's Assert.isTrue throws IllegalArgumentException with
   * the given message when the XML id is 0. The XML is taken from ReportCache using its id and
   * UUID, then opened.
   */
  void openXmlFile(boolean force, boolean genericFileName) {
    CalculoFiniquitoDto calculo = getSelectedDto();
    Assert.isTrue(calculo.getIngresoXmlId() > 0, "El CFDI no ha sido timbrado");
    // Se obtiene el XML del CFDI del finiquito
    GuiUtils.openFile(
        ReportCache.cachedXmlFile(
            getPayrollService(), calculo.getIngresoXmlId(), calculo.getIngresoUuid()));
  }

  /**
   * Saves XML files for every selected row. All rows are checked before the directory chooser
   * opens, so one unstamped row means nothing is written and no folder is asked for.
   */
  final void saveXmlFiles() {
    List<CalculoFiniquitoDto> calculos = getTable().getSelectedPojos();

    for (CalculoFiniquitoDto calculo : calculos) {
      Assert.isTrue(calculo.getIngresoXmlId() > 0, "Algunos CFDI's no han sido timbrados");
    }

    File directory =
        FileChooserHelper.chooseDirectory(getWindow(), "CalculoFiniquitoNominasView");
    // A null directory means the chooser was cancelled, so the method returns quietly.
    if (directory == null) {
      return;
    }
    // The base name may end up empty because trimToEmpty is used, but the file name format must be
    // non-blank because trimToNull turns blank into null, which raises the exception below.
    String baseName =
        StringUtils.trimToEmpty(
            getCompanyService().findNameToken("__1112__"));
    String fileName =
        StringUtils.trimToNull(
            getCompanyService().findNameToken("__1113__"));
    if (fileName == null) {
      throw new RuntimeException("El formato para el nombre no ha sido definido");
    }

    // When this payroll key exists, its values replace both company-level values. The override
    // must supply its own non-blank file name format or the export stops.
    if (getPayrollService().existePorClave("__065__")) {
      baseName =
          StringUtils.trimToEmpty(
              getPayrollService().nombrePorClave("__066__"));
      fileName =
          StringUtils.trimToNull(
              getPayrollService().nombrePorClave("__067__"));
      if (fileName == null) {
        throw new RuntimeException(
            "La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es"
                + " inválido");
      }
    }
    // The company is loaded once, outside the loop, and reused for every exported row.
    EmpresaDto empresaDto = getCompanyService().findEmpresa(getSessionContext().getCompanyId());
    for (CalculoFiniquitoDto calculo : calculos) {
      // This is the same export as in savePdfFiles except for the two trailing flags, which are
      // true and false here.
      CfdiReportUtils.exportFiniquito(
          empresaDto,
          calculo,
          getSessionContext(),
          getPayrollService(),
          directory,
          baseName,
          fileName,
          true,
          false);
    }
    // Shown only after every row has been exported; an exception from any export skips it.
    JOptionPane.showMessageDialog(
        getWindow(), "Los archivos han sido guardados", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Checks stamping through the XML id, then builds the file from the income id, the company id
   * and the UUID, and opens it.
   */
  final void openCfdi() {
    CalculoFiniquitoDto calculo = getSelectedDto();
    Assert.isTrue(calculo.getIngresoXmlId() > 0, "El CFDI no ha sido timbrado");
    GuiUtils.openFile(
        ReportCache.cachedFileFromBytes(
            getPayrollService(),
            getSessionContext().getCompanyId(),
            calculo.getIngresoId(),
            calculo.getIngresoUuid()));
  }

  /**
   * Saves PDF files for the selection, using the same naming rules and override as saveXmlFiles.
   */
  final void savePdfFiles() {
    List<CalculoFiniquitoDto> calculos = getTable().getSelectedPojos();

    // Validar si todos han sido timbrados
    for (CalculoFiniquitoDto calculo : calculos) {
      // Same rule as in saveXmlFiles: one unstamped row stops the export before a directory
      // is chosen.
      Assert.isTrue(calculo.getIngresoXmlId() > 0, "Algunos CFDI's no han sido timbrados");
    }

    // Ejecutar multiples archivos
    File directory =
        FileChooserHelper.chooseDirectory(getWindow(), "CalculoFiniquitoNominasView");
    if (directory == null) {
      return;
    }
    String baseName =
        StringUtils.trimToEmpty(
            getCompanyService().findNameToken("__1112__"));
    String fileName =
        StringUtils.trimToNull(
            getCompanyService().findNameToken("__1113__"));
    if (fileName == null) {
      throw new RuntimeException("El formato para el nombre no ha sido definido");
    }
    // Same override rule as saveXmlFiles: the payroll key replaces both the base name and the file
    // name format.
    if (getPayrollService().existePorClave("__065__")) {
      baseName =
          StringUtils.trimToEmpty(
              getPayrollService().nombrePorClave("__066__"));
      fileName =
          StringUtils.trimToNull(
              getPayrollService().nombrePorClave("__067__"));
      if (fileName == null) {
        throw new RuntimeException(
            "La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es"
                + " inválido");
      }
    }

    EmpresaDto empresa = getCompanyService().findEmpresa(getSessionContext().getCompanyId());

    for (CalculoFiniquitoDto calculo : calculos) {
      // The trailing flags are false and true here, the reverse of saveXmlFiles.
      CfdiReportUtils.exportFiniquito(
          empresa,
          calculo,
          getSessionContext(),
          getPayrollService(),
          directory,
          baseName,
          fileName,
          false,
          true);
    }
    JOptionPane.showMessageDialog(
        getWindow(), "Los archivos han sido guardados", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Prints the selected stamped severances on a printer the user picks. Any row with XML id 0
   * raises an exception before the print dialog opens.
   */
  final void printFiniquitos() {
    List<CalculoFiniquitoDto> calculos = this.getSelectedDtos();
    if (calculos.stream().filter(c -> c.getIngresoXmlId() == 0).count() > 0) {
      throw new RuntimeException("Algunos CFDI's no han sido timbrados");
    }

    // The progress dialog is retitled before the printer is chosen, so cancelling the print dialog
    // leaves it retitled but not shown.
    if (progressDialog == null) {
      progressDialog = new TextAreaDialog(getWindow());
      progressDialog.setModal(true);
      progressDialog.buildLayout();
      progressDialog.setSize(800, 500);
    }

    progressDialog.setTitle("Impresión de Finiquito");
    progressDialog.setFormTitle("Realizar Impresión de los Finiquitos Seleccionados");
    progressDialog.setFormDescription(calculos.size() + " seleccionados para impresión");

    final TextAreaDialog tad = progressDialog;

    // These attributes preselect A4, one copy, one side and stapling in the print dialog. The user
    // can change them there.
    PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
    attrs.add(MediaSizeName.ISO_A4);
    attrs.add(new Copies(1));
    attrs.add(Sides.ONE_SIDED);
    attrs.add(Finishings.STAPLE);

    // A null GraphicsConfiguration puts the dialog on the default screen at (200, 200). Only
    // printers that accept an autosensed input stream are listed, and the default printer is
    // preselected.
    PrintService selectablePrinter =
        ServiceUI.printDialog(
            null,
            200,
            200,
            PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null),
            PrintServiceLookup.lookupDefaultPrintService(),
            DocFlavor.INPUT_STREAM.AUTOSENSE,
            attrs);
    // printDialog returns null when the user cancels, so no print thread starts.
    if (selectablePrinter == null) {
      return;
    }

    Thread t = new Thread(new PrintSeveranceTask(this, calculos, tad, selectablePrinter));
    t.setName("ImprimirCalculoFiniquitoThread");
    t.start();
    tad.resetAndShow();
  }
  
  
  /**
   * Emails each selected stamped CFDI to the employees, with no contact dialog. Unlike
   * sendCfdiByEmail, only an email account has to be chosen.
   */
  final void sendCfdiFilesByEmail() {

    List<CalculoFiniquitoDto> calculos = this.getSelectedDtos();
    // All rows must be stamped. A single XML id of 0 stops the method before an account is asked
    // for.
    if (calculos.stream().filter(c -> c.getIngresoXmlId() == 0).count() > 0) {
      throw new RuntimeException("No todos los CFDIs están timbrados");
    }

    // Verificar si la empresa asignó una cuenta de correo válida
    int cuentaId = CfdiReportUtils.selectCorreoAccountId(
        getCompanyService(), getSessionContext(), getWindow());
    if (cuentaId == -1) {
      return;
    }

    if (progressDialog == null) {
      progressDialog = new TextAreaDialog(getWindow());
      progressDialog.setModal(true);
      progressDialog.buildLayout();
      progressDialog.setSize(800, 500);
    }

    progressDialog.setTitle("Envio de Correo");
    progressDialog.setFormTitle("Envio de Correo");
    progressDialog.setFormDescription(
        "Envio de CFDI's de finiquito a los empleados");
    final TextAreaDialog tad = progressDialog;

    Thread th = new Thread(new SendCfdiTask(this, calculos, tad, cuentaId));
    th.setName("SendFilesThread");
    th.start();

    tad.resetAndShow();
  }

  /**
   * Sends the selected stamped CFDIs to one company address that the user confirms or edits in the
   * contact dialog. The checks and cancel points are the same as in sendExcelByEmail.
   */
  final void sendCfdiByEmail() {

    List<CalculoFiniquitoDto> calculos = this.getSelectedDtos();
    if (calculos.stream().filter(c -> c.getIngresoXmlId() == 0).count() > 0) {
      throw new RuntimeException("No todos los CFDIs están timbrados");
    }

    // Verificar si existe una cuenta de correo válida
    int cuentaId = CfdiReportUtils.selectCorreoAccountId(
        getCompanyService(), getSessionContext(), getWindow());
    if (cuentaId == -1) {
      return;
    }

    String empresaNombre = getPayrollService().nombrePorClave("__003__");
    String correoElectronico =
        getPayrollService().nombrePorClave("__018__");
    // Enviar CFDIs de finiquito por correo electrónico a la empresa
    ContactDialog cd = new ContactDialog(getWindow(), true, true);
    cd.setTitle("Envío de CFDIs por Correo Electrónico");
    cd.setFormTitle("Enviar CFDIs de Finiquito");
    cd.setFormDescription("Empresa: " + empresaNombre);
    cd.buildLayout();
    cd.setSize(900, 650);

    // Cancelling the contact dialog ends the method before the progress dialog is touched.
    if (!cd.load(correoElectronico, "CFDIs de Finiquito", null)) {
      return;
    }

    String correoEnvio = cd.getEmail();
    String mensaje = cd.getSubject();
    String contactoNombre = cd.getContactData();

    if (progressDialog == null) {
      progressDialog = new TextAreaDialog(getWindow());
      progressDialog.setModal(true);
      progressDialog.buildLayout();
      progressDialog.setSize(800, 500);
    }

    progressDialog.setTitle("Envio de Correo");
    progressDialog.setFormTitle("Envio de Correo");
    progressDialog.setFormDescription(
        "Envio de CFDI's de finiquito a la Empresa");
    final TextAreaDialog tad = progressDialog;

    // Every value the task needs is captured here on the calling thread before the task starts.
    Thread th = new Thread(
        new SendFilesEmailTask(
            this, calculos, tad, cuentaId, correoEnvio, mensaje, contactoNombre));
    th.setName("EnviarCalculoFiniquitoThread");
    th.start();

    tad.resetAndShow();
  }

  /**
   * Cancels the selected severance. A stamped row needs the special CFDI-cancel permission and a
   * chosen cancellation motive. An unstamped row needs only a yes/no confirmation and leaves the
   * motive null.
   */
  final void cancelBaja() {
    CalculoFiniquitoDto calculo = getSelectedDto();
    String motivo = null;

    if (calculo.getIngresoXmlId() > 0) { // Ya fue timbrado
      // Verificar si tiene permiso para cancelar CFDIs emitidos
      PermissionDialog permissionDialog =
          new PermissionDialog(
              getWindow(), getCompanyService(), "ROL_COMPROBANTES_ESPECIAL_CANCELAR_CFDIS_EMITIDOS");
      permissionDialog.setFormTitle("Permiso para Cancelar CFDIs Emitidos");
      // Failing or cancelling the permission check ends the method before the motive dialog opens.
      if (!permissionDialog.checkLicense()) {
        return;
      }

      CancelMotiveDialog motiveDialog = new CancelMotiveDialog(getWindow(), getPayrollService(), calculo);
      if (!motiveDialog.isConfirmed()) {
        return;
      }
      // Only this branch sets motivo, so the task gets a motive only for stamped CFDIs.
      motivo = motiveDialog.getSelectedMotive();
    } else {
      // consultar si desea cancelar el calculo
      int respuesta =
          JOptionPane.showConfirmDialog(
              getWindow(),
              "¿Desea cancelar la baja del empleado seleccionado?",
              "Confirmación",
              JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.WARNING_MESSAGE);
      // Any answer other than OK, including closing the dialog, leaves the severance untouched.
      if (respuesta != JOptionPane.OK_OPTION) {
        return;
      }
    }

    if (progressDialog == null) {
      progressDialog = new TextAreaDialog(getWindow());
      progressDialog.setModal(true);
      progressDialog.buildLayout();
      progressDialog.setSize(800, 500);
    }

    progressDialog.setTitle("Cancelación de Baja");
    progressDialog.setFormTitle(calculo.getEmpleadoNumero() + " - " + calculo.getPersonaNombre());
    progressDialog.setFormDescription(
        "Fecha de la Baja: " + calculo.getFechaBaja().format(LocalDateUtils.SimpleDateFormat));

    final TextAreaDialog tad = progressDialog;
    // The motive is copied into a final local before the task is built. The task receives that
    // value, with the view, the progress dialog and the selected calculation.
    final String finalMotivo = motivo;

    Thread th = new Thread(new CancelLiquidacionTask(this, tad, calculo, finalMotivo));

    th.setName("CancelarTimbradoNominaThread");
    th.start();
    tad.resetAndShow();
  }
}
