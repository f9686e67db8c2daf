/*
 * Lists stored severance calculations in a paged, filterable table and runs the actions on the
 * selected rows: creating a calculation, viewing its text breakdown, reports and Excel workbooks,
 * stamping, XML and PDF export, printing, email and cancellation. Paging goes through countPojos
 * and loadPojos, which query the payroll service; getFilters adds a fixed condition that keeps
 * only rows flagged as indemnization. Each toolbar button wraps an action object built with this
 * view, and the package-private final methods read the table selection through getSelectedDto or
 * getSelectedDtos. Long jobs run on a new named thread that gets a task object and the shared
 * progressDialog. Stamping state is read from ingresoXmlId: zero means no stamped XML, and the
 * XML, PDF, print and CFDI mail paths refuse such rows.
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
import com.belnovio.cofac.Con.payroll.IndemnizacionDialog;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.facade.reports.TaxCalculationReport;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.aux.catalog.CancelReasonCatalog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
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
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * Vista para cálculo de indemnización
 */
public class IndemnizacionView extends PojoPagedPanel<CalculoFiniquitoDto> {

    /**
     * Text dialog for the calculation breakdown. It is built on first use in showCalculoDialog and
     * reused after that, so its monospaced, non-wrapping setup runs only once.
     */
    TextAreaDialog calculoDialog;
    /**
     * Progress dialog shared by six background-task methods. Each one creates it if it is null,
     * then overwrites its title, form title and description, so no headings from an earlier run
     * carry over.
     */
    TextAreaDialog progressDialog;

