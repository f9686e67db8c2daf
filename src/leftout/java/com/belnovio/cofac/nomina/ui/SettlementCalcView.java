/*
 * Lists payroll settlement (finiquito) calculations in a paged, filtered table and runs their
 * lifecycle from a toolbar: registering an active employee's termination, viewing the calculation,
 * exporting, stamping, fetching XML/PDF, printing, emailing and cancelling. The base panel calls
 * buildTable, buildFilters, getBaseFilters, countRecords and findRecords to fill the table, and
 * every query carries a fixed filter that keeps rows with indemnizacion set to false. Each toolbar
 * action calls one of the package-private final methods, which read the current table selection,
 * check stamping state and collect choices through modal dialogs. Long operations then start a
 * named background thread running a task object, and every such operation reuses the one lazily
 * built progressDialog, retitling it before the thread starts.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.gui.filter.FilterEntry;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.empresa.ui.shared.ConfirmStampDialog;
import com.belnovio.cofac.empresa.ui.shared.PermissionDialog;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.cofac.dialogs.EmailDialog;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.reports.nomina.ListaRayaNominaReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.nomina.isr.ajuste.CancelPermissionCheck;
import com.belnovio.cofac.nomina.isr.ajuste.EmployeeTerminationDialog;
import com.belnovio.cofac.nomina.isr.ajuste.SettlementCancelAction;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.payroll.catalog.BajaMotivo;
import com.belnovio.payroll.catalog.RegimenFiscalUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.RangeDateFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.print.DocFlavor;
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

public class SettlementCalcView
        extends BaseReportPanel<CalculoFiniquitoDto> {

    public SettlementCalcView() {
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

    /**
     * Returns false so the panel is marked non-deletable; undoing a termination is done through
     * cancelSettlement, which also handles cancelling a stamped CFDI.
     */
    @Override
    protected boolean isDeletable() {
        return false;
    }

    /**
     * Reuses the panel passed in, or creates an inset-free MigLayout panel when it is null.
     * Buttons are grouped by vertical separators: creation and consultation, then stamping and
     * file delivery, then cancellation. The empty label with width 100% takes the spare space,
     * which pushes the split toggle button to the right edge.
     */
    @Override
    protected JPanel buildButtonPanel(JPanel panel) {
        if (panel == null) {
            panel = new JPanel(new MigLayout("insets 0"));
        }
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 5, gapright 5");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new TerminateEmployeeAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ConsultSeveranceAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SplitListAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportActionsMenu(this))));
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 5, gapright 5");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new StampAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new XmlDropDownAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PdfActionsMenu(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EmailActionsMenu(this))));
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 5, gapright 5");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelSettlementAction(this))));
        panel.add(new JLabel(), "width 100%");
        // The cast requires the base panel's split component to be a JSplitPane; the toggle also
        // needs the filter and table components, so they must already exist when this runs.
        var button = new JToggleButton(new SplitPaneToggleAction(this, (JSplitPane) getSplitComponent(), getFilterComponent(),
                                                                 getTableComponent())); panel.add(GuiUtils.reporteForm(button));
        return panel;
    }

    @Override
    protected PojoTable buildTable() {
        // The two keyed columns carry the query keys empl.numero and p.nombre, the same keys used
        // by the No and Empleado filters, so those columns map to query fields rather than to the
        // DTO property names.
        var table = new PojoTable(CalculoFiniquitoDto.class, new PojoColumn[]{
                new DefaultPojoColumn("creacion", "Creación", "Fecha de creación de la incidencia",
                                      FormatUtils.SimpleDateFormat),
                new DefaultPojoColumn("creador", "Creador", "Persona que realizó el cálculo de nómina"),
                new KeyedPojoColumn("empleadoNumero", "No", "Número de empleado").setKeys("empl.numero"),
                new KeyedPojoColumn("personaNombre", "Empleado", "Nombre del empleado").setKeys("p.nombre"),
                new DefaultPojoColumn("fechaIngreso", "Ingreso", "Fecha de ingreso", FormatUtils.SimpleDateFormat),
                new DefaultPojoColumn("fechaBaja", "Baja", "Fecha de baja", FormatUtils.SimpleDateFormat),
                new DefaultPojoColumn("anio", "Año", "Año de la baja"),
                new DefaultPojoColumn("periodo", "Periodo", "Periodo de la baja"),
                new DefaultPojoColumn("periodicidad", "Periodicidad", "Periodicidad del empleado"),
                new DefaultPojoColumn("motivo", "Motivo", "Motivo de la baja"),
                new DefaultPojoColumn("antiguedad", "Antiguedad", "Años de antigüedad a la baja", FormatUtils.MillionFormat),
                new DefaultPojoColumn("antiguedadEnSemanas", "Semanas", "Semanas de antigüedad a la baja"),
                new DefaultPojoColumn("salarioDiario", "SD-SP", "Salario diario o Sueldo del Periodo para asimilados",
                                      FormatUtils.MillionFormat),
                new DefaultPojoColumn("salarioDiarioIntegrado", "SDI", "Salario diario integrado", FormatUtils.MillionFormat),
                new DefaultPojoColumn("salarioBaseCotizacion", "SBC", "Salario base de cotizacion",
                                      FormatUtils.MillionFormat),
                new DefaultPojoColumn("generarCfdi", "Con CFDI", "Indica si la baja genera CFDI"),
                new DefaultPojoColumn("importe", "Importe", "Importe total pagado por el finiquito/liquidación",
                                      FormatUtils.MillionFormat),
                new DefaultPojoColumn("ingresoSerieFolio", "Folio", "Serie/Folio de control interno del CFDI"),
                new DefaultPojoColumn("ingresoUuid", "UUID", "Folio fiscal del CFDI cuando ya fue timbrado el finiquito")
        }, false, true);
        return table;
    }

    @Override
    protected List<FilterEntry> buildFilters() {
        // Three user filters: employee number as an integer, employee name as text, and a date
        // range over e.fechabaja.
        var filtros = new ArrayList<FilterEntry>();
        filtros.add(new FilterEntry("No",
                                    new IntegerFilterProperty("empl.numero", this)));
        filtros.add(new FilterEntry("Empleado",
                                    new TextFilterProperty("p.nombre", this)));
        filtros.add(new FilterEntry("Baja",
                                    new RangeDateFilterProperty("e.fechabaja", this, 1)));
        return filtros;
    }

    @Override
    protected List<Filter> getBaseFilters() {
        // The super list may be null, so a new list is created in that case before the fixed
        // condition is appended.
        var filtros = super.getBaseFilters();
        if (filtros == null) {
            filtros = new ArrayList<Filter>();
        }
        // This condition is added to every count and page query, so rows with indemnizacion true
        // never show up in this view.
        filtros.add(FilterFactory.eq("e.indemnizacion", Boolean.FALSE));
        return filtros;
    }

    @Override
    protected int countRecords(List<Filter> filtros) {
        return getNominaService().countCalculosFiniquito(filtros);
    }

    @Override
    protected List<CalculoFiniquitoDto> findRecords(List<Filter> filtros, List<Order> orders, int page, int max) {
        var finiquitos = getNominaService().findCalculosFiniquito(filtros, orders, max, page);
        return finiquitos;
    }

    /**
     * Offers every employee whose status is Alta, sorted by first name and then both surnames, and
     * lets the user pick one. The employee's fiscal regime selects the dialog: sueldos opens
     * EmployeeTerminationDialog and asimilados opens SettlementCancelAction. Any other regime
     * falls through both branches, and the method returns with no message.
     */
    final void createSettlement() {
        List<EmpleadoNominaDto> empleados = getNominaService().findEmpleados(
                FilterFactory.toList(FilterFactory.eq("e.status", "Alta")),
                Order.toList(Order.asc("e.nombre"), Order.asc("e.paterno"), Order.asc("e.materno")),
                0, 0);
        PojoColumn[] columns = new PojoColumn[]{
                new DefaultPojoColumn("numero", "Número", "Número de nómina"),
                new DefaultPojoColumn("nombre", "Nombre"),
                new DefaultPojoColumn("paterno", "A. Paterno", "Apellido paterno"),
                new DefaultPojoColumn("materno", "A. Materno", "Apellido materno"),
                new DefaultPojoColumn("personaRfc", "RFC"),
                new DefaultPojoColumn("personaCurp", "CURP")
        };
        var dialog = new AccountSelectorDialog2<>(getParentWindow(), empleados, EmpleadoNominaDto.class, columns);
        dialog.setTitle("Seleccionar Empleado");
        dialog.setHeader("Seleccionar Empleado");
        dialog.setSubheader("Seleccione el empleado para la baja de nómina");
        dialog.build();
        dialog.setSize(800, 600);
        if (!dialog.showDialog()) {
            return;
        }
        // The variable named username holds the selected EmpleadoNominaDto, not a user name.
        var username = dialog.getSelected();
        if (RegimenFiscalUtils.isSueldos(username.getRegimenFiscal())) {
            var baja = new EmployeeTerminationDialog(getParentWindow(),
                    getGlobalService(), this.getNominaService(), getCommonService(), username);
            if (baja.showDialog()) {
                // After a confirmed dialog, the new calculation is read back by its id and
                // inserted into the table model, so it appears without reloading the page.
                var id = baja.getCalculoId();
                var record = getNominaService().findCalculoFiniquito(
                        FilterFactory.toList(FilterFactory.eq("e.id", id)));
                getTable().getPojoModel().insertPojo(record);
                JOptionPane.showMessageDialog(getParentWindow(), "La baja ha sido realizada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
            }
        } else if (RegimenFiscalUtils.isAsimilados(username.getRegimenFiscal())) {
            var baja = new SettlementCancelAction(getParentWindow(),
                    getGlobalService(), this.getNominaService(), getCommonService(), username);
            if (baja.showDialog()) {
                var id = baja.getCalculoId();
                var record = getNominaService().findCalculoFiniquito(
                        FilterFactory.toList(FilterFactory.eq("e.id", id)));
                getTable().getPojoModel().insertPojo(record);
                JOptionPane.showMessageDialog(getParentWindow(), "La baja ha sido realizada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * The text dialog is built only once and then reused. A monospaced font with wrapping off
     * keeps the columns of the plain-text report lined up.
     */
    final void showSettlementDetail() {
        if (detailDialog == null) {
            detailDialog = new TextDialog(getParentWindow());
            detailDialog.setModal(true);
            detailDialog.build();
            detailDialog.setSize(800, 500);
            detailDialog.getTextArea().setFont(new Font("Monospaced", Font.PLAIN, 12));
            detailDialog.getTextArea().setWrapStyleWord(false);
            detailDialog.getTextArea().setLineWrap(false);
        }
        // Works on the single selected record. Its perceptions and deductions are fetched by the
        // calculation id, and AnioConfig.buildReport turns them with the record into the text that
        // is shown.
        var userdata = getSelectedRecord();
        detailDialog.setTitle("Cálculo de Nómina");
        detailDialog.setHeader(userdata.getEmpleadoNumero() + " - " + userdata.getPersonaNombre());
        detailDialog.setSubheader("Fecha de la Baja: " + FormatUtils.SimpleDateFormat.format(userdata.getFechaBaja()));
        var percepciones = getNominaService().findPercepciones(Arrays.asList(userdata.getId()));
        var deducciones = getNominaService().findDeducciones(Arrays.asList(userdata.getId()));
        var report = AnioConfig.buildReport(
                userdata,
                percepciones,
                deducciones);
        detailDialog.showTextAndToggle(report, true);
    }

    /**
     * Lazily created and reused by every call to showSettlementDetail.
     */
    TextDialog detailDialog;
    /**
     * Lazily created by the first background operation that needs it, then shared by stamping,
     * printing, emailing and cancelling, each of which resets its title, header and subheader.
     */
    TextDialog progressDialog;

    /**
     * Passes the ids of all selected calculations as one list under the key calculosId, so the
     * report covers the whole selection at once.
     */
    final void generateReport() {
        var records = getSelectedRecords();
        Map<String, Object> dataSourceArguments = new HashMap<>();
        dataSourceArguments.put("calculosId",
                                records.stream().map(ii -> ii.getId()).collect(Collectors.toList()));
        getBean(JasperReportService.class)
                .showAwt(ListaRayaNominaReport.class, dataSourceArguments);
    }

    /**
     * Builds the workbook from the current selection and opens it, so an empty selection goes
     * straight through to generateExcelFile.
     */
    final void openExcelFile() {
        var file = generateExcelFile();
        GuiUtils.openFile(file);
    }

    /**
     * A returned account id of -1 means the account choice was abandoned, and nothing further
     * happens. The subject and the company shown in the subheader come from two payroll config
     * values. The sending runs in EmailDocumentTask on its own thread with the chosen account and
     * the dialog's destination, content and sender.
     */
    final void sendExcelToCompany() {
        var id = CurrencyUtils.selectEmailAccount(getGlobalService(), getSession(), getParentWindow());
        if (id == -1) {
            return;
        }
        var folderName = getNominaService().getConfigValue("__003__");
        var subject = getNominaService().getConfigValue("__018__");
        var dialog = new EmailDialog(getParentWindow(), true, true);
        dialog.setTitle("Envío de Finiquitos en Excel");
        dialog.setHeader("Enviar Finiquitos a la Empresa");
        dialog.setSubheader("Empresa: " + folderName);
        dialog.build();
        dialog.setSize(900, 650);
        if (!dialog.showEmailForm(subject, "Enviar Finiquitos a la Empresa", null))
            return;
        var destination = dialog.getDestination();
        var content = dialog.getContent();
        var sender = dialog.getSender();
        if (progressDialog == null) {
            progressDialog = new TextDialog(getParentWindow());
            progressDialog.setModal(true);
            progressDialog.build();
            progressDialog.setSize(800, 500);
        }
        progressDialog.setTitle("Envio de Correo");
        progressDialog.setHeader("Envio de Correo");
        progressDialog.setSubheader("Envio de finiquitos en excel a la empresa");
        final TextDialog progress = progressDialog;
        var thread = new Thread(new EmailDocumentTask(this, progress, id, destination, content, sender));
        thread.setName("EnviarFiniquitosExcelThread");
        thread.start();
        progress.clear();
    }

    /**
     * Runs one perceptions query per selected record and stores the result in a raw Map keyed by
     * calculation id. That map, the session's company and the records are then handed to
     * AnioConfig.generateExcel. For example, three selected rows cause three queries and produce a
     * map with three entries.
     */
    final File generateExcelFile() {
        var records = getSelectedRecords();
        Map percepciones = new HashMap<>();
        for (var user : records) {
            var percs = getNominaService().findPercepciones(Arrays.asList(user.getId()));
            percepciones.put(user.getId(), percs);
        }
        var nominaEmpresa = getGlobalService().findEmpresa(getSession().getEmpresaId());
        var file = AnioConfig.generateExcel(nominaEmpresa, 80, records, percepciones);
        return file;
    }

    /**
     * pending counts selected rows that have no XML id yet. If every selected row is already
     * stamped, for example 3 rows all with an XML id, pending is 0 and the method throws before
     * any dialog opens.
     */
    final void stampSettlements() {
        var records = getSelectedRecords();
        // customerErrors counts selected rows whose ingreso id is 0. Only when at least one exists
        // is the per-employee calculation data loaded; otherwise the map stays empty.
        var customerErrors = records.stream().filter(ii -> ii.getIngresoId() == 0).count();
        var pending = records.stream().filter(ii -> ii.getIngresoXmlId() == 0).count();
        if (pending == 0) {
            throw new RuntimeException("No existen recibos pendientes de timbrar");
        }
        var stampDialog = new ConfirmStampDialog(getParentWindow());
        if (!stampDialog.showDialog()) {
            return;
        }
        // Reads the confirmation dialog's option flag; it is passed to the task as stampPdf.
        var stampPdf = stampDialog.isOptionSelected();
        var id = AnioConfig.selectStampingAccount(getNominaService(), getParentWindow());
        if (id == -1) {
            return;
        }
        Map percepciones = new HashMap<>();
        if (customerErrors > 0) {
            // One query per selected record, keyed by employee id rather than calculation id.
            // Period 80, the employee and the motivo name from BajaMotivo.ImpuestoCodes are
            // combined as filters, and -1 is passed for both paging arguments.
            for (var user : records) {
                var percs = getNominaService().findCalculosNomina(
                        Arrays.asList(FilterFactory.eq("e.periodo", 80),
                                FilterFactory.eq("e.empleado_id", user.getEmpleadoId()),
                                FilterFactory.eq("e.motivo", BajaMotivo.ImpuestoCodes.getName())), null, -1, -1);
                percepciones.put(user.getEmpleadoId(), percs);
            }
        }
        if (progressDialog == null) {
            progressDialog = new TextDialog(getParentWindow());
            progressDialog.setModal(true);
            progressDialog.build();
            progressDialog.setSize(800, 500);
        }
        progressDialog.setTitle("Timbrado de Finiquito");
        progressDialog.setHeader("Realizar Timbrado de los Finiquitos Deleccionados");
        progressDialog.setSubheader(records.size() + " seleccionados para timbrado");
        final TextDialog progress = progressDialog;
        // The whole selection, stamped or not, goes to StampSettlementsTask together with the map,
        // the PDF flag and the stamping account id.
        var thread = new Thread(new StampSettlementsTask(this, records, progress, percepciones, stampPdf, id));
        thread.setName("TimbrarCalculoFiniquitoThread");
        thread.start();
        progress.clear();
    }

    /**
     * Spring's Assert.isTrue throws IllegalArgumentException with the message when the selected
     * record has no XML id. The cached XML is opened as a copy named after the UUID with an xml
     * extension.
     */
    final void downloadXml() {
        var user = getSelectedRecord();
        Assert.isTrue(user.getIngresoXmlId() > 0, "El CFDI no ha sido timbrado");
        var localxml = DocumentFileCache.getXmlFileForCompany(getSession(), user.getIngresoXmlId(), getNominaService());
        DocumentFileCache.openCopy(localxml,
                DocumentFileCache.joinWithDot(user.getIngresoUuid(), "xml"));
    }

    /**
     * Every selected row is checked before the directory chooser opens, so a single unstamped row
     * stops the method before any file is written.
     */
    final void saveXmlFiles() {
        List<CalculoFiniquitoDto> users = getTable().getSelectedPojos();
        for (var user : users) {
            Assert.isTrue(user.getIngresoXmlId() > 0, "Algunos CFDI's no han sido timbrados");
        }
        // Elegir destino
        var destination = FileChooserUtils.chooseDirectory(getParentWindow(), "CalculoFiniquitoNominasView");
        if (destination == null) {
            return;
        }
        // The global prefix may end up empty, but a blank format stops the save. When the company
        // config flag is enabled, its own prefix and format replace both global values, and a
        // blank company format also throws.
        String prefix = StringUtils.trimToEmpty(getGlobalService().getParameter("__1112__"));
        String format = StringUtils.trimToNull(getGlobalService().getParameter("__1113__"));
        if (format == null) {
            throw new RuntimeException("El formato para el nombre no ha sido definido");
        }
        if (getNominaService().isConfigEnabled("__065__")) {
            // Sobreescritura de formato en empresa
            prefix = StringUtils.trimToEmpty(getNominaService().getConfigValue("__066__"));
            format = StringUtils.trimToNull(getNominaService().getConfigValue("__067__"));
            if (format == null) {
                throw new RuntimeException("La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
            }
        }
        var company = getGlobalService().findEmpresa(getSession().getEmpresaId());
        for (var user : users) {
            // Same save call as savePdfFiles apart from the two trailing flags, which are true,
            // false here and false, true there. Files are written one record at a time, so an
            // exception partway through leaves earlier files on disk.
            CurrencyUtils.saveFiles(company, user, getSession(), getNominaService(), destination,
                    prefix, format, true, false);
        }
        JOptionPane.showMessageDialog(getParentWindow(), "Los archivos han sido guardados", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The stamped check uses the XML id, while the PDF is loaded by company id, ingreso id and
     * UUID. The copy is opened with a UUID-based file name and a pdf extension.
     */
    final void downloadPdf() {
        var user = getSelectedRecord();
        Assert.isTrue(user.getIngresoXmlId() > 0, "El CFDI no ha sido timbrado");
        var file = DocumentFileCache.loadPdf(getNominaService(), getSession().getEmpresaId(),
                user.getIngresoId(), user.getIngresoUuid());
        DocumentFileCache.openCopy(file,
                DocumentFileCache.joinWithDot(user.getIngresoUuid(), "pdf"));
    }

    final void savePdfFiles() {
        List<CalculoFiniquitoDto> users = getTable().getSelectedPojos();
        for (var user : users) {
            Assert.isTrue(user.getIngresoXmlId() > 0, "Algunos CFDI's no han sido timbrados");
        }
        // Elegir destino
        var destination = FileChooserUtils.chooseDirectory(getParentWindow(), "CalculoFiniquitoNominasView");
        if (destination == null) {
            return;
        }
        String prefix = StringUtils.trimToEmpty(getGlobalService().getParameter("__1112__"));
        String format = StringUtils.trimToNull(getGlobalService().getParameter("__1113__"));
        if (format == null) {
            throw new RuntimeException("El formato para el nombre no ha sido definido");
        }
        if (getNominaService().isConfigEnabled("__065__")) {
            // Sobreescritura de formato en empresa
            prefix = StringUtils.trimToEmpty(getNominaService().getConfigValue("__066__"));
            format = StringUtils.trimToNull(getNominaService().getConfigValue("__067__"));
            if (format == null) {
                throw new RuntimeException("La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
            }
        }
        var company = getGlobalService().findEmpresa(getSession().getEmpresaId());
        for (var user : users) {
            CurrencyUtils.saveFiles(company, user, getSession(), getNominaService(), destination,
                    prefix, format, false, true);
        }
        JOptionPane.showMessageDialog(getParentWindow(), "Los archivos han sido guardados", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Every selected row must already have an XML id, otherwise the method throws. The attribute
     * set preselects A4, one copy, one-sided and stapling in the print dialog, which the user can
     * change there.
     */
    final void printSettlements() {
        var records = getSelectedRecords();
        for (var user : records) {
            if (user.getIngresoXmlId() == 0) {
                throw new RuntimeException("Algunos CFDI's no han sido timbrados");
            }
        }
        if (progressDialog == null) {
            progressDialog = new TextDialog(getParentWindow());
            progressDialog.setModal(true);
            progressDialog.build();
            progressDialog.setSize(800, 500);
        }
        progressDialog.setTitle("Impresión de Finiquito");
        progressDialog.setHeader("Realizar Impresión de los Finiquitos Seleccionados");
        progressDialog.setSubheader(records.size() + " seleccionados para impresión");
        final TextDialog progress = progressDialog;
        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        attributes.add(MediaSizeName.ISO_A4);
        attributes.add(new Copies(1));
        attributes.add(Sides.ONE_SIDED);
        attributes.add(Finishings.STAPLE);
        // ServiceUI.printDialog returns null when the user cancels. The progress dialog has
        // already been retitled by then, but no thread is started.
        var service = ServiceUI.printDialog(null, 200, 200,
                PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null),
                PrintServiceLookup.lookupDefaultPrintService(), DocFlavor.INPUT_STREAM.AUTOSENSE, attributes);
        if (service == null) {
            return;
        }
        var thread = new Thread(new PrintSettlementsTask2(this, records, progress, service));
        thread.setName("ImprimirCalculoFiniquitoThread");
        thread.start();
        progress.clear();
    }

    /**
     * Refuses the whole batch if any selected row is unstamped. No recipient form is shown;
     * PrintSettlementsTask2's sibling SendCfdiEmailTask receives only the records, the progress
     * dialog and the email account id.
     */
    final void sendCfdiToEmployees() {
        var records = getSelectedRecords();
        var customerErrors = records.stream().filter(ii -> ii.getIngresoXmlId() == 0).count();
        if (customerErrors > 0) {
            throw new RuntimeException("No todos los CFDIs están timbrados");
        }
        var id = CurrencyUtils.selectEmailAccount(getGlobalService(), getSession(), getParentWindow());
        if (id == -1) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new TextDialog(getParentWindow());
            progressDialog.setModal(true);
            progressDialog.build();
            progressDialog.setSize(800, 500);
        }
        progressDialog.setTitle("Envio de Correo");
        progressDialog.setHeader("Envio de Correo");
        progressDialog.setSubheader("Envio de CFDI's de finiquito a los empleados");
        final TextDialog progress = progressDialog;
        var thread = new Thread(new SendCfdiEmailTask(this, records, progress, id));
        thread.setName("SendFilesThread");
        thread.start();
        progress.clear();
    }

    /**
     * Same stamped check and account selection as sendCfdiToEmployees. An email form then supplies
     * destination, content and sender, using the configured subject and the company shown in the
     * subheader.
     */
    final void sendCfdiToCompany() {
        var records = getSelectedRecords();
        var customerErrors = records.stream().filter(ii -> ii.getIngresoXmlId() == 0).count();
        if (customerErrors > 0) {
            throw new RuntimeException("No todos los CFDIs están timbrados");
        }
        var id = CurrencyUtils.selectEmailAccount(getGlobalService(), getSession(), getParentWindow());
        if (id == -1) {
            return;
        }
        var folderName = getNominaService().getConfigValue("__003__");
        var subject = getNominaService().getConfigValue("__018__");
        var dialog = new EmailDialog(getParentWindow(), true, true);
        dialog.setTitle("Envío de CFDIs por Correo Electrónico");
        dialog.setHeader("Enviar CFDIs de Finiquito");
        dialog.setSubheader("Empresa: " + folderName);
        dialog.build();
        dialog.setSize(900, 650);
        if (!dialog.showEmailForm(subject, "CFDIs de Finiquito", null))
            return;
        var destination = dialog.getDestination();
        var content = dialog.getContent();
        var sender = dialog.getSender();
        if (progressDialog == null) {
            progressDialog = new TextDialog(getParentWindow());
            progressDialog.setModal(true);
            progressDialog.build();
            progressDialog.setSize(800, 500);
        }
        progressDialog.setTitle("Envio de Correo");
        progressDialog.setHeader("Envio de Correo");
        progressDialog.setSubheader("Envio de CFDI's de finiquito a la Empresa");
        final TextDialog progress = progressDialog;
        var thread = new Thread(new SendEmailTask(this, records, progress, id, destination, content, sender));
        thread.setName("EnviarCalculoFiniquitoThread");
        thread.start();
        progress.clear();
    }

    /**
     * A stamped record, one with an XML id, needs three steps in order: the special CFDI
     * cancellation role, the CancelPermissionCheck dialog (which supplies the motivo) and a
     * stamping account. An unstamped record only needs an OK confirmation. Backing out at any step
     * returns before the thread starts.
     */
    final void cancelSettlement() {
        var record = getSelectedRecord();
        String motivo = null;
        int id = 0;
        if (record.getIngresoXmlId() > 0) {
            var permission = new PermissionDialog(getParentWindow(), getGlobalService(),
                    "ROL_COMPROBANTES_ESPECIAL_CANCELAR_CFDIS_EMITIDOS");
            permission.setHeader("Permiso para Cancelar CFDIs Emitidos");
            if (!permission.showDialog()) {
                return;
            }
            var cancelCheck = new CancelPermissionCheck(getParentWindow(), getNominaService(), record);
            if (!cancelCheck.showDialog()) {
                return;
            }
            motivo = cancelCheck.getMotivo();
            id = AnioConfig.selectStampingAccount(getNominaService(), getParentWindow());
            if (id == -1) {
                return;
            }
        } else {
            var decision = JOptionPane.showConfirmDialog(getParentWindow(),
                    "¿Desea cancelar la baja del empleado seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (decision != JOptionPane.OK_OPTION) {
                return;
            }
        }
        // For an unstamped record the task receives an account id of 0 and a null motivo. The
        // final copies exist so the values can be passed along after the branch.
        final String finalMotivo = motivo;
        final int finalId = id;
        if (progressDialog == null) {
            progressDialog = new TextDialog(getParentWindow());
            progressDialog.setModal(true);
            progressDialog.build();
            progressDialog.setSize(800, 500);
        }
        progressDialog.setTitle("Cancelación de Baja");
        progressDialog.setHeader(record.getEmpleadoNumero() + " - " + record.getPersonaNombre());
        progressDialog.setSubheader("Fecha de la Baja: " + FormatUtils.SimpleDateFormat.format(record.getFechaBaja()));
        final TextDialog progress = progressDialog;
        var thread = new Thread(new CancelSeveranceTask(this, progress, record, finalId, finalMotivo));
        thread.setName("CancelarTimbradoNominaThread");
        thread.start();
        progress.clear();
    }
}
