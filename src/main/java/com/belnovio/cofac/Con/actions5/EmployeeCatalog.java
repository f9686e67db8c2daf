/*
 * Swing catalog panel that lists payroll employees a page at a time and lets the user add, edit,
 * bulk-edit and delete them. It also exchanges employees with an Excel template and manages their
 * payroll lifecycle. The overridden paged-panel hooks build the grid, the filter widgets, the
 * extra query filter and the count and page loads. Package-visible final methods carry out the
 * template export, the import, the move to honorariums, activation, salary changes, salary history
 * and the contract. Registros patronales, vacation tables and branches are cached lazily in three
 * fields shared by the add and edit dialogs and cleared on reloadData. The template writer and the
 * importer use one fixed 47-column order, so the two must always change together.
 */
package com.belnovio.cofac.Con.actions5;

import static com.belnovio.cofac.util2.ExcelHelper.*;
import static com.belnovio.cofac.util2.FilterBuilders.eq;
import static com.belnovio.cofac.util2.SwingHelper.reselectSelectedRows;
import static com.belnovio.cofac.util2.VentaJsonUtils.parseJsonOrEmpty;
import static com.belnovio.common.util.CollectionUtils.toList;
import static com.belnovio.common.util.GuiUtils.createButton;
import static com.belnovio.common.util.GuiUtils.reporteForm;

import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.RefreshAction;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.RowSelectionAction;
import com.belnovio.cofac.Con.Catalogos.AltaNominaSustitucionDialog;
import com.belnovio.cofac.Con.Catalogos.BulkEmployeeEditDialog;
import com.belnovio.cofac.Con.Catalogos.PayrollEmployeeDialog;
import com.belnovio.cofac.Con.Catalogos.SalaryChangeDialog;
import com.belnovio.cofac.Con.Catalogos.SalaryChangeDialog2;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.SingleTableDialog;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.aux.aux.labor.EmploymentType;
import com.belnovio.aux.catalog.BankCatalog;
import com.belnovio.aux.catalog.ContractTypeCatalog;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.aux.catalog.PeriodicityCatalog;
import com.belnovio.aux.catalog.WorkdayTypeCatalog;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Employee grid built on the paged panel. Reads go through getNominaService, getCompanyService and
 * getReportService. Saves, updates, cancellations and salary events go through getEmpleadoService.
 * The three list fields below are caches where null means "not loaded yet".
 */
public class EmployeeCatalog extends PojoPagedPanel<EmpleadoNominaDto> {
    /**
     * Keys of the JSON object stored under "__070__". Filled on first use by
     * getRegistrosPatronales and reset to null by reloadData.
     */
    List<String> registrosPatronales;
    /**
     * Vacation table codes from the company service. Filled lazily by getTablasVacaciones and
     * reset by reloadData.
     */
    List<String> tablasVacaciones;
    /**
     * Branches offered in the employee dialogs. Loaded once, ordered by id, and reset by
     * reloadData.
     */
    List<SucursalDto> sucursales;

    public EmployeeCatalog() {
        super(false, true);
    }

    // The employees are read through the query facade and written through the business facade.

    RecordService getEmpleadoService() {
        // Every dialog in this class receives this service as its writer, next to the nomina and
        // company services it reads from.
        return getRecordService();
    }

    @Override
    public String getTitle() { return "Empresa » Catálogo de Empleados"; }

    @Override
    public String getDescription() {
        return "Administra los empleados de la empresa";
    }