    public IndemnizacionView() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Nóminas » Cálculo de Indemnización";
    }

    @Override
    public String getDescription() {
        return "Realizar el cálculo de indemnización/separación de un empleado";
    }

    /**
     * Returning false tells the paged panel that rows have no double-click action.
     */
    @Override
    protected boolean hasDoubleClickAction() {
        return false;
    }

    @Override
    protected JPanel createButtonPanel(JPanel buttonPanel) {

        // A fresh panel with zero insets is made only when none is passed in; a panel that is
        // passed in is appended to, so anything already in it stays before these buttons.
        if (buttonPanel == null) {
            // Si no se recibe un panel, se crea uno nuevo
            buttonPanel = new JPanel(new MigLayout("insets 0"));
        }

        // Buttons appear left to right in the order they are added, and each action is constructed
        // with this view. Vertical separators split the groups and stretch to the row height
        // through "growy".
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy, gapleft 5, gapright 5");

        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new IndemnizationCalcAction(this))));

        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ConsultAction(this))));

        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerarRayaAction(this))));

        // Exportar Archivo
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportDropDownAction(this))));
        buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy, gapleft 5, gapright 5");

        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new TimbrarAction(this))));

        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new XmlMenuAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PdfMenuAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendEmailDropDownAction(this))));
        buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy, gapleft 5, gapright 5");

        // Botón de cancelar recibo
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelLiquidacionAction(this))));

        // An empty label that claims 100% width takes all the spare space in the MigLayout row,
        // which pushes the filter toggle to the right edge.
        buttonPanel.add(new JLabel(), "width 100%");

        // The cast requires getContentComponent to return a JSplitPane; any other component type
        // throws ClassCastException while the button panel is built. The toggle also receives the
        // table and search panels.
        buttonPanel.add(GuiUtils.reporteForm(new JToggleButton(
                new NavigatorFilterAction(this, (JSplitPane) this.getContentComponent(), this.getTablePanel(), this.getSearchPanel()))));

        return buttonPanel;
    }

    @Override
    protected PojoTable createTable() {
        // Each column names a CalculoFiniquitoDto property. Date columns share
        // LocalDateUtils.SimpleDateFormat and amount columns share FormatUtils.MillionFormat. The
        // two ColumnBuilder columns also set export fields, empl.numero and p.nombre, which are
        // the same keys that createFilters uses for employee number and name.
        return new PojoTable(CalculoFiniquitoDto.class,
                new PojoColumn[]{
                        // Creación
                        new DefaultPojoColumn("creacion", "Creación",
                                "Fecha de creación de la indemnización",
                                CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),

                        new DefaultPojoColumn("creador", "Creador",
                                "Persona que realizó el cálculo"),

                        // Número
                        new ColumnBuilder("empleadoNumero", "No", "Número de empleado")
                                .setExportFields("empl.numero"),

                        // Nombre
                        new ColumnBuilder("personaNombre", "Empleado", "Nombre del empleado")
                                .setExportFields("p.nombre"),

                        // Fecha de ingreso
                        new DefaultPojoColumn("fechaIngreso", "Ingreso", "Fecha de ingreso",
                                CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),

                        // Fecha de baja
                        new DefaultPojoColumn("fechaBaja", "Baja", "Fecha de baja",
                                CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),


                        // Fecha de pago
                        new DefaultPojoColumn("fechaPago", "Pago", "Fecha de pago",
                                CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),

                        // Año
                        new DefaultPojoColumn("anio", "Año", "Año de la baja"),

                        // Periodicidad
                        new DefaultPojoColumn("periodicidad", "Periodicidad", "Periodicidad del empleado"),

                        // Antigüedad
                        new DefaultPojoColumn("antiguedad", "Antiguedad", "Años de antigüedad a la baja",
                                CellRendererFactory.of(FormatUtils.MillionFormat)),

                        new DefaultPojoColumn("antiguedadEnSemanas", "Semanas", "Semanas de antigüedad a la baja"),

                        // Salario Diario
                        new DefaultPojoColumn("salarioDiario", "SD", "Salario diario o Sueldo del Periodo para asimilados",
                                CellRendererFactory.of(FormatUtils.MillionFormat)),

                        // Salario Diario Integrado
                        new DefaultPojoColumn("salarioDiarioIntegrado", "SDI", "Salario diario integrado",
                                CellRendererFactory.of(FormatUtils.MillionFormat)),

                        // Salario Base de Cotización
                        new DefaultPojoColumn("salarioBaseCotizacion", "SBC", "Salario base de cotización",
                                CellRendererFactory.of(FormatUtils.MillionFormat)),

                        // Importe total pagado
                        new DefaultPojoColumn("importe", "Importe", "Importe total pagado por la indemnización",
                                CellRendererFactory.of(FormatUtils.MillionFormat)),

                        // Serie Folio de control interno CFDI
                        new DefaultPojoColumn("ingresoSerieFolio", "Folio", "Serie/Folio de control interno del CFDI"),

                        // UUID
                        new DefaultPojoColumn("ingresoUuid", "UUID", "Folio fiscal del CFDI cuando ya fue timbrado")
                },
                false, true
        );
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        // Labels are what the user sees, and the keys are the aliased field names sent with the
        // query. For example, "No" filters empl.numero as an integer, while "Baja" and "F. de
        // Pago" take date ranges on e.fechabaja and e.fechapago.
        List<FilterPropertyWrapper> filters = new ArrayList<>();
        filters.add(new FilterPropertyWrapper("No", new IntegerFilterProperty("empl.numero", this)));
        filters.add(new FilterPropertyWrapper("Empleado", new TextFilterProperty("p.nombre", this)));
        filters.add(new FilterPropertyWrapper("Baja", new RangeDateFilterProperty("e.fechabaja", this, 1)));
        filters.add(new FilterPropertyWrapper("F. de Pago", new RangeDateFilterProperty("e.fechapago", this, 1)));
        filters.add(new FilterPropertyWrapper("Serie", new TextFilterProperty("i.serie", this)));
        filters.add(new FilterPropertyWrapper("Folio", new TextFilterProperty("i.folio", this)));
        filters.add(new FilterPropertyWrapper("UUID", new TextFilterProperty("i.uuid", this)));
        return filters;
    }

    @Override
    protected List<Filter> getFilters() {
        // The parent may return null, and then a new list is made; otherwise the indemnizacion
        // condition is appended to the parent's own list, after the user's filters.
        List<Filter> filters = super.getFilters();

        if (filters == null) {
            filters = new ArrayList<>();
        }

        // Empleados que fueron indemnizados
        filters.add(FilterFactory.eq("e.indemnizacion", Boolean.TRUE));

        return filters;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        // Counts the rows that match the given filters so the pager can work out its pages.
        return getNominaService().countCalculosFiniquito(filters);
    }

    @Override
    protected List<CalculoFiniquitoDto> loadPojos(List<Filter> filters, List<Order> sortBy,
                                                  int page, int pageSize) {
        // The service takes pageSize before page, which is the reverse of this method's parameter
        // order, so swapping them here would request the wrong slice.
        return getNominaService().findCalculosFiniquito(filters, sortBy, pageSize, page);
    }

    // Las acciones ..........................................................................

    /**
     * Realiza el cálculo de indemnización de un nuevo empleado
     */
    final void addIndemnizacion() {

        // Solo se muestran los empleados dados de baja
        var empleados = getNominaService().findEmpleadosNomina(
                CollectionUtils.toList(
                        FilterFactory.eq("e.status", "Baja")
                ),
                CollectionUtils.toList(
                        Order.asc("e.nombre"),
                        Order.asc("e.paterno"),
                        Order.asc("e.materno")
                ), 0, 0);

        // Picker columns are properties of EmpleadoNominaDto, so RFC and CURP come from personaRfc
        // and personaCurp. The candidates were queried with the status filter and ordered by name,
        // then paternal and maternal surname.
        PojoColumn[] columns = new PojoColumn[]{
                new DefaultPojoColumn("numero", "Número", "Número de empleado"),
                new DefaultPojoColumn("nombre", "Nombre"),
                new DefaultPojoColumn("paterno", "A. Paterno", "Apellido paterno"),
                new DefaultPojoColumn("materno", "A. Materno", "Apellido materno"),
                new DefaultPojoColumn("personaRfc", "RFC"),
                new DefaultPojoColumn("personaCurp", "CURP")
        };

        // The full employee list is handed to the dialog. Titles are set before buildLayout, and
        // the size is set after it.
        var employeeDialog = new FilterableTableDialog<EmpleadoNominaDto>(getWindow(), empleados, EmpleadoNominaDto.class, columns);
        employeeDialog.setTitle("Seleccionar Empleado");
        employeeDialog.setFormTitle("Seleccionar Empleado");
        employeeDialog.setFormDescription("Seleccione el empleado para la baja de nómina");
        employeeDialog.buildLayout();
        employeeDialog.setSize(800, 600);

        // A false result from showWithoutData ends the action with nothing changed.
        if (!employeeDialog.showWithoutData()) {
            return;
        }

        EmpleadoNominaDto dto = employeeDialog.getSelectedPojo();
        // The selected employee goes to IndemnizacionDialog together with the company, payroll and
        // record services. After it closes, this method reads only isConfirmed and getCalculoId.
        var dialog = new IndemnizacionDialog(getWindow(), getCompanyService(), getNominaService(), getRecordService(), dto);

        if (!dialog.isConfirmed()) {
            return;
        }

        // Se obtiene el id del cálculo recién insertado
        int calculoId = dialog.getCalculoId();
        // Re-reads the new calculation by e.id as a CalculoFiniquitoDto. It is then inserted
        // straight into the table model, so the new row appears without reloading the page.
        var calculo = getNominaService().findCalculoFiniquito(
                CollectionUtils.toList(
                        FilterFactory.eq("e.id", calculoId)
                )
        );

        getTable().getPojoModel().insertPojo(calculo);

        // The success message appears only after the row has been inserted.
        JOptionPane.showMessageDialog(getWindow(), "La indemnización ha sido realizada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    final void showCalculoDialog() {
        // Built once. A monospaced font with line wrap and word wrap off keeps the plain-text
        // report's columns aligned, because every character has the same width and long lines are
        // not broken.
        if (calculoDialog == null) {
            calculoDialog = new TextAreaDialog(getWindow());
            calculoDialog.setModal(true);
            calculoDialog.buildLayout();
            calculoDialog.setSize(800, 500);

            // Set the font to monospaced
            calculoDialog.getTextArea().setFont(new Font("Monospaced", Font.PLAIN, 12));

            // Not word wrap
            calculoDialog.getTextArea().setWrapStyleWord(false);
            calculoDialog.getTextArea().setLineWrap(false);
        }

        // Uses the single selected row. A null fechaBaja would throw NullPointerException when it
        // is formatted for the description below.
        var dto = getSelectedDto();

        // Title, form title and description are set again on every call, because the same dialog
        // instance is reused for different rows.
        calculoDialog.setTitle("Cálculo de Nómina (Indemnización)");
        calculoDialog.setFormTitle(dto.getEmpleadoNumero() + " - " + dto.getPersonaNombre());
        calculoDialog.setFormDescription("Fecha de la Baja: " + dto.getFechaBaja().format(LocalDateUtils.SimpleDateFormat));

        // Both lookups take a one-element list holding this calculation's id. The two results and
        // the DTO go to PayrollReport.buildSeveranceReportText, which builds the text shown with
        // showMessage.
        var percepciones = getNominaService()
                .findRegistrosFiniquito(CollectionUtils.toList(dto.getId()));
        var deducciones = getNominaService()
                .findMetadatosCalculoNominaPorIds(CollectionUtils.toList(dto.getId()));

        // Armar en base al cálculo
        calculoDialog.showMessage(PayrollReport.buildSeveranceReportText(dto, percepciones, deducciones), true);
    }

    final void openReport() {
        // All selected rows go into one report. Their ids are collected into a single list under
        // the "calculosId" parameter, so rows 12 and 15 give calculosId=[12, 15], and
        // TaxCalculationReport is shown through JasperReportService.
        var calculos = getSelectedDtos();

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("calculosId", calculos.stream()
                .map(CalculoFiniquitoDto::getId)
                .collect(Collectors.toList()));

        getBean(JasperReportService.class)
                .showAwt(TaxCalculationReport.class, parameters);
    }

    final void openReportFile() {
        // Builds the workbook from the current selection with generateReportFile and opens the
        // returned file.
        GuiUtils.openFile(generateReportFile());
    }

    final void sendExcelByEmail() {
        // Elegir la cuenta de correo electrónico
        int correoAccountId = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getSession(), getWindow());

        // A result of -1 from selectCorreoAccountId ends the action before any dialog or thread is
        // created.
        if (correoAccountId == -1) {
            return;
        }

        // Nombre de la empresa para mostrar en el formulario
        String empresa = getNominaService().nombrePorClave("__003__");

        // Correo asociado a la empresa
        String correoEmpresa = getNominaService().nombrePorClave("__018__");

        // A new ContactDialog is built on every call. Its form description shows the company name
        // value read above.
        var dialog = new ContactDialog(getWindow(), true, true);
        dialog.setTitle("Envío de Liquidaciones en Excel");
        dialog.setFormTitle("Enviar Liquidaciones a la Empresa");
        dialog.setFormDescription("Empresa: " + empresa);
        dialog.buildLayout();
        dialog.setSize(900, 650);

        // load receives the company mail value and the subject text; a false return ends the
        // action. Otherwise the recipients, subject and body are read back from the dialog.
        if (!dialog.load(correoEmpresa, "Enviar Liquidaciones a la Empresa", null)) {
            return;
        }

        String destinos = dialog.getEmail();
        String asunto = dialog.getSubject();
        String mensaje = dialog.getContactData();

        if (progressDialog == null) {
            progressDialog = new TextAreaDialog(getWindow());
            progressDialog.setModal(true);
            progressDialog.buildLayout();
            progressDialog.setSize(800, 500);
        }

        progressDialog.setTitle("Envio de Correo");
        progressDialog.setFormTitle("Envio de Correo");
        progressDialog.setFormDescription("Envio de liquidaciones en excel a la empresa");

        var progress = progressDialog;

        // The task gets this view, the progress dialog, the account id and the message fields. It
        // is started before resetAndShow because the dialog is modal, and showing it blocks this
        // method until the dialog closes.
        Thread t = new Thread(new SendFileEmailTask(this, progress, correoAccountId, destinos, asunto, mensaje));
        t.setName("EnviarLiquidacionesExcelThread");
        t.start();
        progress.resetAndShow();
    }

    final File generateReportFile() {
        var calculos = getSelectedDtos();

        // Maps each calculation id to its records, using one findRegistrosFiniquito call per
        // selected row; three selected rows mean three service calls and three map entries.
        Map percepcionesById = new HashMap<>();

        for (var calculo : calculos) {
            var percepciones = getNominaService()
                    .findRegistrosFiniquito(CollectionUtils.toList(calculo.getId()));

            percepcionesById.put(calculo.getId(), percepciones);
        }

        // The workbook is built from the session's company, the value 90, the selected
        // calculations and the id map, and the resulting File is returned to openReportFile or to
        // any other caller.
        return PayrollReport.buildSeveranceWorkbook(
                getCompanyService().findEmpresa(getSession().getEmpresaId()),
                90, calculos, percepcionesById);
    }

    /**
     * Comenzar el proceso de timbrado
     */
    final void timbrarIndemnizaciones() {
        var calculos = getSelectedDtos();

        // Los que aún no tienen comprobante de ingreso
        long total = calculos.stream()
                .filter(calculo -> calculo.getIngresoId() == 0)
                .count();

        // Validar que existan registros sin timbrar
        long timbrados = calculos.stream()
                .filter(calculo -> calculo.getIngresoXmlId() == 0)
                .count();

        // total counts rows whose ingresoId is 0, and timbrados counts rows whose ingresoXmlId is
        // 0. Only timbrados decides whether to go on, and it throws when every selected row
        // already has stamped XML. For example, three rows, one with both ids 0 and two stamped,
        // give total 1 and timbrados 1, so stamping proceeds.
        if (timbrados == 0) {
            throw new RuntimeException("No existen recibos pendientes de timbrar");
        }

        // Cálculos relacionados previos por empleado
        Map previosById = new HashMap<>();

        // Previous cancellations are looked up only when at least one row has ingresoId 0, but
        // then for every selected row, keyed by employee id. Two rows for the same employee run
        // the query twice, and the later result replaces the earlier one. When total is 0 the task
        // gets an empty map.
        if (total > 0) {
            for (var rec : calculos) {
                // Each query matches cancelled CFDIs for the row's employee with e.periodo 80 and
                // the ISSUED_WITH_ERRORS_RELATED reason name. It passes null ordering and -1, -1
                // through unchanged.
                var previos = getNominaService().findCfdisCancelados(
                        CollectionUtils.toList(
                                FilterFactory.eq("e.periodo", 80),
                                FilterFactory.eq("e.empleado_id", rec.getEmpleadoId()),
                                FilterFactory.eq("e.motivo", CancelReasonCatalog.ISSUED_WITH_ERRORS_RELATED.getName())
                        ),
                        null, -1, -1
                );

                previosById.put(rec.getEmpleadoId(), previos);
            }
        }

        if (progressDialog == null) {
            progressDialog = new TextAreaDialog(getWindow());
            progressDialog.setModal(true);
            progressDialog.buildLayout();
            progressDialog.setSize(800, 500);
        }

        progressDialog.setTitle("Timbrado de Indemnización");
        progressDialog.setFormTitle("Realizar Timbrado de las Indemnizaciones Seleccionadas");
        // The description counts every selected row, including rows already stamped.
        progressDialog.setFormDescription(calculos.size() + " seleccionados para timbrado");

        var progress = progressDialog;

        // The task gets the full selection and the map of earlier cancellations. It starts before
        // the modal dialog is shown, because showing the dialog blocks this method.
        Thread t = new Thread(new TimbrarTask(this, calculos, progress, previosById));
        t.setName("TimbrarCalculoFiniquitoThread");
        t.start();
        progress.resetAndShow();
    }

    final void openCfdiXml() {
        // Spring's Assert.isTrue throws IllegalArgumentException with the message when
        // ingresoXmlId is not positive, so an unstamped row stops here.
        var rec = getSelectedDto();

        // El registro debe de estar timbrado
        Assert.isTrue(rec.getIngresoXmlId() > 0, "El CFDI no ha sido timbrado");

        // Obtener el xml timbrado
        var xmlFile = ReportCache.cachedXmlFile(getNominaService(),
                rec.getIngresoXmlId(), rec.getIngresoUuid());

        // The file comes from ReportCache, looked up by XML id and UUID, and GuiUtils.openFile
        // opens it.
        GuiUtils.openFile(xmlFile);
    }

    @SuppressWarnings("unchecked")
    final void exportFilesXml() {
        // The double cast through List<?> retypes the table's selected pojos as
        // CalculoFiniquitoDto; a cast does not copy the list. The unchecked warning is suppressed
        // on the method.
        List<CalculoFiniquitoDto> calculos = (List<CalculoFiniquitoDto>) (List<?>) getTable().getSelectedPojos();

        // Todos los empleados deben estar previamente timbrados
        for (var rec : calculos) {
            // Every selected row is checked before the folder chooser opens, so a single unstamped
            // row ends the whole export before anything is exported.
            Assert.isTrue(rec.getIngresoXmlId() > 0, "Algunos CFDI's no han sido timbrados");
        }

        // Pedir la carpeta donde se deben de guardar los archivos
        File directory = FileChooserHelper.chooseDirectory(getWindow(), "CalculoFiniquitoNominasView");

        // A null directory ends the export without exporting anything.
        if (directory == null) {
            return;
        }

        // Naming defaults come from company name tokens. trimToEmpty turns a missing subfolder
        // value into an empty string, while trimToNull turns a blank pattern into null, and a null
        // pattern stops the export below.
        String subfolderName = StringUtils.trimToEmpty(getCompanyService()
                .findNameToken("__1112__"));

        String filePattern = StringUtils.trimToNull(getCompanyService()
                .findNameToken("__1113__"));

        if (filePattern == null) {
            throw new RuntimeException("El formato para el nombre no ha sido definido");
        }

        // When the payroll key exists, its subfolder and pattern replace the company values. A
        // blank payroll pattern is then an error, even if the company pattern was valid.
        if (getNominaService().existePorClave("__065__")) {
            subfolderName = StringUtils.trimToEmpty(getNominaService()
                    .nombrePorClave("__066__"));

            filePattern = StringUtils.trimToNull(getNominaService()
                    .nombrePorClave("__067__"));

            if (filePattern == null) {
                throw new RuntimeException("La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
            }
        }

        // Empresa de la sesión
        EmpresaDto empresa = getCompanyService().findEmpresa(getSession().getEmpresaId());

        // Rows are exported one at a time. An exception from exportFiniquito ends the loop, so
        // later rows are not exported and the success message is not shown.
        for (var rec : calculos) {
            // This differs from exportFilesPdf only in the last two boolean flags passed to
            // exportFiniquito.
            CfdiReportUtils.exportFiniquito(empresa, rec, getSession(), getNominaService(),
                    directory, subfolderName, filePattern, true, false);
        }

        // Shown only after every selected row has been exported.
        JOptionPane.showMessageDialog(getWindow(),
                "Los archivos han sido guardados", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    final void openCfdiPdf() {
        // Uses the same stamped check as openCfdiXml, but the PDF cache lookup takes the session
        // company id and ingresoId instead of the XML id.
        var rec = getSelectedDto();

        // El registro debe de estar timbrado
        Assert.isTrue(rec.getIngresoXmlId() > 0, "El CFDI no ha sido timbrado");

        // Obtener el PDF del CFDI
        var pdfFile = ReportCache.cachedPdf(getNominaService(), getSession().getEmpresaId(),
                rec.getIngresoId(), rec.getIngresoUuid());

        GuiUtils.openFile(pdfFile);
    }

    @SuppressWarnings("unchecked")
    final void exportFilesPdf() {
        // Uses the same selection cast as exportFilesXml.
        List<CalculoFiniquitoDto> calculos = (List<CalculoFiniquitoDto>) (List<?>) getTable().getSelectedPojos();

        // Todos los empleados deben estar previamente timbrados
        for (var rec : calculos) {
            // Same check as in exportFilesXml. An unstamped row aborts before the folder chooser.
            Assert.isTrue(rec.getIngresoXmlId() > 0, "Algunos CFDI's no han sido timbrados");
        }

        // Pedir la carpeta donde se deben de guardar los archivos
        File directory = FileChooserHelper.chooseDirectory(getWindow(), "CalculoFiniquitoNominasView");

        if (directory == null) {
            return;
        }

        // The name tokens, the payroll override and the blank-pattern errors follow the same rules
        // as in exportFilesXml.
        String subfolderName = StringUtils.trimToEmpty(getCompanyService()
                .findNameToken("__1112__"));

        String filePattern = StringUtils.trimToNull(getCompanyService()
                .findNameToken("__1113__"));

        if (filePattern == null) {
            throw new RuntimeException("El formato para el nombre no ha sido definido");
        }

        if (getNominaService().existePorClave("__065__")) {
            subfolderName = StringUtils.trimToEmpty(getNominaService()
                    .nombrePorClave("__066__"));

            filePattern = StringUtils.trimToNull(getNominaService()
                    .nombrePorClave("__067__"));

            if (filePattern == null) {
                throw new RuntimeException("La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
            }
        }

        // Empresa de la sesión
        EmpresaDto empresa = getCompanyService().findEmpresa(getSession().getEmpresaId());

        for (var rec : calculos) {
            // The flags are the reverse of those in exportFilesXml; the rest of the export is
            // identical.
            CfdiReportUtils.exportFiniquito(empresa, rec, getSession(), getNominaService(),
                    directory, subfolderName, filePattern,
                    false, true);
        }

        JOptionPane.showMessageDialog(getWindow(),
                "Los archivos han sido guardados", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Imprimir finiquitos
     */
    final void printFiniquitos() {
        var calculos = getSelectedDtos();

        // Validar que todos los CFDI estén timbrados
        for (var dto : calculos) {
            // Unlike the Assert checks in the export methods, this throws RuntimeException at the
            // first row whose ingresoXmlId is 0, before any printer is chosen.
            if (dto.getIngresoXmlId() == 0) {
                throw new RuntimeException("Algunos CFDI's no han sido timbrados");
            }
        }

        // The progress dialog is retitled before the printer dialog opens. If the user then
        // cancels printing, it keeps the new titles but is never shown.
        if (progressDialog == null) {
            progressDialog = new TextAreaDialog(getWindow());
            progressDialog.setModal(true);
            progressDialog.buildLayout();
            progressDialog.setSize(800, 500);
        }

        // Acá se muestra el progreso de la tarea
        progressDialog.setTitle("Impresión de Finiquito");
        progressDialog.setFormTitle("Realizar Impresión de los Finiquitos Seleccionados");
        progressDialog.setFormDescription(calculos.size() + " seleccionados para impresión");

        var progress = progressDialog;

        // Atributos predeterminados para imprimir
        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        // These defaults preselect A4, one copy, one-sided and staple in the printer dialog;
        // ServiceUI.printDialog updates this set with the user's choices when it returns.
        attributes.add(MediaSizeName.ISO_A4);
        attributes.add(new Copies(1));
        attributes.add(Sides.ONE_SIDED);
        attributes.add(Finishings.STAPLE);

        // Mostrar el diálogo de impresión para elegir impresora
        PrintService printService = ServiceUI.printDialog(
                null, 200, 200,
                PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null),
                PrintServiceLookup.lookupDefaultPrintService(),
                DocFlavor.INPUT_STREAM.AUTOSENSE, attributes);

        // Verificar si se seleccionó una impresora
        if (printService == null) {
            // ServiceUI.printDialog returns null when the user cancels, so no thread starts. The
            // dialog has no owner window, opens at screen position 200, 200, lists services that
            // accept DocFlavor.INPUT_STREAM.AUTOSENSE and preselects the default service.
            return;
        }

        // The task gets the chosen print service together with the rows and the progress dialog,
        // and it starts before the modal dialog is shown.
        Thread t = new Thread(new PrintFiniquitosTask(this, calculos, progress, printService));
        t.setName("ImprimirCalculoFiniquitoThread");
        t.start();
        progress.resetAndShow();
    }

    /**
     * Enviar los CFDIs por correo electrónico
     */
    final void sendCfdiMail() {
        var calculos = getSelectedDtos();

        // Validar que todos los CFDI estén timbrados
        long timbrados = calculos.stream()
                .filter(calculo -> calculo.getIngresoXmlId() == 0)
                .count();

        // The count holds unstamped rows, and any positive count rejects the whole selection. For
        // example, four rows with one unstamped give 1 and throw before an account is chosen.
        if (timbrados > 0) {
            throw new RuntimeException("No todos los CFDIs están timbrados");
        }

        // Elegir la cuenta de correo electrónico
        int correoAccountId = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getSession(), getWindow());

        // A result of -1 ends the action, leaving the progress dialog untouched.
        if (correoAccountId == -1) {
            return;
        }

        if (progressDialog == null) {
            progressDialog = new TextAreaDialog(getWindow());
            progressDialog.setModal(true);
            progressDialog.buildLayout();
            progressDialog.setSize(800, 500);
        }

        // Acá se muestra el progreso de la tarea
        progressDialog.setTitle("Envio de Correo");
        progressDialog.setFormTitle("Envio de Correo");
        progressDialog.setFormDescription("Envio de CFDI's de indemnización al correo electrónico");

        var progress = progressDialog;

        // The task gets the selected rows and the account id, and it starts before the modal
        // dialog blocks this method.
        Thread t = new Thread(new SendPayrollCfdiTask(this, calculos, progress, correoAccountId));
        t.setName("SendFilesThread");
        t.start();
        progress.resetAndShow();
    }

    final void sendLiquidacion() {
        var calculos = getSelectedDtos();

        // Validar que todos los CFDI estén timbrados
        long timbrados = calculos.stream()
                .filter(calculo -> calculo.getIngresoXmlId() == 0)
                .count();

        // Uses the same all-stamped rule as sendCfdiMail, checked before asking for an account.
        if (timbrados > 0) {
            throw new RuntimeException("No todos los CFDIs están timbrados");
        }

        // Elegir la cuenta de correo electrónico
        int correoAccountId = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getSession(), getWindow());

        if (correoAccountId == -1) {
            return;
        }

        // Nombre de la empresa para mostrar en el formulario
        String empresa = getNominaService().nombrePorClave("__003__");

        // Correo asociado a la empresa
        String correoEmpresa = getNominaService().nombrePorClave("__018__");

        // As in sendExcelByEmail, the recipients, subject and body come from a new ContactDialog
        // loaded with the company mail value; here the subject text passed is "CFDIs de
        // Liquidación".
        var dialog = new ContactDialog(getWindow(), true, true);
        dialog.setTitle("Envío de CFDIs por Correo Electrónico");
        dialog.setFormTitle("Enviar CFDIs de Liquidación");
        dialog.setFormDescription("Empresa: " + empresa);
        dialog.buildLayout();
        dialog.setSize(900, 650);

        if (!dialog.load(correoEmpresa, "CFDIs de Liquidación", null)) {
            return;
        }

        String destinos = dialog.getEmail();
        String asunto = dialog.getSubject();
        String mensaje = dialog.getContactData();

        if (progressDialog == null) {
            progressDialog = new TextAreaDialog(getWindow());
            progressDialog.setModal(true);
            progressDialog.buildLayout();
            progressDialog.setSize(800, 500);
        }

        progressDialog.setTitle("Envio de Correo");
        progressDialog.setFormTitle("Envio de Correo");
        progressDialog.setFormDescription("Envio de CFDI's de liquidación a la Empresa");

        var progress = progressDialog;

        // The task receives both the selected rows and the recipients, subject and body typed in
        // the contact dialog.
        Thread t = new Thread(new SendPayrollEmailTask(this, calculos, progress, correoAccountId, destinos, asunto, mensaje));
        t.setName("EnviarCalculoLiquidacionThread");
        t.start();
        progress.resetAndShow();
    }

    final void cancelIndemnizacion() {
        // The flow depends on ingresoXmlId. A stamped row needs the named role through
        // PermissionDialog and a motive from CancelMotiveDialog; an unstamped row needs only a
        // confirmation, and motive stays null.
        var dto = getSelectedDto();

        String motive = null;

        // Si ya fue timbrado, solicitar el motivo de cancelación
        if (dto.getIngresoXmlId() > 0) {
            // Validar que el usuario tenga el permiso respectivo
            var permission = new PermissionDialog(getWindow(), getCompanyService(),
                    "ROL_COMPROBANTES_ESPECIAL_CANCELAR_CFDIS_EMITIDOS");
            permission.setFormTitle("Permiso para Cancelar CFDIs Emitidos");

            // A false result from checkLicense ends the action before the motive dialog opens.
            if (!permission.checkLicense()) {
                return;
            }

            var dialog = new CancelMotiveDialog(getWindow(), getNominaService(), dto);

            if (!dialog.isConfirmed()) {
                return;
            }

            // Obtener el motivo de cancelación
            motive = dialog.getSelectedMotive();
        } else {
            // El recibo no ha sido timbrado, simplemente confirmar
            int option = JOptionPane.showConfirmDialog(getWindow(),
                    "¿Desea cancelar la indemnización del empleado seleccionado?",
                    "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

            // The dialog uses OK_CANCEL_OPTION, and JOptionPane.OK_OPTION and YES_OPTION share the
            // value 0, so pressing OK passes this check; Cancel or closing the window ends the
            // action.
            if (option != JOptionPane.YES_OPTION) {
                return;
            }
        }

        var finalMotive = motive;

        if (progressDialog == null) {
            progressDialog = new TextAreaDialog(getWindow());
            progressDialog.setModal(true);
            progressDialog.buildLayout();
            progressDialog.setSize(800, 500);
        }

        progressDialog.setTitle("Cancelación de Indemnización");
        progressDialog.setFormTitle(dto.getEmpleadoNumero() + " - " + dto.getPersonaNombre());
        // As in showCalculoDialog, a null fechaBaja would throw NullPointerException here.
        progressDialog.setFormDescription("Fecha de la Baja: " + dto.getFechaBaja().format(LocalDateUtils.SimpleDateFormat));

        var progress = progressDialog;

        // The task receives the row and the motive, which is null when the receipt was not
        // stamped.
        Thread t = new Thread(new CancelSeveranceTask(this, progress, dto, finalMotive));
        t.setName("CancelarTimbradoIndemnizacionThread");
        t.start();
        progress.resetAndShow();
    }
}
