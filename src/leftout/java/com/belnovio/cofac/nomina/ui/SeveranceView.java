/*
 * Lists severance (indemnización) payroll calculations in a paged, filterable table and acts as
 * the target of the toolbar's actions. The base report panel pages rows through countRows and
 * loadRows, which are always narrowed by the indemnización base filter. Adding a calculation,
 * showing details and opening or saving files run on the calling thread. Stamping, printing,
 * e-mailing and cancellation each start a named worker thread whose task object reports into the
 * shared, lazily created progressDialog. The downloads, saves, printing and both CFDI e-mail sends
 * check the selected rows' XML id first and throw before any dialog opens.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.payroll.catalog.BajaMotivo;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.swing.filter.FilterEntry;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.cofac.dialogs.EmailDialog;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.ui.views.cfdi.ConfirmStampDialog;
import com.belnovio.cofac.ui.views.cfdi.PermissionDialog;
import com.belnovio.cofac.nomina.isr.ajuste.CancelPermissionCheck;
import com.belnovio.cofac.nomina.isr.ajuste.NominaFormOwner;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.reports.nomina.ListaRayaNominaReport;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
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

public class SeveranceView extends BaseReportPanel<CalculoFiniquitoDto> {

    /**
     * Built on first use by showCalculationDetails and then reused, so its font and wrapping setup
     * runs only once per view.
     */
    TextDialog detailDialog;
    /**
     * One dialog shared by every background task started from this view; each caller creates it if
     * null and then overwrites its title and headers before starting a thread.
     */
    TextDialog progressDialog;

    public SeveranceView() {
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

    @Override
    protected boolean isMultiSelect() {
        return false;
    }

    /**
     * Creates a MigLayout panel when the caller passes null, otherwise appends to the given one.
     * Vertical separators split the buttons into groups: add; calculate, consult and report;
     * stamping and file output; cancellation.
     */
    @Override
    protected JPanel buildToolbar(JPanel panel) {
        if (panel == null) {
            panel = new JPanel(new MigLayout("insets 0"));
        }

        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
        panel.add(new JSeparator(SwingConstants.VERTICAL), "growy, gapleft 5, gapright 5");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CalculateSeveranceAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ConsultAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RayaAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DoubleClickListener(this))));
        panel.add(new JSeparator(SwingConstants.VERTICAL), "growy, gapleft 5, gapright 5");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new TimbrarAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new XmlActionsMenu(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PdfDropDownAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendDropDownAction(this))));
        panel.add(new JSeparator(SwingConstants.VERTICAL), "growy, gapleft 5, gapright 5");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelLiquidationAction(this))));

        // The empty label claims the remaining width, which pushes the split-pane toggle to the
        // far right edge of the toolbar.
        panel.add(new JLabel(), "width 100%");
        panel.add(GuiUtils.reporteForm(new JToggleButton(new SplitPaneToggleAction(this,
            (JSplitPane) getSplitPane(),
            getLeftPanel(),
            getRightPanel()))));

        return panel;
    }

    /**
     * The two keyed columns use the same query paths ("empl.numero", "p.nombre") as the "No" and
     * "Empleado" filters in createFilters, so those columns and filters address the same fields.
     */
    @Override
    protected PojoTable createTable() {
        return new PojoTable(CalculoFiniquitoDto.class, new PojoColumn[]{
            new DefaultPojoColumn("creacion", "Creación", "Fecha de creación de la incidencia", FormatUtils.SimpleDateFormat),
            new DefaultPojoColumn("creador", "Creador", "Persona que realizó el cálculo de nómina"),
            new KeyedPojoColumn("empleadoNumero", "No", "Número de empleado").setKeys("empl.numero"),
            new KeyedPojoColumn("personaNombre", "Empleado", "Nombre del empleado").setKeys("p.nombre"),
            new DefaultPojoColumn("fechaIngreso", "Ingreso", "Fecha de ingreso", FormatUtils.SimpleDateFormat),
            new DefaultPojoColumn("fechaBaja", "Pago", "Fecha de pago", FormatUtils.SimpleDateFormat),
            new DefaultPojoColumn("anio", "Año", "Año de la baja"),
            new DefaultPojoColumn("periodicidad", "Periodicidad", "Periodicidad del empleado"),
            new DefaultPojoColumn("antiguedad", "Antiguedad", "Años de antigüedad a la baja", FormatUtils.MillionFormat),
            new DefaultPojoColumn("antiguedadEnSemanas", "Semanas", "Semanas de antigüedad a la baja"),
            new DefaultPojoColumn("salarioDiario", "SD", "Salario diario o Sueldo del Periodo para asimilados", FormatUtils.MillionFormat),
            new DefaultPojoColumn("salarioDiarioIntegrado", "SDI", "Salario diario integrado", FormatUtils.MillionFormat),
            new DefaultPojoColumn("salarioBaseCotizacion", "SBC", "Salario base de cotización", FormatUtils.MillionFormat),
            new DefaultPojoColumn("importe", "Importe", "Importe total pagado por el finiquito/liquidación", FormatUtils.MillionFormat),
            new DefaultPojoColumn("ingresoSerieFolio", "Folio", "Serie/Folio de control interno del CFDI"),
            new DefaultPojoColumn("ingresoUuid", "UUID", "Folio fiscal del CFDI cuando ya fue timbrado el finiquito"),
        }, false, true);
    }

    /**
     * Offers three user filters: employee number, employee name, and a date range on the record's
     * baja date.
     */
    @Override
    protected List<FilterEntry> createFilters() {
        final var filters = new ArrayList<FilterEntry>();
        filters.add(new FilterEntry("No", new IntegerFilterProperty("empl.numero", this)));
        filters.add(new FilterEntry("Empleado", new TextFilterProperty("p.nombre", this)));
        filters.add(new FilterEntry("Baja", new RangeDateFilterProperty("e.fechabaja", this, 1)));
        return filters;
    }

    /**
     * Takes whatever the base panel supplies, or an empty list when it returns null, and always
     * appends e.indemnizacion = true. Both countRows and loadRows therefore see only indemnización
     * records.
     */
    @Override
    protected List<Filter> getBaseFilters() {
        var list = super.getBaseFilters();
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(FilterFactory.eq("e.indemnizacion", Boolean.TRUE));
        return list;
    }

    /**
     * Counts rows with the same filter list that loadRows receives, so the pager's total and the
     * loaded pages agree.
     */
    @Override
    protected int countRows(List<Filter> filters) {
        return getEmpresaService().countCalculosFiniquito(filters);
    }

    /**
     * The service takes maxResults before firstResult, the reverse of this method's parameter
     * order, so the arguments are swapped on purpose.
     */
    @Override
    protected List<CalculoFiniquitoDto> loadRows(List<Filter> filters, List<Order> orders, int firstResult,
                                                 int maxResults) {
        return getEmpresaService().findCalculosFiniquito(filters, orders, maxResults, firstResult);
    }

    /**
     * Runs in three steps, each of which can be cancelled. First the user picks an employee whose
     * status is "Baja", listed sorted by first name and then both surnames. Next the
     * NominaFormOwner dialog runs the calculation. Finally the stored record is reloaded by the id
     * the form reports.
     */
    final void addSeverance() {
        List<EmpleadoNominaDto> list = getEmpresaService().findEmpleadosNomina(
            FilterFactory.toList(new Filter[]{FilterFactory.eq("e.status", "Baja")}),
            Order.toList(new Order[]{Order.asc("e.nombre"), Order.asc("e.paterno"), Order.asc("e.materno")}),
            0,
            0
        );

        var columns = new PojoColumn[]{
            new DefaultPojoColumn("numero", "Número", "Número de nómina"),
            new DefaultPojoColumn("nombre", "Nombre"),
            new DefaultPojoColumn("paterno", "A. Paterno", "Apellido paterno"),
            new DefaultPojoColumn("materno", "A. Materno", "Apellido materno"),
            new DefaultPojoColumn("personaRfc", "RFC"),
            new DefaultPojoColumn("personaCurp", "CURP")
        };

        var dialog = new AccountSelectorDialog2<>(getOwnerWindow(), list, EmpleadoNominaDto.class, columns);
        dialog.setTitle("Seleccionar Empleado");
        dialog.setHeaderTitle("Seleccionar Empleado");
        dialog.setHeaderDescription("Seleccione el empleado para la baja de nómina");
        dialog.initialize();
        dialog.setSize(800, 600);
        if (!dialog.showDialog()) {
            return;
        }

        // The cast is needed because the selector dialog returns an untyped selection.
        final EmpleadoNominaDto empleado = (EmpleadoNominaDto) dialog.getSelected();
        NominaFormOwner formOwner = new NominaFormOwner(
            this.getOwnerWindow(),
            getGlobalService(),
            getEmpresaService(),
            getCalculoService(),
            empleado
        );

        if (!formOwner.showDialog()) {
            return;
        }

        // The form returns only an id, so the full row DTO, with joined names and CFDI fields, is
        // fetched again through the same finder the table uses.
        int calculoId = formOwner.getCalculoId();
        final CalculoFiniquitoDto calculo = getEmpresaService()
            .findCalculoFiniquito(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", calculoId)}));
        // Inserting into the table model shows the new row without a full reload; the row is not
        // checked against the active user filters.
        this.getTable().getPojoModel().insertPojo(calculo);
        JOptionPane.showMessageDialog(
            getOwnerWindow(),
            "La indemnización ha sido realizada",
            "Mensaje",
            JOptionPane.INFORMATION_MESSAGE
        );
    }

    /**
     * Shows one calculation as plain text. Perceptions and deductions are fetched for the single
     * selected id, and AnioConfig.buildCalculoText merges them with the calculation header.
     */
    final void showCalculationDetails() {
        if (detailDialog == null) {
            detailDialog = new TextDialog(getOwnerWindow());
            detailDialog.setModal(true);
            detailDialog.initialize();
            detailDialog.setSize(800, 500);
            // A monospaced font with line wrapping off keeps the column-aligned text built by
            // buildCalculoText lined up.
            detailDialog.getTextArea().setFont(new Font("Monospaced", Font.PLAIN, 12));
            detailDialog.getTextArea().setWrapStyleWord(false);
            detailDialog.getTextArea().setLineWrap(false);
        }

        // Uses the single selected row, and its date and name fill the dialog header.
        CalculoFiniquitoDto calculo = getSelectedItem();

        detailDialog.setTitle("Cálculo de Nómina (Indemnización)");
        detailDialog.setHeaderTitle(calculo.getEmpleadoNumero() + " - " + calculo.getPersonaNombre());
        detailDialog.setHeaderDescription("Fecha de Pago: " + FormatUtils.SimpleDateFormat.format(calculo.getFechaBaja()));

        final var percepciones = getEmpresaService().findPercepcionesCalculo(Arrays.asList(calculo.getId()));
        final var deducciones = getEmpresaService().findDeduccionesCalculo(Arrays.asList(calculo.getId()));

        final var builder = AnioConfig.buildCalculoText(calculo, percepciones, deducciones);

        detailDialog.showTextAndToggle(builder, true);
    }

    /**
     * Passes the ids of the selected rows to the Jasper report under the key "calculosId".
     */
    final void showCalculationReport() {
        final var calculoNominaList = getSelectedItems();
        final var params = new HashMap<String, Object>();
        params.put("calculosId", calculoNominaList.stream().map(CalculoFiniquitoDto::getId).collect(Collectors.toList()));
        getBean(JasperReportService.class)
            .showAwt(ListaRayaNominaReport.class, params);
    }

    /**
     * Builds the Excel workbook from the current selection and hands the file to the desktop
     * opener.
     */
    final void openReportFile() {
        File rayaFile = buildExcelReport();
        GuiUtils.openFile(rayaFile);
    }

    /**
     * Asks for a year first; -1 means the user cancelled, and the method stops before any e-mail
     * prompt.
     */
    final void sendExcelByEmail() {
        int anio = CurrencyUtils.selectAnio(getGlobalService(), getEmpresaContext(), getOwnerWindow());
        if (anio == -1) {
            return;
        }

        // The first property is shown as the company name in the dialog header; the second is
        // offered as the default recipient.
        String compName = getEmpresaService().getPropiedad("__003__");
        String compEmail = getEmpresaService().getPropiedad("__018__");

        EmailDialog view2 = new EmailDialog(getOwnerWindow(), true, true);
        view2.setTitle("Envío de Liquidaciones en Excel");
        view2.setHeaderTitle("Enviar Liquidaciones a la Empresa");
        view2.setHeaderDescription("Empresa: " + compName);
        view2.initialize();
        view2.setSize(900, 650);

        // A false result means the prompt was dismissed, and nothing is sent.
        if (!view2.promptEmail(compEmail, "Enviar Liquidaciones a la Empresa", null)) {
            return;
        }

        String correoDestino = view2.getDestinatario();
        String asunto = view2.getAsunto();
        String cuerpoMensaje = view2.getCuerpoMensaje();

        if (progressDialog == null) {
            progressDialog = new TextDialog(getOwnerWindow());
            progressDialog.setModal(true);
            progressDialog.initialize();
            progressDialog.setSize(800, 500);
        }
        progressDialog.setTitle("Envio de Correo");
        progressDialog.setHeaderTitle("Envio de Correo");
        progressDialog.setHeaderDescription("Envio de liquidaciones en excel a la empresa");

        // The dialog reference is captured in a local before the thread starts, so the task keeps
        // this instance even if another action later reuses the field.
        TextDialog current = progressDialog;
        Thread thr = new Thread(new EmailFileTask(this, current, anio, correoDestino, asunto, cuerpoMensaje));
        thr.setName("EnviarLiquidacionesExcelThread");
        thr.start();
        current.clear();
    }

    /**
     * Builds a map from each selected calculation id to its perception list, with one service call
     * per row, then passes the map, the company record and the selection to
     * AnioConfig.buildExcelFile. The map is a raw type, so its key and value types are not
     * checked.
     */
    final File buildExcelReport() {
        final var calculoNominaList = getSelectedItems();
        final Map incidenciasMap = new HashMap<>();
        for (final CalculoFiniquitoDto calculo : calculoNominaList) {
            final var inlist = getEmpresaService().findPercepcionesCalculo(Arrays.asList(calculo.getId()));
            incidenciasMap.put(calculo.getId(), inlist);
        }

        final var ctaEmpresa = getGlobalService().getEmpresa(getEmpresaContext().getEmpresaId());
        return AnioConfig.buildExcelFile(ctaEmpresa, 90, calculoNominaList, incidenciasMap);
    }

    /**
     * Stamps the selected calculations on a worker thread. Before anything opens, at least one
     * selected row must lack an XML id, otherwise the method throws. The user then confirms, and
     * may choose the force option, and picks a year, where -1 cancels.
     */
    final void stampSeverances() {
        final var liquidations = getSelectedItems();
        // stampCount counts rows with no ingreso id yet. xmlCount counts rows with no stamped XML.
        // For example, with three rows where one has no ingreso and two have no XML, stampCount is
        // 1 and xmlCount is 2.
        var stampCount = liquidations.stream().filter((inc) -> (inc.getIngresoId() == 0)).count();
        var xmlCount = liquidations.stream().filter((inc) -> (inc.getIngresoXmlId() == 0)).count();

        if (xmlCount == 0) {
            throw new RuntimeException("No existen recibos pendientes de timbrar");
        }

        var stampDialog = new ConfirmStampDialog(getOwnerWindow());
        if (!stampDialog.showDialog()) {
            return;
        }

        boolean forzar = stampDialog.isForzar();
        int anio = AnioConfig.selectAnio(getEmpresaService(), getOwnerWindow());
        if (anio == -1) {
            return;
        }

        final Map timbradoExtra = new HashMap<>();

        // Extra incidences are looked up only when some row still has no ingreso. They are keyed
        // by employee id, so two selected rows for the same employee share one entry, and the
        // later query replaces the earlier.
        if (stampCount > 0) {
            for (final CalculoFiniquitoDto item : liquidations) {
                final var extraList = getEmpresaService()
                    .findIncidencias(
                        Arrays
                            .asList(
                                FilterFactory.eq("e.periodo", 80),
                                FilterFactory.eq("e.empleado_id", item.getEmpleadoId()),
                                FilterFactory.eq("e.motivo", BajaMotivo.ImpuestoCodes.getName())
                            ),
                        null,
                        -1,
                        -1
                    );
                timbradoExtra.put(item.getEmpleadoId(), extraList);
            }
        }

        if (progressDialog == null) {
            progressDialog = new TextDialog(getOwnerWindow());
            progressDialog.setModal(true);
            progressDialog.initialize();
            progressDialog.setSize(800, 500);
        }
        progressDialog.setTitle("Timbrado de Finiquito");
        progressDialog.setHeaderTitle("Realizar Timbrado de los Finiquitos Deleccionados");
        progressDialog.setHeaderDescription(liquidations.size() + " seleccionados para timbrado");

        // The task receives the selection, the per-employee extras, the force flag and the year;
        // all the stamping work happens on the named thread.
        TextDialog current = progressDialog;
        Thread thr = new Thread(new StampSeveranceTask(this, liquidations, current, timbradoExtra, forzar, anio));
        thr.setName("TimbrarCalculoFiniquitoThread");
        thr.start();
        current.clear();
    }

    /**
     * Spring's Assert.isTrue throws IllegalArgumentException with the given message when the row
     * has no XML id. A stamped row's XML is resolved through the company document cache, and a
     * copy named after its UUID with an .xml extension is opened.
     */
    final void downloadXml() {
        final CalculoFiniquitoDto calculo = getSelectedItem();

        Assert.isTrue(calculo.getIngresoXmlId() > 0, "El CFDI no ha sido timbrado");

        final File outFile = DocumentFileCache.getXmlFileForCompany(getEmpresaContext(), calculo.getIngresoXmlId(), getEmpresaService());
        DocumentFileCache.openCopy(outFile, DocumentFileCache.joinWithDot(calculo.getIngresoUuid(), "xml"));
    }

    /**
     * Every selected row must be stamped, and the check runs before the directory chooser, so one
     * unstamped row aborts the whole batch. A null directory means the user cancelled.
     */
    final void saveXmlFiles() {
        final List<CalculoFiniquitoDto> liquidations = getTable().getSelectedPojos();

        for (final CalculoFiniquitoDto calculo : liquidations) {
            Assert.isTrue(calculo.getIngresoXmlId() > 0, "Algunos CFDI's no han sido timbrados");
        }

        final var fileChooser = FileChooserUtils.selectDirectory(getOwnerWindow(), "CalculoFiniquitoNominasView");
        if (fileChooser == null) {
            return;
        }

        // The prefix may be empty after trimming, but the name pattern must be non-blank,
        // otherwise the method throws.
        String filePrefixPattern = StringUtils.trimToEmpty(getGlobalService().getPropiedadGlobal("__1112__"));
        String fileNamePattern = StringUtils.trimToNull(getGlobalService().getPropiedadGlobal("__1113__"));
        if (fileNamePattern == null) {
            throw new RuntimeException("El formato para el nombre no ha sido definido");
        }

        // When this company flag is set, the company's own prefix and name pattern replace the
        // global ones, and the company name pattern must also be non-blank.
        if (getEmpresaService().getPropiedadBoolean("__065__")) {
            filePrefixPattern = StringUtils.trimToEmpty(getEmpresaService().getPropiedad("__066__"));
            fileNamePattern = StringUtils.trimToNull(getEmpresaService().getPropiedad("__067__"));

            if (fileNamePattern == null) {
                throw new RuntimeException(
                    "La empresa sobreescribe los formatos globales"
                        + ", pero el formato del nombre de archivo es inválido"
                );
            }
        }

        final EmpresaDto ctaEmpresa = getGlobalService().getEmpresa(getEmpresaContext().getEmpresaId());
        // The XML save passes the trailing flags as true then false; savePdfFiles runs the same
        // loop with them reversed, and this is the only difference between the two methods.
        for (final CalculoFiniquitoDto item : liquidations) {
            CurrencyUtils
                .saveCfdiFiles(
                    ctaEmpresa,
                    item,
                    getEmpresaContext(),
                    getEmpresaService(),
                    fileChooser,
                    filePrefixPattern,
                    fileNamePattern,
                    true,
                    false
                );
        }

        JOptionPane
            .showMessageDialog(
                getOwnerWindow(),
                "Los archivos han sido guardados",
                "Mensaje",
                JOptionPane.INFORMATION_MESSAGE
            );
    }

    /**
     * Like downloadXml, this requires an XML id. The PDF itself is loaded by company id, ingreso
     * id and UUID, then opened as a copy named after the UUID with a .pdf extension.
     */
    final void downloadPdf() {
        final CalculoFiniquitoDto calculo = getSelectedItem();

        Assert.isTrue(calculo.getIngresoXmlId() > 0, "El CFDI no ha sido timbrado");

        final File outFile = DocumentFileCache
            .loadPdf(getEmpresaService(), getEmpresaContext().getEmpresaId(), calculo.getIngresoId(), calculo.getIngresoUuid()
            );
        DocumentFileCache.openCopy(outFile, DocumentFileCache.joinWithDot(calculo.getIngresoUuid(), "pdf"));
    }

    /**
     * Same validation, directory choice and pattern resolution as saveXmlFiles; only the trailing
     * flags differ.
     */
    final void savePdfFiles() {
        final List<CalculoFiniquitoDto> liquidations = getTable().getSelectedPojos();

        for (final CalculoFiniquitoDto calculo : liquidations) {
            Assert.isTrue(calculo.getIngresoXmlId() > 0, "Algunos CFDI's no han sido timbrados");
        }

        final var fileChooser = FileChooserUtils.selectDirectory(getOwnerWindow(), "CalculoFiniquitoNominasView");
        if (fileChooser == null) {
            return;
        }

        String filePrefixPattern = StringUtils.trimToEmpty(getGlobalService().getPropiedadGlobal("__1112__"));
        String fileNamePattern = StringUtils.trimToNull(getGlobalService().getPropiedadGlobal("__1113__"));
        if (fileNamePattern == null) {
            throw new RuntimeException("El formato para el nombre no ha sido definido");
        }

        if (getEmpresaService().getPropiedadBoolean("__065__")) {
            filePrefixPattern = StringUtils.trimToEmpty(getEmpresaService().getPropiedad("__066__"));
            fileNamePattern = StringUtils.trimToNull(getEmpresaService().getPropiedad("__067__"));

            if (fileNamePattern == null) {
                throw new RuntimeException(
                    "La empresa sobreescribe los formatos globales"
                        + ", pero el formato del nombre de archivo es inválido"
                );
            }
        }

        final EmpresaDto ctaEmpresa = getGlobalService().getEmpresa(getEmpresaContext().getEmpresaId());
        for (final CalculoFiniquitoDto item : liquidations) {
            CurrencyUtils
                .saveCfdiFiles(
                    ctaEmpresa,
                    item,
                    getEmpresaContext(),
                    getEmpresaService(),
                    fileChooser,
                    filePrefixPattern,
                    fileNamePattern,
                    false,
                    true
                );
        }

        JOptionPane
            .showMessageDialog(
                getOwnerWindow(),
                "Los archivos han sido guardados",
                "Mensaje",
                JOptionPane.INFORMATION_MESSAGE
            );
    }

    /**
     * Every selected row must have an XML id. The printer is chosen through the standard print
     * dialog, and the print task then runs on its own thread.
     */
    final void printSeverances() {
        final var liquidations = getSelectedItems();

        // Validate timbrado
        for (CalculoFiniquitoDto cfdi : liquidations) {
            if (cfdi.getIngresoXmlId() == 0) {
                throw new RuntimeException("Algunos CFDI's no han sido timbrados");
            }
        }

        if (this.progressDialog == null) {
            this.progressDialog = new TextDialog(getOwnerWindow());
            this.progressDialog.setModal(true);
            this.progressDialog.initialize();
            this.progressDialog.setSize(800, 500);
        }
        // The progress headers are set before the printer choice, so they are already updated even
        // when the user cancels the print dialog.
        this.progressDialog.setTitle("Impresión de Finiquito");
        this.progressDialog.setHeaderTitle("Realizar Impresión de los Finiquitos Seleccionados");
        this.progressDialog.setHeaderDescription(liquidations.size() + " seleccionados para impresión");

        final TextDialog current = this.progressDialog;
        // The print dialog opens with A4 paper, one copy, one-sided printing and stapling already
        // selected; the user may change these before confirming.
        PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
        aset.add(MediaSizeName.ISO_A4);
        aset.add(new Copies(1));
        aset.add(Sides.ONE_SIDED);
        aset.add(Finishings.STAPLE);

        // Offers every service that accepts an auto-sensed input stream and preselects the system
        // default. The print dialog returns null when the user cancels.
        PrintService pserv = ServiceUI.printDialog(
            /* GUI component */ null,
            /* x */ 200,
            /* y */ 200,
            PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null),
            PrintServiceLookup.lookupDefaultPrintService(),
            DocFlavor.INPUT_STREAM.AUTOSENSE,
            aset
        );

        if (pserv == null) {
            return;
        }

        final Thread thr = new Thread(new StampTask(this, liquidations, current, pserv));
        thr.setName("ImprimirCalculoFiniquitoThread");
        thr.start();
        current.clear();
    }

    /**
     * All selected rows must be stamped. After the year is chosen, SendSeveranceCfdiTask does the
     * sending without a recipient prompt; compare sendLiquidationCfdis, which asks for one.
     */
    final void sendCfdisByEmail() {
        final var liquidations = getSelectedItems();

        var xmlCount = liquidations.stream().filter((inc) -> (inc.getIngresoXmlId() == 0)).count();
        if (xmlCount > 0) {
            throw new RuntimeException("No todos los CFDIs están timbrados");
        }

        int anio = CurrencyUtils.selectAnio(getGlobalService(), getEmpresaContext(), getOwnerWindow());
        if (anio == -1) {
            return;
        }

        if (this.progressDialog == null) {
            this.progressDialog = new TextDialog(getOwnerWindow());
            this.progressDialog.setModal(true);
            this.progressDialog.initialize();
            this.progressDialog.setSize(800, 500);
        }
        this.progressDialog.setTitle("Envio de Correo");
        this.progressDialog.setHeaderTitle("Envio de Correo");
        this.progressDialog.setHeaderDescription("Envio de CFDI's de finiquito al correo electrónico");

        final TextDialog current = this.progressDialog;
        final Thread thr = new Thread(new SendSeveranceCfdiTask(this, liquidations, current, anio));
        thr.setName("SendFilesThread");
        thr.start();
        current.clear();
    }

    /**
     * Same stamping check and year choice as sendCfdisByEmail. It also prompts for recipient,
     * subject and body, with the company e-mail property as the default, and gives all of them to
     * VerifyAndSendTask.
     */
    final void sendLiquidationCfdis() {
        final var liquidations = getSelectedItems();

        var xmlCount = liquidations.stream().filter((inc) -> (inc.getIngresoXmlId() == 0)).count();
        if (xmlCount > 0) {
            throw new RuntimeException("No todos los CFDIs están timbrados");
        }

        int anio = CurrencyUtils.selectAnio(getGlobalService(), getEmpresaContext(), getOwnerWindow());
        if (anio == -1) {
            return;
        }

        String compName = getEmpresaService().getPropiedad("__003__");
        String compEmail = getEmpresaService().getPropiedad("__018__");

        EmailDialog emailDialog = new EmailDialog(getOwnerWindow(), true, true);
        emailDialog.setTitle("Envío de CFDIs por Correo Electrónico");
        emailDialog.setHeaderTitle("Enviar CFDIs de Liquidación");
        emailDialog.setHeaderDescription("Empresa: " + compName);
        emailDialog.initialize();
        emailDialog.setSize(900, 650);

        if (!emailDialog.promptEmail(compEmail, "CFDIs de Liquidación", null)) {
            return;
        }

        String correoDestino = emailDialog.getDestinatario();
        String asunto = emailDialog.getAsunto();
        String cuerpoMensaje = emailDialog.getCuerpoMensaje();

        if (this.progressDialog == null) {
            this.progressDialog = new TextDialog(getOwnerWindow());
            this.progressDialog.setModal(true);
            this.progressDialog.initialize();
            this.progressDialog.setSize(800, 500);
        }
        this.progressDialog.setTitle("Envio de Correo");
        this.progressDialog.setHeaderTitle("Envio de Correo");
        this.progressDialog.setHeaderDescription("Envio de CFDI's de liquidación a la Empresa");

        final TextDialog current = this.progressDialog;
        final Thread thr = new Thread(new VerifyAndSendTask(this, liquidations, current, anio, correoDestino, asunto, cuerpoMensaje));
        thr.setName("EnviarCalculoLiquidacionThread");
        thr.start();
        current.clear();
    }

    /**
     * Cancels the selected separation on a worker thread, and the path depends on whether the row
     * was stamped. For a stamped row, the user must pass a permission check for the named role,
     * then a CFDI status check that supplies the cancellation reason, then a year choice. For an
     * unstamped row, a single confirmation is enough.
     */
    final void cancelSeparation() {

        String motivoCancelacion = null;
        int anio = 0;

        final CalculoFiniquitoDto calculoFiniquitoDto = getSelectedItem();

        if (calculoFiniquitoDto.getIngresoXmlId() > 0) {

            var permDialog = new PermissionDialog(getOwnerWindow(), this.getGlobalService(), "ROL_COMPROBANTES_ESPECIAL_CANCELAR_CFDIS_EMITIDOS");
            permDialog.setHeaderTitle("Permiso para Cancelar CFDIs Emitidos");
            if (!permDialog.showDialog()) {
                return;
            }

            var cfdiStatusDialog = new CancelPermissionCheck(this.getOwnerWindow(), this.getEmpresaService(), calculoFiniquitoDto);
            if (!cfdiStatusDialog.showDialog()) {
                return;
            }

            motivoCancelacion = cfdiStatusDialog.getMotivo();
            anio = AnioConfig.selectAnio(getEmpresaService(), getOwnerWindow());
            if (anio == -1) {
                return;
            }
        } else {
            int r = JOptionPane
                .showConfirmDialog(
                    getOwnerWindow(),
                    "¿Desea cancelar la baja del empleado seleccionado?",
                    "Confirmación",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE
                );

            // OK_CANCEL_OPTION returns OK_OPTION on confirm, and in JOptionPane that has the same
            // value as YES_OPTION, so this test accepts the OK button.
            if (r != JOptionPane.YES_OPTION) {
                return;
            }
        }

        // On the unstamped path the task receives a null reason and a year of 0, since neither
        // dialog ran.
        final String motivo = motivoCancelacion;
        final int anioCancelacion = anio;

        if (this.progressDialog == null) {
            this.progressDialog = new TextDialog(getOwnerWindow());
            this.progressDialog.setModal(true);
            this.progressDialog.initialize();
            this.progressDialog.setSize(800, 500);
        }
        this.progressDialog.setTitle("Cancelación de Baja");
        this.progressDialog.setHeaderTitle(calculoFiniquitoDto.getEmpleadoNumero() + " - " + calculoFiniquitoDto.getPersonaNombre());
        this.progressDialog.setHeaderDescription("Fecha de la Baja: " + FormatUtils.SimpleDateFormat.format(calculoFiniquitoDto.getFechaBaja()));

        final TextDialog current = this.progressDialog;
        final Thread thr = new Thread(new CancelSeveranceAction(this, current, calculoFiniquitoDto, anioCancelacion, motivo));
        thr.setName("CancelarTimbradoNominaThread");
        thr.start();
        current.clear();
    }
}