    @Override
    protected JPanel createButtonPanel(JPanel searchPanel) {
        JPanel panel = new JPanel(new MigLayout("insets 0"));
        panel.add(reporteForm(createButton(new ResetAction(this))));
        panel.add(new JSeparator(JSeparator.VERTICAL), "gapleft 5, gapright 5, growy");
        panel.add(reporteForm(createButton(new RefreshAction(this))));
        panel.add(reporteForm(createButton(new TableSelectionAction(this))));
        panel.add(reporteForm(createButton(new RowSelectionAction(this))));
        panel.add(reporteForm(createButton(new ExcelLayoutTemplateAction(this))));
        panel.add(reporteForm(createButton(new ImportEmployeesAction(this))));
        panel.add(reporteForm(createButton(new AssimilableAction(this))));
        // Activation, deactivation, salary scheduling, salary history and contract buttons appear
        // only when the client license has payroll enabled. Without it, only the generic grid
        // actions and the template, import and honorarium actions remain.
        if (this.getClientContext().getLicense().isNomina()) {
            panel.add(new JSeparator(JSeparator.VERTICAL), "gapleft 5, gapright 5, growy");
            panel.add(reporteForm(createButton(new ActivateEmployeeAction2(this))));
            panel.add(reporteForm(createButton(new DeactivateEmployeeAction2(this))));
            panel.add(new JSeparator(JSeparator.VERTICAL), "gapleft 5, gapright 5, growy");
            panel.add(reporteForm(createButton(new ScheduleSalaryChangeAction(this))));
            panel.add(reporteForm(createButton(new SalaryHistoryAction(this))));
            panel.add(new JSeparator(JSeparator.VERTICAL), "gapleft 5, gapright 5, growy");
            panel.add(reporteForm(createButton(new ContractAction(this, this.getClientContext().getLicense()))));
        }
        // An empty label stretched to full width pushes the filter toggle to the right edge of the
        // row.
        panel.add(new JLabel(), "width 100%");
        // The cast requires the panel's content component to be a JSplitPane. The toggle hands the
        // split pane, the table panel and the search panel to NavigatorFilterAction.
        panel.add(reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))));
        return panel;
    }

    @Override
    protected PojoTable createTable() {
        var columns = new ArrayList<PojoColumn>();
        if (this.isShowIds())
            columns.add(new DefaultPojoColumn("id", "Id", "Identificador de sistema"));
        // The export fields name the query columns behind a grid column. They use the same e and p
        // aliases as the filters in createFilters.
        columns.add(new ColumnBuilder("numero", "Número", "Número de empleado").setExportFields("e.numero"));
        columns.add(new ColumnBuilder("personaNombre", "Nombre", "Nombre del empleado").setExportFields("p.nombre"));
        columns.add(new ColumnBuilder("personaRfc", "RFC", "RFC del empleado").setExportFields("p.rfc"));
        columns.add(new ColumnBuilder("personaCurp", "CURP", "CURP del empleado").setExportFields("p.curp"));
        columns.add(new DefaultPojoColumn("fechaIngreso", "F. Ingreso", "Fecha de inicio de relación laboral", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));
        columns.add(new DefaultPojoColumn("fechaAltaImss", "F. IMSS", "Fecha de alta en el IMSS", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));
        columns.add(new DefaultPojoColumn("registroPatronal", "RP", "Registro Patronal con el que cotiza el empleado"));
        columns.add(new DefaultPojoColumn("regimenFiscalEmpresa", "R.F.E", "Régimen fiscal de la empresa"));
        columns.add(new DefaultPojoColumn("regimenFiscal", "R.F.C", "Régimen fiscal de contratación"));
        columns.add(new DefaultPojoColumn("imss", "No. IMSS", "Número del IMSS"));
        columns.add(new DefaultPojoColumn("departamento", "Departamento", "Departamento o área donde labora"));
        columns.add(new DefaultPojoColumn("puesto", "Puesto", "Puesto que despeña"));
        columns.add(new DefaultPojoColumn("tipoContrato", "Contrato", "Tipo de contrato"));
        columns.add(new DefaultPojoColumn("jornada", "Jornada", "Tipo de jornada"));
        columns.add(new DefaultPojoColumn("diaDescanso", "Descanso", "Día de Descanso"));
        columns.add(new DefaultPojoColumn("periodicidad", "Periodicidad", "Periodicidad del pago"));
        // One grid column is tied to two query fields, the street and exterior number of the
        // branch, under the su alias.
        columns.add(new ColumnBuilder("sucursal", "Sucursal", "La sucursal donde el empleado presta su servicio si no es en matriz").setExportFields("su.calle", "su.exterior"));
        columns.add(new DefaultPojoColumn("zonaEconomica", "Z.E.", "Zona económica donde labora el empleado"));
        columns.add(new DefaultPojoColumn("fechaBaja", "F. Baja", "Fecha de Baja", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));
        columns.add(new DefaultPojoColumn("motivoBaja", "Motivo", "Motivo de la baja"));
        columns.add(new DefaultPojoColumn("redondeo", "Red", "Redondear decimales en el recibo de nómina", CellRendererFactory.of(FormatUtils.TwoDigitsOneDecimalsFormat)));
        columns.add(new DefaultPojoColumn("version", "Cont", "Número de contrato"));
        // The PojoTable is typed to EmpleadoNominaDto and fed the column list as an array.
        var table = new PojoTable(EmpleadoNominaDto.class, columns.stream().toArray(PojoColumn[]::new), true, true);
        var pojoModel = table.getPojoModel();

        // The default sort is ascending on the employee number. With ids shown, index 1 is
        // "numero"; without them, index 0 is.
        pojoModel.addSort(this.isShowIds() ? 1 : 0, PojoTableModel.SORT_DIR.ASC);

        // Colores para las celdas
        Color activo = new Color(0xFFCC66);
        Color proceso = new Color(0x99FF99);
        Color baja = new Color(0xFF6666);
        table.setCellColorer(new PayrollRowColorer(this, table, activo, proceso, baja));
        return table;
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        var filters = new ArrayList<FilterPropertyWrapper>();
        filters.add(new FilterPropertyWrapper("No. Empl", new IntegerFilterProperty("e.numero", this)));
        filters.add(new FilterPropertyWrapper("Nombre", new TextFilterProperty("p.nombre", this)));
        filters.add(new FilterPropertyWrapper("RFC", new TextFilterProperty("p.rfc", this)));
        filters.add(new FilterPropertyWrapper("CURP", new TextFilterProperty("p.curp", this)));
        filters.add(new FilterPropertyWrapper("No. IMSS", new TextFilterProperty("e.imss", this)));
        filters.add(new FilterPropertyWrapper("Periodicidad", new ComboFilterProperty("e.periodicidad", this, new Object[]{"Semanal", "Decenal", "Catorcenal", "Quincenal", "Mensual"})));
        filters.add(new FilterPropertyWrapper("Serie", new TextFilterProperty("e.cfdiserie", this)));
        filters.add(new FilterPropertyWrapper("Status", new ComboFilterProperty("e.status", this, new Object[]{"Alta", "Baja", "En Proceso"})));
        return filters;
    }

    @Override
    protected List<Filter> getFilters() {
        // A null list from the superclass is replaced with an empty one, so the regime restriction
        // can still be appended.
        var filters = super.getFilters();
        if (filters == null)
            filters = new ArrayList<>();

        // This six-name list matches the one in createImportTemplate. The "all employees" template
        // therefore exports the same regimes the grid shows.
        List<String> regimenes = new ArrayList<>();
        regimenes.add(PerceptionTypeCatalog2.salaries.getName());
        regimenes.add(PerceptionTypeCatalog2.retirees.getName());
        regimenes.add(PerceptionTypeCatalog2.pensioners.getName());
        regimenes.add(PerceptionTypeCatalog2.retireesOrPensioners.getName());
        regimenes.add(PerceptionTypeCatalog2.severance.getName());
        regimenes.add(PerceptionTypeCatalog2.otherRegime.getName());
        // Every query of this panel is limited to these six regimes. An employee moved to
        // honorariums by moveToAssimilated therefore no longer belongs to this list, which is why that
        // method removes the row.
        filters.add(FilterFactory.in("e.regimenfiscal", regimenes));
        return filters;
    }

    @Override
    protected void reloadData() {
        // The superclass reload runs first. The caches are then dropped, so the next add or edit
        // dialog fetches fresh lists, for example a newly registered registro patronal.
        super.reloadData();
        this.registrosPatronales = null;
        this.tablasVacaciones = null;
        this.sucursales = null;
    }

    /**
     * The registros are the key set of the "__070__" JSON object, copied into a list on first
     * call. With an empty object the list is empty, and onAdd then leaves the registro blank.
     */
    private List<String> getRegistrosPatronales() {
        if (this.registrosPatronales == null) {
            JSONObject patrones = getNominaService().jsonObjetoPorClave("__070__");
            this.registrosPatronales = new ArrayList<>();
            for (String pat : patrones.keySet())
                this.registrosPatronales.add(pat);
        }
        return registrosPatronales;
    }

    private List<String> getTablasVacaciones() {
        // The codes are fetched once and reused until reloadData clears the field.
        if (this.tablasVacaciones == null)
            this.tablasVacaciones = getCompanyService().listCodes();
        return this.tablasVacaciones;
    }

    private List<SucursalDto> getSucursales() {
        // Null filters and the -1, -1 arguments are the same ones this class passes wherever it
        // loads a complete list rather than a page.
        if (this.sucursales == null)
            this.sucursales = getNominaService().findSucursales(null, CollectionUtils.toList(Order.asc("e.id")), -1, -1);
        return sucursales;
    }

    @Override
    public void onAdd() {
        EmpleadoNominaDto empleado = new EmpleadoNominaDto();
        empleado.setId(0);
        empleado.setPersonaId(0);
        empleado.setNombre("");
        empleado.setPaterno("");
        empleado.setMaterno("");
        empleado.setNumero(0);
        empleado.setSexo("Hombre");
        empleado.setEstadoNacimiento("Aguascalientes");
        empleado.setFechaNacimiento(LocalDate.of(1950, Month.JANUARY, 1));
        empleado.setFechaIngreso(LocalDate.now());
        empleado.setRegimenFiscal(null);
        empleado.setSindicalizado(false);
        empleado.setRegistroPatronal("");
        empleado.setImss("");
        empleado.setInfonavit("");
        empleado.setFonacot("");
        empleado.setDepartamento("");
        empleado.setPuesto("");
        empleado.setTipoContrato("");
        empleado.setJornada("");
        empleado.setPeriodicidad(PeriodicityCatalog.SEMANAL.getName());
        empleado.setBanco(null);
        empleado.setClabe("");
        empleado.setDiasAguinaldo(15);
        empleado.setTablaVacaciones("");
        empleado.setZonaEconomica("");
        empleado.setSucursalId(0);
        empleado.setCalculoAnual(true);
        empleado.setCalcularSubsidio(true);
        empleado.setDiaDescanso("Domingo");
        empleado.setStatus("En Proceso");
        empleado.setCfdiSerie("<Usar Predeterminado>");
        empleado.setCfdiFormaPago("<Usar Predeterminado>");
        empleado.setCfdiCondicionesPago("");
        empleado.setCfdiMetodoPago("");
        empleado.setCfdiCuentaPago("");
        empleado.setRedondeo(NumericUtils.ONE);
        empleado.setFechaBaja(null);
        empleado.setMotivoBaja(null);
        empleado.setVersion(0);
        // The worker type is stored in the extra JSON by its description, the same form
        // importFromExcel writes after validation.
        empleado.setExtra(new JSONObject()
                .put("imss_tipo_trabajador", EmploymentType.fixed.getDescription())
                .toString());

        var registrosPatronales = getRegistrosPatronales();
        var vacaciones = getTablasVacaciones();
        var sucursales = getSucursales();
        var persona = new PersonaDto();
        var domicilios = new ArrayList<DomicilioFiscalDto>();
        var employeeDialog = new PayrollEmployeeDialog(getWindow(), getCompanyService(),
                getNominaService(), getEmpleadoService(), registrosPatronales, vacaciones, sucursales);
        // A value is preselected only when exactly one option exists. With zero or several options
        // the field stays "" and the user must choose one in the dialog.
        if (registrosPatronales.size() == 1)
            empleado.setRegistroPatronal(registrosPatronales.get(0));
        if (vacaciones.size() == 1)
            empleado.setTablaVacaciones(vacaciones.get(0));
        employeeDialog.setFormTitle("Agregar Empleado");
        // loadEmployee receives an empty PersonaDto and an empty address list. The persona and
        // addresses are built inside the dialog.
        if (employeeDialog.loadEmployee(empleado, persona, domicilios)) {
            int id = employeeDialog.getEmployeeId();
            // The row is re-read by the id the dialog reports instead of reusing empleado. The
            // local DTO never had the persona name, RFC or CURP that the grid columns show.
            var emp = getNominaService().findEmpleadoNomina(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
            getTable().getPojoModel().insertPojo(emp);
            refresh();
        }
    }

    @Override
    protected void onDoubleClick() {
        if (getTable().getSelectedRowCount() == 1) {
            EmpleadoNominaDto emp = getSelectedDto();
            // The persona is looked up by the employee's personaId, and its fiscal addresses by
            // that persona's id, so the dialog can edit both together.
            PersonaDto persona = getNominaService().findPersona(toList(FilterFactory.eq("e.id", emp.getPersonaId())));
            List<DomicilioFiscalDto> domicilios = getNominaService().findDomiciliosFiscales(toList(FilterFactory.eq("e.persona_id", persona.getId())), null);
            var ventana = getWindow();
            var registrosPatronales = getRegistrosPatronales();
            var vacaciones = getTablasVacaciones();
            var sucursales = getSucursales();
            PayrollEmployeeDialog employeeDialog = new PayrollEmployeeDialog(ventana, getCompanyService(),
                    getNominaService(), getEmpleadoService(), registrosPatronales, vacaciones, sucursales);
            employeeDialog.setFormTitle("Modificar Empleado");
            if (employeeDialog.loadEmployee(emp, persona, domicilios)) {
                // The edited row is re-read from the service and replaces the old one in the
                // model, so derived columns show the saved values.
                var emp2 = getNominaService().findEmpleadoNomina(toList(FilterFactory.eq("e.id", emp.getId())));
                getTable().getPojoModel().updatePojo(emp2);
            }
        } else {
            var emps = getSelectedDtos();
            var rp = getRegistrosPatronales();
            var v = getTablasVacaciones();
            var s = getSucursales();
            BulkEmployeeEditDialog employeeDialog = new BulkEmployeeEditDialog(getWindow(), getCompanyService(),
                    getNominaService(), getEmpleadoService(), rp, v, s, emps);
            // A successful bulk edit may touch many rows, so the whole grid is reset instead of
            // updating rows one by one.
            if (employeeDialog.load())
                reset();
        }
    }

    @Override
    protected void deleteSelected() {
        EmpleadoNominaDto emp = getSelectedDto();
        int respuesta = JOptionPane.showConfirmDialog(getWindow(), "Desea eliminar el empleado seleccionado",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (respuesta != 0)
            return;
        EmpleadoNominaDto reemplazo = null;
        // Counts this persona's issued CFDIs that are payrolls. If any exist, they need another
        // employee before deletion.
        long numeros = getNominaService().countIngresos(toList(FilterFactory.eq("e.persona_id", emp.getPersonaId()), FilterFactory.notNull("e.nomina_id")));
        // With at least one payroll CFDI for this persona, the user must choose a replacement
        // employee before the deletion can go on.
        if (numeros > 0) {
            List<String> regimenes = new ArrayList<>();
            regimenes.add(PerceptionTypeCatalog2.salaries.getName());
            regimenes.add(PerceptionTypeCatalog2.retirees.getName());
            regimenes.add(PerceptionTypeCatalog2.pensioners.getName());

            // The candidates exclude the employee being deleted and are limited to three regimes:
            // salaries, retirees and pensioners. This is narrower than the six the grid shows.
            // They are ordered by number.
            var empleados = getNominaService().findEmpleadosNomina(toList(FilterFactory.notEq("e.id", emp.getId()), FilterFactory.in("e.regimenfiscal", regimenes)),
                    toList(Order.asc("e.numero")), -1, -1);
            var fd = new FilterableTableDialog<>(getWindow(), empleados, EmpleadoNominaDto.class, new PojoColumn[]{
                    new ColumnBuilder("numero", "Número", "Número de empleado").setExportFields("e.numero"),
                    new ColumnBuilder("personaNombre", "Nombre", "Nombre del empleado").setExportFields("p.nombre"),
                    new ColumnBuilder("personaRfc", "RFC", "RFC del empleado").setExportFields("p.rfc"),
                    new ColumnBuilder("personaCurp", "CURP", "CURP del empleado").setExportFields("p.curp"),
                    new ColumnBuilder("regimenFiscal", "Regimen", "Régimen Fiscal").setExportFields("p.curp")
            });
            fd.setTitle("Selector de Empleado");
            fd.setFormTitle("Seleccionar empleado de reemplazo para CFDI's");
            fd.setFormDescription("El empleado tiene cfdis asociados a él, seleccione otro empleado para reasignarlos");
            fd.buildLayout();
            fd.setSize(600, 400);
            // Cancelling the selector aborts the whole deletion, so nothing is sent to the
            // service.
            if (!fd.showWithoutData())
                return;
            reemplazo = fd.getSelectedPojo();
        }
        // The replacement id is 0 when no CFDIs were counted. Otherwise it is the id of the
        // employee chosen in the selector.
        getEmpleadoService().setEmpleadoJornada(emp.getId(), reemplazo == null ? 0 : reemplazo.getId());
        getTable().getPojoModel().deletePojo(emp);
        // The row is removed from the model first, and the data is then refreshed from the
        // service.
        refreshData();
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        // Counts with the same filter list the page load receives, so the pager total and the rows
        // agree.
        return getNominaService().countEmpleadosNomina(filters);
    }

    @Override
    protected List<EmpleadoNominaDto> loadPojos(List<Filter> filters, List<Order> orders, int maxrows, int currentRow) {
        // Delegates one page of employees to the nomina service, passing the filters, the orders
        // and the row offset and size.
        return getNominaService().findEmpleadosNomina(filters, orders, currentRow, maxrows);
    }

    // Genera la plantilla de Excel para importar empleados, con una segunda hoja de catálogos
    final void createImportTemplate() {
        List<EmpleadoNominaDto> empleados;
        switch (JOptionPane.showOptionDialog(getWindow(),
                "Indique si desea generar la plantilla con todos los empleados actuales o vacía",
                "Confirmación",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                new Object[]{"Con todos los empleados actuales", "Vacía", "Cancelar"},
                "Con todos los empleados actuales"
        )) {
            case JOptionPane.YES_OPTION:
                List<String> regimenes = new ArrayList<>();
                regimenes.add(PerceptionTypeCatalog2.salaries.getName());
                regimenes.add(PerceptionTypeCatalog2.retirees.getName());
                regimenes.add(PerceptionTypeCatalog2.pensioners.getName());
                regimenes.add(PerceptionTypeCatalog2.retireesOrPensioners.getName());
                regimenes.add(PerceptionTypeCatalog2.severance.getName());
                regimenes.add(PerceptionTypeCatalog2.otherRegime.getName());

                empleados = getNominaService().findEmpleadosNomina(toList(FilterFactory.in("e.regimenfiscal", regimenes)),
                        toList(Order.asc("e.numero")), -1, -1);
                break;
            case JOptionPane.NO_OPTION:
                empleados = Collections.emptyList();
                break;
            case JOptionPane.CANCEL_OPTION:
            default:
                return;
        }
        try {
            // Archivo temporal para la plantilla
            File archivoDestino = File.createTempFile("cofac", ".xlsx");
            archivoDestino.deleteOnExit();

            // Obteniendo el workbook
            Workbook workbook = createWorkbookForFile(archivoDestino);

            // Generando la hoja 1
            Sheet hojaUno = createSheet(workbook, "Empleados");

            // Fuentes para cada tipo de celda
            Font fuenteBase = createFont(workbook, null, 10, false, false);
            Font fuenteCabecera = createFont(workbook, null, 10, true, false);
            // Optional columns get a bold grey header font, so the user can tell them apart from
            // the bold black required columns.
            Font fuenteOpcional = createFont(workbook, null, 10, true, false);
            fuenteOpcional.setColor(HSSFColor.HSSFColorPredefined.GREY_50_PERCENT.getIndex());

            CellStyle estiloCabecera = workbook.createCellStyle();
            estiloCabecera.setFont(fuenteCabecera);

            CellStyle estiloOpcional = workbook.createCellStyle();
            estiloOpcional.setFont(fuenteOpcional);

            CellStyle estiloFecha = workbook.createCellStyle();
            estiloFecha.setFont(fuenteBase);
            estiloFecha.setDataFormat((short) 0xE);

            // fila is post-incremented, so headers occupy row 0 and employees start at row 1, the
            // first row importFromExcel reads.
            int fila = 0;
            int columna = 0;

            // Generando las cabeceras
            Row fc = getOrCreateRow(hojaUno, fila++);
            // The 47 headers below, with 37 data and 10 address columns, must stay in the exact
            // order importFromExcel reads them.
            setCellString(fc, columna++, "No Empleado").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "Nombre(s)").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "A. Paterno").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "A. Materno").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "Fecha Ingreso").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "Sexo").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "Fecha Nacimiento").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "Estado Nacimiento").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "RFC").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "CURP").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "RF de la Empresa").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "RF de Contratación").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "Tipo de Contrato").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "¿Es Sindicalizado?").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "Tipo Trabajador").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "Jornada (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "Periodicidad").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "Registro Patronal").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "Día(s) de Descanso").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "IMSS").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "Infonavit (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "Fonacot (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "Departamento (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "Puesto (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "Banco (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "Cuenta Bancaria (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "Días de Aguinaldo").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "Tabla Vacaciones").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "Zona Económica").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "¿Calcular Sub al Empleo?").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "¿Reaizar Cálculo Anual?").setCellStyle(estiloCabecera);
            setCellString(fc, columna++, "Tasa para ISN (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "Pensión Alim. 1 Tipo (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "Pensión Alim. 1 Valor (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "Pensión Alim. 2 Tipo (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "Pensión Alim. 2 Valor (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "Redondear Recibo").setCellStyle(estiloCabecera);

            setCellString(fc, columna++, "Calle (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "No. Exterior (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "No. Interior (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "Colonia (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "Localidad (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "Referencia (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "Municipio (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "Estado (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "C.P. (opcional)").setCellStyle(estiloOpcional);
            setCellString(fc, columna++, "País (opcional)").setCellStyle(estiloOpcional);

            // Obteniendo los datos de interés (para domicilios, si los hay)
            Map<Integer, DomicilioFiscalDto> domicilios = null;

            // Addresses are fetched only when there are employees. For the empty template the map
            // stays null and the loop below never runs.
            if (empleados.size() > 0) {
                // The filter list matches every persona id of the exported employees and is then
                // limited to default addresses.
                List<Filter> filters = eq("e.persona_id", empleados.stream().map(e -> e.getPersonaId()).collect(Collectors.toList()));
                filters.add(FilterFactory.eq("e.predeterminado", true));
                // Collectors.toMap keys the addresses by persona id. It throws
                // IllegalStateException if one persona has two default addresses, and that aborts
                // the template.
                domicilios = getNominaService().findDomiciliosFiscales(filters, null)
                        .stream()
                        .collect(Collectors.toMap(d -> d.getPersonaId(), d -> d));
            }

            // Generando cada uno de los datos de empleado
            for (var empleado : empleados) {
                Row fl = getOrCreateRow(hojaUno, fila++);
                columna = 0;
                JSONObject ext = parseJsonOrEmpty(empleado.getExtra());
                // A persona without a default address gets null here, and its ten address cells
                // are left empty.
                DomicilioFiscalDto domicilio = domicilios.get(empleado.getPersonaId());
                setCellDouble(fl, columna++, empleado.getNumero());
                setCellString(fl, columna++, empleado.getNombre());
                setCellString(fl, columna++, empleado.getPaterno());
                setCellString(fl, columna++, empleado.getMaterno());
                setCellLocalDateStyled(fl, columna++, empleado.getFechaIngreso(), estiloFecha);
                setCellString(fl, columna++, empleado.getSexo());
                setCellLocalDateStyled(fl, columna++, empleado.getFechaNacimiento(), estiloFecha);
                setCellString(fl, columna++, empleado.getEstadoNacimiento());
                setCellString(fl, columna++, empleado.getPersonaRfc());
                setCellString(fl, columna++, empleado.getPersonaCurp());
                setCellString(fl, columna++, empleado.getRegimenFiscalEmpresa());
                // importFromExcel keeps only the first two characters of this cell, so the written
                // key must begin with the two-character regime code.
                setCellString(fl, columna++, DescriptionCatalog.toKey(PerceptionTypeCatalog2.catalog.find(empleado.getRegimenFiscal())));
                setCellString(fl, columna++, DescriptionCatalog.toKey(ContractTypeCatalog.contracts.find(empleado.getTipoContrato())));
                setCellBoolean(fl, columna++, empleado.isSindicalizado());
                // A missing worker type in the extra JSON falls back to the fixed type's name
                // before the catalog lookup.
                setCellString(fl, columna++, DescriptionCatalog.toKey(EmploymentType.catalog.find(ext.optString("imss_tipo_trabajador", EmploymentType.fixed.getName()))));
                var jornada = WorkdayTypeCatalog.catalog.find(empleado.getJornada());
                setCellString(fl, columna++, jornada != null ? DescriptionCatalog.toKey(jornada) : "");
                setCellString(fl, columna++, empleado.getPeriodicidad());
                setCellString(fl, columna++, empleado.getRegistroPatronal());
                setCellString(fl, columna++, empleado.getDiaDescanso());
                setCellString(fl, columna++, empleado.getImss());
                setCellString(fl, columna++, empleado.getInfonavit());
                setCellString(fl, columna++, empleado.getFonacot());
                setCellString(fl, columna++, empleado.getDepartamento());
                setCellString(fl, columna++, empleado.getPuesto());
                var banco = BankCatalog.catalog.find(empleado.getBanco());
                setCellString(fl, columna++, banco != null ? DescriptionCatalog.toKey(banco) : "");
                setCellString(fl, columna++, empleado.getClabe());
                setCellDouble(fl, columna++, empleado.getDiasAguinaldo());
                setCellString(fl, columna++, empleado.getTablaVacaciones());
                setCellString(fl, columna++, empleado.getZonaEconomica());
                setCellBoolean(fl, columna++, empleado.isCalcularSubsidio());
                setCellBoolean(fl, columna++, empleado.isCalculoAnual());
                setCellDecimal(fl, columna++, NumericUtils.safeBg(empleado.getTasaIsn()));
                // A pension without an amount skips its type and value cells, so the later cells
                // stay under their headers. Example: with tasa ISN at index 31 and no pensions,
                // columna moves 32 → 34 → 36, and redondeo lands at index 36 as its header does.
                if (ext.has("pen_alim_1")) {
                    setCellString(fl, columna++, ext.optString("pen_alim_1_tipo", "Porcentaje"));
                    setCellDecimal(fl, columna++, ext.getBigDecimal("pen_alim_1"));
                } else
                    columna += 2;
                if (ext.has("pen_alim_2")) {
                    setCellString(fl, columna++, ext.optString("pen_alim_2_tipo", "Porcentaje"));
                    setCellDecimal(fl, columna++, ext.getBigDecimal("pen_alim_2"));
                } else
                    columna += 2;
                // Redondeo is written as a boolean that is true when the value is above zero. The
                // importer maps it back to ONE or ZERO, so a redondeo of 0.5 returns as 1.
                setCellBoolean(fl, columna++, NumericUtils.gtZero(empleado.getRedondeo()));
                if (domicilio != null) {
                    setCellString(fl, columna++, domicilio.getCalle());
                    setCellString(fl, columna++, domicilio.getExterior());
                    setCellString(fl, columna++, domicilio.getInterior());
                    setCellString(fl, columna++, domicilio.getColonia());
                    setCellString(fl, columna++, domicilio.getLocalidad());
                    setCellString(fl, columna++, domicilio.getReferencia());
                    setCellString(fl, columna++, domicilio.getMunicipio());
                    setCellString(fl, columna++, domicilio.getEstado());
                    setCellString(fl, columna++, domicilio.getCodigoPostal());
                    setCellString(fl, columna++, domicilio.getPais());
                }
            }

            // Generando la hoja 2 (Catálogos para los datos)
            JSONObject catalogoRegimenes = getNominaService().jsonObjetoPorClave("__002__");
            var registrosPatronales = getNominaService().jsonObjetoPorClave("__070__").keySet().stream().collect(Collectors.toList());
            var tablasVacaciones = getCompanyService().listCodes();

            // La hoja 2 es el catálogo para todos los datos
            Sheet hojaDos = createSheet(workbook, "Catálogos");
            // The caption goes on row 1. writeCatalogColumn starts its headers at row 3, which
            // leaves row 2 blank.
            fila = 1;

            Row fl = getOrCreateRow(hojaDos, fila++);
            setCellStringStyled(fl, 0, "Catálogos de información para rellenar las siguientes columnas", estiloCabecera);

            // Los estados de la república
            var estados = GeographyCatalog.mexicanStatesDifCatalog()
                    .getEntries().stream().map(e -> e.getDescription()).collect(Collectors.toList());
            // "Extranjero" is appended because importFromExcel accepts it as a birth state besides
            // the catalog states.
            estados.add("Extranjero");

            // Los catálogos para las columnas de la hoja
            int col = 0;
            // Each catalog takes its own column, left to right, in the order written here.
            writeCatalogColumn(hojaDos, estiloCabecera, col++, "Sexo", toList("Hombre", "Mujer"));
            writeCatalogColumn(hojaDos, estiloCabecera, col++, "Estado de Nacimiento", estados);
            writeCatalogColumn(hojaDos, estiloCabecera, col++, "RF de la Empresa", CfdiReportUtils.jsonKeyValues(catalogoRegimenes));
            writeCatalogColumn(hojaDos, estiloCabecera, col++, "RF de Contratación", PerceptionTypeCatalog2.getSalaryTypes());
            writeCatalogColumn(hojaDos, estiloCabecera, col++, "Tipo de Contrato", ContractTypeCatalog.laborContracts());
            writeCatalogColumn(hojaDos, estiloCabecera, col++, "Tipo de Trabajador", EmploymentType.catalog.getEntries());
            writeCatalogColumn(hojaDos, estiloCabecera, col++, "Jornada", WorkdayTypeCatalog.catalog.getEntries());
            writeCatalogColumn(hojaDos, estiloCabecera, col++, "Periodicidad", PayrollReport.listPeriodicities());
            writeCatalogColumn(hojaDos, estiloCabecera, col++, "Registro Patronal", registrosPatronales);
            writeCatalogColumn(hojaDos, estiloCabecera, col++, "Día de Descanso", toList("Lunes", "Martes", "Miercoles", "Jueves", "Viernes", "Sabado", "Domingo"));
            writeCatalogColumn(hojaDos, estiloCabecera, col++, "Tabla de Vacaciones", tablasVacaciones);
            // These are the only three zones importFromExcel accepts.
            writeCatalogColumn(hojaDos, estiloCabecera, col++, "Zona Económica", toList("A", "B", "F"));
            writeCatalogColumn(hojaDos, estiloCabecera, col++, "Tipo Pension Alim.", toList("Porcentaje", "Fijo"));
            writeCatalogColumn(hojaDos, estiloCabecera, col++, "Banco", BankCatalog.catalog.getEntries());

            // Escribiendo el libro
            FileOutputStream fos = null;
            // An IOException while writing is wrapped here. The outer catch then wraps it again,
            // so the caller sees it two levels deep.
            try {
                fos = new FileOutputStream(archivoDestino);
                workbook.write(fos);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                IOUtils.closeQuietly(fos);
            }
            // The saved file is opened with the desktop's associated application. On success the
            // method ends here.
            GuiUtils.openFile(archivoDestino);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes one catalog as a vertical list: the header on row 3 and one entry per row from row 4
     * down. NamedDescription entries become "name/description", and anything else uses toString().
     * getOrCreateRow reuses rows, so the columns sharing a row don't erase each other. Example:
     * "Sexo" in column 0 puts the header on row 3, "Hombre" on row 4 and "Mujer" on row 5.
     */
    private void writeCatalogColumn(Sheet hoja, CellStyle estiloCabecera, int columna, String cabecera, List<?> elementos) {
        int fila = 3;
        Row fl = getOrCreateRow(hoja, fila++);
        setCellStringStyled(fl, columna, cabecera, estiloCabecera);
        for (Object o : elementos) {
            if (o instanceof NamedDescription) {
                NamedDescription nd = (NamedDescription) o;
                fl = getOrCreateRow(hoja, fila++);
                // A pasted value begins with the entry name, which is the part the importer's
                // leading-character cuts keep.
                setCellString(fl, columna, nd.getName() + "/" + nd.getDescription());
            } else {
                fl = getOrCreateRow(hoja, fila++);
                setCellString(fl, columna, o.toString());
            }
        }
    }

    // Importa los empleados desde la plantilla de Excel
    final void importFromExcel() {
        File archivoOrigen = FileChooserHelper.chooseExcel(getWindow());
        if (archivoOrigen == null)
            return;
        // Returns quietly when the chooser is cancelled, before any workbook is opened.
        Workbook workbook = openWorkbookFile(archivoOrigen);
        int fila = 0;
        int columna = 0;
        try {
            Sheet hoja = getSheetByIndex(workbook, 0);
            // A sheet with only the header row counts one physical row and is rejected. The catch
            // reports it as row 1 because fila is still 0.
            int lastRow = hoja.getPhysicalNumberOfRows();
            if (lastRow <= 1) // La primera fila es de los títulos
                throw new RuntimeException("El archivo está vacío");

            // Obteniendo los datos de interés
            Map<String, String> regimenes = CfdiReportUtils.jsonKeyValues(getNominaService().jsonObjetoPorClave("__002__"))
                    .stream().collect(Collectors.toMap(r -> r.substring(0, 3), r -> r));
            var registrosPatronales = getNominaService().jsonObjetoPorClave("__070__").keySet().stream().collect(Collectors.toList());
            var tablasVacaciones = getCompanyService().listCodes();
            var periodicidades = PayrollReport.listPeriodicities();

            Row fl;
            // Reading starts at row 1, below the headers. A first cell that reads as 0 ends the
            // import, so any rows after it are ignored.
            for (fila = 1; fila <= lastRow; fila++) {
                fl = getOrCreateRow(hoja, fila);
                columna = 0;
                int numero = getCellDecimal(fl, columna++).intValue();
                if (numero == 0)
                    break;
                // col carries on from the employee number, so the name is read from column 1.
                int col = columna;

                // Los objetos con los datos
                EmpleadoNominaDto empleado = new EmpleadoNominaDto();
                JSONObject ext = new JSONObject();
                PersonaDto persona = new PersonaDto();
                DomicilioFiscalDto domicilio = new DomicilioFiscalDto();

                // Evaluando cada uno de los datos
                empleado.setNumero(numero);
                empleado.setNombre(getCellText(fl, col++));
                empleado.setPaterno(getCellText(fl, col++));
                // Only the second surname is trimmed to empty, so it may be left blank.
                empleado.setMaterno(StringUtils.trimToEmpty(getCellText(fl, col++)));
                empleado.setFechaIngreso(getCellLocalDate(fl, col++));
                empleado.setSexo(getCellText(fl, col++));
                empleado.setFechaNacimiento(getCellLocalDate(fl, col++));
                empleado.setEstadoNacimiento(getCellText(fl, col++));
                persona.setRfc(getCellText(fl, col++));
                persona.setCurp(getCellText(fl, col++));
                // The cell keeps only its first three characters, which must be a key of the
                // regimenes map for the check below to pass.
                empleado.setRegimenFiscalEmpresa(StringUtils.substring(getCellText(fl, col++), 0, 3));
                // Regime, contract, worker type, jornada and bank cells keep only their leading
                // code, so a pasted "name/description" catalog value works.
                empleado.setRegimenFiscal(StringUtils.substring(getCellText(fl, col++), 0, 2));
                empleado.setTipoContrato(StringUtils.substring(getCellText(fl, col++), 0, 2));
                empleado.setSindicalizado(getCellBoolean(fl, col++));
                // A blank cell turns into null, and org.json removes a key when null is put, so
                // the worker-type check further down fails for that row.
                ext.put("imss_tipo_trabajador", StringUtils.substring(StringUtils.trimToNull(getCellText(fl, col++)), 0, 1));
                empleado.setJornada(StringUtils.substring(getCellText(fl, col++), 0, 2));
                empleado.setPeriodicidad(getCellText(fl, col++));
                empleado.setRegistroPatronal(getCellText(fl, col++));
                // Blank rest days become null so that Assert.notNull rejects them.
                empleado.setDiaDescanso(StringUtils.trimToNull(getCellText(fl, col++)));
                empleado.setImss(getCellText(fl, col++));
                empleado.setInfonavit(getCellText(fl, col++));
                empleado.setFonacot(getCellText(fl, col++));
                empleado.setDepartamento(getCellText(fl, col++));
                empleado.setPuesto(getCellText(fl, col++));
                empleado.setBanco(StringUtils.substring(getCellText(fl, col++), 0, 3));
                empleado.setClabe(getCellText(fl, col++));
                empleado.setDiasAguinaldo(getCellDecimal(fl, col++).intValue());
                empleado.setTablaVacaciones(getCellText(fl, col++));
                empleado.setZonaEconomica(getCellText(fl, col++));
                empleado.setCalcularSubsidio(getCellBoolean(fl, col++));
                empleado.setCalculoAnual(getCellBoolean(fl, col++));
                empleado.setTasaIsn(getCellDecimal(fl, col++));
                // A blank type removes its key. An amount of zero or less is removed right after,
                // so a pension type and amount are present together or absent together, as the
                // checks below require.
                ext.put("pen_alim_1_tipo", StringUtils.trimToNull(getCellText(fl, col++)));
                ext.put("pen_alim_1", getCellDecimal(fl, col++));
                if (NumericUtils.lteZero(ext.getBigDecimal("pen_alim_1")))
                    ext.remove("pen_alim_1");
                ext.put("pen_alim_2_tipo", StringUtils.trimToNull(getCellText(fl, col++)));
                ext.put("pen_alim_2", getCellDecimal(fl, col++));
                if (NumericUtils.lteZero(ext.getBigDecimal("pen_alim_2")))
                    ext.remove("pen_alim_2");
                // The boolean is mapped to ONE or ZERO, the same values the template reads back
                // through gtZero.
                empleado.setRedondeo(getCellBoolean(fl, col++) ? NumericUtils.ONE : NumericUtils.ZERO);

                // Domicilio del empleado
                domicilio.setCalle(StringUtils.trimToNull(getCellText(fl, col++)));
                domicilio.setExterior(StringUtils.trimToNull(getCellText(fl, col++)));
                domicilio.setInterior(StringUtils.trimToNull(getCellText(fl, col++)));
                domicilio.setColonia(StringUtils.trimToNull(getCellText(fl, col++)));
                domicilio.setLocalidad(StringUtils.trimToNull(getCellText(fl, col++)));
                domicilio.setReferencia(StringUtils.trimToNull(getCellText(fl, col++)));
                domicilio.setMunicipio(StringUtils.trimToNull(getCellText(fl, col++)));
                domicilio.setEstado(StringUtils.trimToNull(getCellText(fl, col++)));
                domicilio.setCodigoPostal(StringUtils.trimToNull(getCellText(fl, col++)));
                domicilio.setPais(StringUtils.trimToNull(getCellText(fl, col++)));
                // the employee's only address is the default, as the dialogs make the first one
                domicilio.setPredeterminado(true);

                // Validaciones de los datos del empleado
                Assert.isTrue(RfcValidator.isValidRfcFisica(persona.getRfc()), "El RFC no tiene formato de persona física");
                Assert.isTrue(RfcValidator.isValidCurp(persona.getCurp()), "La CURP no tiene formato válido");
                Assert.isTrue("Hombre".equals(empleado.getSexo()) || "Mujer".equals(empleado.getSexo()), "El sexo debe ser hombre o mujer");
                Assert.isTrue(GeographyCatalog.mexicanStatesDifCatalog().find(empleado.getEstadoNacimiento()) != null || "Extranjero".equals(empleado.getEstadoNacimiento()), "El estado de nacimiento es requerido");
                Assert.isTrue(regimenes.containsKey(empleado.getRegimenFiscalEmpresa()), "El régimen fiscal de la empresa es inválido");
                Assert.isTrue(PerceptionTypeCatalog2.isSalary(empleado.getRegimenFiscal()) || PerceptionTypeCatalog2.isRetiree(empleado.getRegimenFiscal()), "El régimen fiscal de contratación es inválido");
                Assert.isTrue(ContractTypeCatalog.contracts.find(empleado.getTipoContrato()) != null && ContractTypeCatalog.laborContracts().contains(ContractTypeCatalog.contracts.find(empleado.getTipoContrato())), "El tipo de contrato es inválido");
                Assert.isTrue(ext.has("imss_tipo_trabajador") && EmploymentType.catalog.find(ext.getString("imss_tipo_trabajador")) != null, "El tipo de trabajador es inválido");
                Assert.isTrue(StringUtils.isBlank(empleado.getJornada()) || WorkdayTypeCatalog.catalog.find(empleado.getJornada()) != null, "La jornada es inválida");
                Assert.isTrue(periodicidades.contains(empleado.getPeriodicidad()), "La periodicidad es inválida");
                Assert.isTrue(registrosPatronales.contains(empleado.getRegistroPatronal()), "El registro patronal es inválido");
                Assert.notNull(empleado.getDiaDescanso(), "El dia de descanso es inválido");
                // Several rest days may be given separated by commas, for example "Sabado,
                // Domingo". Each piece is trimmed and must be one of the unaccented day names.
                String[] dias = StringUtils.split(empleado.getDiaDescanso(), ",");
                for (var dia : dias) {
                    String d = StringUtils.trimToEmpty(dia);
                    Assert.isTrue("Lunes".equals(d) || "Martes".equals(d) || "Miercoles".equals(d) || "Jueves".equals(d) ||
                            "Viernes".equals(d) || "Sabado".equals(d) || "Domingo".equals(d), "El dia de descanso es inválido");
                }
                Assert.isTrue(tablasVacaciones.contains(empleado.getTablaVacaciones()), "La tabla de vacaciones es inválida");
                Assert.isTrue("A".equals(empleado.getZonaEconomica()) || "B".equals(empleado.getZonaEconomica()) || "F".equals(empleado.getZonaEconomica()), "La zona económica es inválida");
                Assert.isTrue(StringUtils.isBlank(empleado.getBanco()) || BankCatalog.catalog.find(empleado.getBanco()) != null, "El banco es inválido");
                String p1 = ext.optString("pen_alim_1_tipo", null);
                String p2 = ext.optString("pen_alim_2_tipo", null);
                Assert.isTrue((p1 == null && !ext.has("pen_alim_1")) || (p1 != null && ext.has("pen_alim_1")), "La pensión alimenticia 1 es inválida");
                Assert.isTrue(p1 == null || "Porcentaje".equals(p1) || "Fijo".equals(p1), "El tipo de la pensión alimenticia 1 es inválido");
                Assert.isTrue((p2 == null && !ext.has("pen_alim_2")) || (p2 != null && ext.has("pen_alim_2")), "La pensión alimenticia 2 es inválida");
                Assert.isTrue(p2 == null || "Porcentaje".equals(p2) || "Fijo".equals(p2), "El tipo de la pensión alimenticia 2 es inválido");

                // Asignar valores para su asignación y grabado en BD
                persona.setNombre(StringUtils.trimToEmpty(empleado.getNombre() + " " + empleado.getPaterno() + " " + empleado.getMaterno()));
                // The three-character code is replaced by the full regime text from the map.
                empleado.setRegimenFiscalEmpresa(regimenes.get(empleado.getRegimenFiscalEmpresa()));
                // The worker type is stored by its description, the form onAdd also uses.
                ext.put("imss_tipo_trabajador", EmploymentType.catalog.find(ext.getString("imss_tipo_trabajador")).getDescription());
                // The jornada is stored by description, or null when it was left blank.
                empleado.setJornada(StringUtils.isBlank(empleado.getJornada()) ? null : WorkdayTypeCatalog.catalog.find(empleado.getJornada()).getDescription());
                empleado.setExtra(ext.length() > 0 ? ext.toString() : null);

                // El domicilio
                var domicilios = new ArrayList<DomicilioFiscalDto>();
                // An address is attached only if at least one of its ten fields has text.
                // Otherwise the employee is saved without one.
                if (domicilio.getCalle() != null || domicilio.getExterior() != null || domicilio.getInterior() != null ||
                        domicilio.getColonia() != null || domicilio.getLocalidad() != null || domicilio.getReferencia() != null ||
                        domicilio.getMunicipio() != null || domicilio.getEstado() != null || domicilio.getCodigoPostal() != null ||
                        domicilio.getPais() != null)
                    domicilios.add(domicilio);

                // Guardando los datos en BD
                int id = getEmpleadoService().saveEmpleadoNomina(empleado, persona, domicilios);
                var emp2 = getNominaService().findEmpleadoNomina(FilterBuilders.byId(id));
                getTable().getPojoModel().insertPojo(emp2);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // The row number is 1-based to match the spreadsheet. Example: a failure while reading
            // fila 4 is reported as row 5.
            throw new RuntimeException("Ocurrió un error al leer una celda, en la fila " + (fila + 1) + ": " + ex.getMessage());
        } finally {
            closeWorkbook(workbook);
        }
    }

    // Mueve el empleado al régimen de honorarios asimilables
    final void moveToAssimilated() {
        EmpleadoNominaDto emp = getSelectedDto();
        int respuesta = JOptionPane.showConfirmDialog(getWindow(), "El empleado se moverá al régimen de honorarios asimilables, ¿Continuar?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Any answer other than OK leaves the employee unchanged.
        if (respuesta != 0)
            return;
        emp.setRegimenFiscal(PerceptionTypeCatalog2.honorariums.getName());
        emp.setTipoContrato(ContractTypeCatalog.noLaborRelation.getName());
        emp.setRegistroPatronal("");
        getEmpleadoService().updateEmpleadoNomina(emp, null, null);
        // The updated employee is removed from the grid rather than refreshed, since its new
        // regime is outside the grid's query.
        getTable().getPojoModel().deletePojo(emp);
    }

    final void activateEmployee() {
        // The current year comes from a calendar set to today and is used to look up zone A
        // minimum wages.
        Calendar calendario = DateUtils.getCalendar();
        calendario.setTime(new Date());
        var salarios = getCompanyService().findSalariosMinimos(CollectionUtils.toList(
                        FilterFactory.eq("e.zona", "A"), FilterFactory.eq("e.anio", calendario.get(Calendar.YEAR))),
                CollectionUtils.toList(Order.desc("e.desde")), -1, -1);
        // Activation needs at least one zone A minimum wage for this year. Otherwise it stops with
        // an error naming the year.
        if (salarios.size() == 0)
            throw new RuntimeException("No se han capturado los salarios mínimos para el " + calendario.get(Calendar.YEAR));
        EmpleadoNominaDto emp = getSelectedDto();
        // Minimum wages are sorted by start date, newest first, so the first entry is the latest
        // wage. Example: with two records this year, the one with the later desde is passed to the
        // dialog.
        var dialogo = new AltaNominaSustitucionDialog(getWindow(), getCompanyService(), getEmpleadoService(), emp, salarios.get(0));
        // Only when the dialog reports success is the row re-read and replaced, and the grid
        // selection then restored.
        if (dialogo.load()) {
            var emp2 = getNominaService().findEmpleadoNomina(toList(FilterFactory.eq("e.id", emp.getId())));
            getTable().getPojoModel().updatePojo(emp2);
            reselectSelectedRows((JTable) getTable());
        }
    }

    final void cancelActivation() {
        EmpleadoNominaDto emp = getSelectedDto();
        // Asks for confirmation, naming the employee, before cancelling the activation. Any answer
        // other than OK returns without changes.
        int respuesta = JOptionPane.showConfirmDialog(getWindow(), "¿Desea cancelar la activación del empleado " + emp.getPersonaNombre() + "?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (respuesta != 0)
            return;
        // After the cancellation the row is re-read from the service and replaced, and the
        // selection is restored.
        getEmpleadoService().cancelNomina(emp.getId());
        var emp2 = getNominaService().findEmpleadoNomina(toList(FilterFactory.eq("e.id", emp.getId())));
        getTable().getPojoModel().updatePojo(emp2);
        reselectSelectedRows((JTable) getTable());
    }

    /**
     * A single selected employee gets the detailed dialog with every salary figure. Any other
     * selection gets the bulk dialog, which applies one increment to all selected ids. Only
     * scheduled events are stored, so the grid is not reloaded.
     */
    final void scheduleSalaryChange() {
        var selected = getSelectedDtos();
        if (selected.size() == 1) {
            var emp = selected.get(0);

            // Creando la ventana individual
            var dialog = new SalaryChangeDialog2(getWindow(), getCompanyService(), getNominaService(), emp);
            // A true result from reset() is taken as the user's confirmation. Only then are the
            // values read and the event saved.
            if (dialog.reset()) {
                // Obteniendo los parámetros de cambio de salario
                LocalDate efectiva = dialog.getEffectiveDate();
                String tipoInc = dialog.getIncrementType();
                BigDecimal valorInc = dialog.getIncrementValue();
                BigDecimal sd = dialog.getDailySalary();
                BigDecimal fi = dialog.getIntegrationFactor();
                BigDecimal sdi = dialog.getIntegratedDailySalary();
                BigDecimal sbc = dialog.getContributionBase();
                String tipoS = dialog.getSalaryType();
                String tipoP = dialog.getPaymentType();

                // Programando el cambio de salario
                getEmpleadoService().saveEventoSalario(emp.getId(), efectiva, tipoInc, valorInc, sd, fi, sdi, sbc, tipoS, tipoP);
                JOptionPane.showMessageDialog(getWindow(), "El cambio de salario ha sido programado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
            }

        } else {
            // The ids are collected so that one service call schedules the change for every
            // selected employee.
            var ids = new ArrayList<Integer>();
            for (var emp : selected)
                ids.add(emp.getId());

            // Creando la ventana general de cambios
            var dialog = new SalaryChangeDialog(getWindow(), ids.size());
            if (dialog.clear ()) {
                LocalDate efectiva = dialog.getChangeDate();
                String tipoInc = dialog.getChangeType();
                BigDecimal valor = dialog.getChangeValue();

                // Programando el cambio de salario para todos los empleados
                getEmpleadoService().saveEventosSalario(ids, efectiva, tipoInc, valor);
                JOptionPane.showMessageDialog(getWindow(), "Los cambios de salario han sido programados", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Lists the salary events of the selected employee, newest date first. They appear in a
     * non-modal dialog, so the user can keep working in the catalog.
     */
    final void showSalaryHistory() {
        EmpleadoNominaDto emp = getSelectedDto();
        List<EventoSalarioDto> eventos = getNominaService().findEventosSalario(
                toList(FilterFactory.eq("e.empleado_id", emp.getId())),
                toList(Order.desc("e.fecha")), -1, -1);
        PojoTable tabla = new PojoTable(EventoSalarioDto.class, new PojoColumn[]{
                new DefaultPojoColumn("fecha", "Fecha", "Fecha de aplicación del cambio de salario", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
                new DefaultPojoColumn("tipoEvento", "Evento", "Indica el tipo de evento"),
                new DefaultPojoColumn("tipoIncremento", "Incremento", "Indica el tipo de incremento"),
                new DefaultPojoColumn("valorIncremento", "Valor", "Indica el valor utilizado para el incremento", CellRendererFactory.of(FormatUtils.MillionFormat)),
                new DefaultPojoColumn("salarioDiario", "SD", "Salario Diario", CellRendererFactory.of(FormatUtils.MillionFormat)),
                new DefaultPojoColumn("factorIntegracion", "FI", "Factor de Integración", CellRendererFactory.of(FormatUtils.MillionFormatFourDigits)),
                new DefaultPojoColumn("salarioDiarioIntegrado", "SDI", "Salario Diario Integrado", CellRendererFactory.of(FormatUtils.MillionFormat)),
                new DefaultPojoColumn("salarioBaseCotizacion", "SBC", "Salario Base de Cotización", CellRendererFactory.of(FormatUtils.MillionFormat)),
                new DefaultPojoColumn("tipoSalario", "T. Salario", "Tipo de Salario"),
                new DefaultPojoColumn("tipoPago", "T. Pago", "Tipo de Pago")
        }, false, true);

        // Sorting is disabled, so the newest-first order from the query is kept.
        tabla.setSortingType(PojoTable.SORTING_DISABLED);
        SingleTableDialog dialog = new SingleTableDialog(getWindow(), tabla);
        dialog.setTitle("Histórico de Salarios");
        dialog.setFormTitle("Cambios de salario para (" + emp.getNumero() + ") " + emp.getPersonaNombre());
        dialog.setFormDescription("Listado de cambios de salario que ha sufrido el empleado");
        dialog.buildLayout();
        dialog.setSize(800, 400);
        dialog.setModal(false);
        dialog.showWithItems(eventos);
    }

    /**
     * Requires the user to accept a responsibility warning, then writes the contract bytes for the
     * selected employee to a temporary .docx file and opens it.
     */
    final void generateContract() {
        int respuesta = JOptionPane.showConfirmDialog(getWindow(), "Este contrato es una guía, es su responsabilidad ajustarlo a sus necesidades", "Confirmación de Responsabilidad", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (respuesta != 0)
            return;
        EmpleadoNominaDto empleado = getSelectedDto();
        // The contract is requested by the employee id, with a null second argument.
        byte[] contrato = getReportService().getArchivoBytes(empleado.getId(), (String) null);
        File archivo;
        try {
            // createTempFile inserts random characters between the "Contrato_"+RFC prefix and the
            // suffix, so repeated runs don't overwrite each other.
            archivo = File.createTempFile("Contrato_" + empleado.getPersonaRfc(), ".docx");
            archivo.deleteOnExit();
            FileUtils.writeByteArrayToFile(archivo, contrato);
        } catch (IOException e) {
            // An IOException while creating or writing the file is rethrown unchecked, and nothing
            // is opened.
            throw new RuntimeException(e);
        }
        GuiUtils.openFile(archivo);
    }

}
