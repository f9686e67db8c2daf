/*
 * Presents the company's payroll employees as a filtered, paged table and runs the catalog
 * operations from its toolbar: adding and editing through a cached EmpleadoNominaForm or a
 * mass-edit dialog, deleting with CFDI reassignment, Excel template export and import, salary
 * events, vacation adjustments, salary history and a generated document. Rows come in through
 * countRecords and loadRecords under the régimen filter from getDefaultFilters. After a save, the
 * affected record is read again from the data service by id and inserted into or updated in the
 * table model, not rebuilt locally. The workbook written by generateTemplate and the reader in
 * importFromExcel share one fixed column order. The wizard field is the only state kept between
 * calls, and reset2 drops it.
 */
package com.belnovio.cofac.catalog.actions;

import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.gui.empresa.EditarAction;
import com.belnovio.cofac.gui.empresa.ImportarAction;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.dialogs.catalog.activacion.EmpleadoNominaForm;
import com.belnovio.cofac.dialogs.catalog.activacion.EmpleadoAltaDialog;
import com.belnovio.cofac.dialogs.catalog.activacion.IncreaseSalaryDialog;
import com.belnovio.cofac.dialogs.catalog.activacion.MassEditDialog;
import com.belnovio.cofac.dialogs.catalog.activacion.MassSalaryChangeDialog;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.cofac.dialogs.YearSelectorDialog;
import com.belnovio.cofac.dialogs.EmpresaTableDialog;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.components.filter.FilterEntry;
import com.belnovio.cofac.services.SaveService;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.payroll.catalog.CatalogLookup;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.sat.catalogos.PeriodicidadPago;
import com.belnovio.payroll.catalog.RegimenFiscalUtils;
import com.belnovio.sat.catalogos.TipoContratoUtils;
import com.belnovio.sat.catalogos.bancos.BancoCatalog;
import com.belnovio.sat.catalogos.imss.TipoTrabajadorImss;
import com.belnovio.sat.catalogos.nomina.JornadaLookup;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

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
 * Table panel over EmpleadoNominaDto rows; the toolbar actions receive this panel and call back
 * into its package-level methods (generateTemplate, importFromExcel, adjustSalary and the rest),
 * which act on the current selection.
 */
public class EmployeeCatalogPanel extends BaseReportPanel<EmpleadoNominaDto> {

    /**
     * Employee form built on first use by addEmployee or editEmployee and reused afterwards. It
     * keeps the registro patronal keys, vacation tables and employee list it was built with until
     * reset2 sets it back to null.
     */
    EmpleadoNominaForm wizard;

    public EmployeeCatalogPanel() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Empresa » Catálogo de Empleados";
    }

    @Override
    public String getDescription4() {
        return "Administra los empleados de la empresa";
    }

    @Override
    protected JPanel buildToolbar(JPanel toolbarParent) {
        // Zero insets keep the buttons flush. Vertical separators split the buttons into groups:
        // add, then edit/import/export/template/document, then the payroll-only groups.
        final JPanel toolbar = new JPanel(new MigLayout("insets 0"));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "gapleft 5, gapright 5, growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditarAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new CalculoNominaController(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportarAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportarAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new PlantillaAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DocumentoAction(this))));
        // The salary-change, deactivation, history, salary-adjust, vacation and activation buttons
        // are added only when the session's company has payroll enabled, so those actions never
        // appear for other companies.
        if (getSession().getEmpresa().isNominaEnabled()) {
            toolbar.add(new JSeparator(JSeparator.VERTICAL), "gapleft 5, gapright 5, growy");
            toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new CambioSalarioAction(this))));
            toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeactivateEmployeeAction(this))));
            toolbar.add(new JSeparator(JSeparator.VERTICAL), "gapleft 5, gapright 5, growy");
            toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new HistoricoSalarioAction(this))));
            toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AjustarSalarioAction(this))));
            toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AjustarVacacionesAction(this))));
            toolbar.add(new JSeparator(JSeparator.VERTICAL), "gapleft 5, gapright 5, growy");
            toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ActivarAction(this, getSession().getEmpresa()))));
        }
        // An empty label that takes the full remaining width pushes the split-pane toggle to the
        // right end of the toolbar.
        toolbar.add(new JLabel(), "width 100%");

        // The cast requires getSplitPane to return a JSplitPane; any other component type makes
        // this line throw ClassCastException while the toolbar is built.
        toolbar.add(GuiUtils.reporteForm(new JToggleButton(new SplitPaneToggleAction(this, (JSplitPane) getSplitPane(), (getLeftPanel()), (getRightPanel())))));
        return toolbar;
    }

    @Override
    protected PojoTable createTable() {
        // KeyedPojoColumn entries carry aliased query fields (e. for the employee, p. for the
        // person, su. for the branch). These match the field names used by createFilters and the
        // data-service filters below. The sucursal column maps to two fields, street and exterior
        // number.
        final PojoTable table = new PojoTable(EmpleadoNominaDto.class,
                new PojoColumn[]{
                        new KeyedPojoColumn("numero", "Número", "Número de empleado")
                                .setKeys("e.numero"),
                        new KeyedPojoColumn("personaNombre", "Nombre", "Nombre del empleado")
                                .setKeys("p.nombre"),
                        new KeyedPojoColumn("personaRfc", "RFC", "RFC del empleado")
                                .setKeys("p.rfc"),
                        new KeyedPojoColumn("personaCurp", "CURP", "CURP del empleado")
                                .setKeys("p.curp"),
                        new DefaultPojoColumn("fechaIngreso", "F. Ingreso", "Fecha de Ingreso", FormatUtils.SimpleDateFormat),
                        new DefaultPojoColumn("registroPatronal", "RP", "Registro Patronal con el que cotiza el empleado"),
                        new DefaultPojoColumn("regimenFiscalEmpresa", "R.F.E", "Régimen fiscal de la empresa"),
                        new DefaultPojoColumn("regimenFiscal", "R.F", "Régimen fiscal"),
                        new DefaultPojoColumn("imss", "No. IMSS", "Número del IMSS"),
                        new DefaultPojoColumn("departamento", "Departamento", "Departamento o área donde labora"),
                        new DefaultPojoColumn("puesto", "Puesto", "Puesto que despeña"),
                        new DefaultPojoColumn("tipoContrato", "Contrato", "Tipo de contrato"),
                        new DefaultPojoColumn("jornada", "Jornada", "Tipo de jornada"),
                        new DefaultPojoColumn("diaDescanso", "Descanso", "Día de Descanso"),
                        new DefaultPojoColumn("periodicidad", "Periodicidad", "Periodicidad del pago"),

                        new KeyedPojoColumn("sucursal", "Sucursal", "La sucursal donde el empleado presta su servicio si no es en matriz")
                                .setKeys("su.calle", "su.exterior"),
                        new DefaultPojoColumn("zonaEconomica", "Z.E.", "Zona económica donde labora el empleado"),

                        new DefaultPojoColumn("calculoAnual", "Anual", "Indica que el patrón realizará el cálculo anual del empelado"),
                        new DefaultPojoColumn("status", "Status", "Indica si el empleado es activo o no para el cálculo de la nómina"),
                        new DefaultPojoColumn("fechaBaja", "F. Baja", "Fecha de Baja", FormatUtils.SimpleDateFormat),
                        new DefaultPojoColumn("motivoBaja", "Motivo", "Motivo de la baja"),
                        new DefaultPojoColumn("redondeo", "Red", "Redondear recibo de nómina", FormatUtils.TwoDigitsOneDecimalsFormat),
                        new DefaultPojoColumn("version", "V"),
                }, true, true);
        // Rows start sorted ascending by column 0, the employee number.
        table.getPojoModel().addSort(0, PojoTableModel.SORT_DIR.ASC);

        // The three colours go unchanged to EmployeeRowColorer, which decides per row which one
        // applies.
        final Color cowDark = new Color(0xFFCC66);
        final Color cowLight = new Color(0x99FF99);
        final Color cowAmber = new Color(0xFF6666);
        table.setCellColorer(new EmployeeRowColorer(this, table, cowDark, cowLight, cowAmber));
        return table;
    }

    @Override
    protected void reset2() {
        // The base reset runs first. Clearing wizard afterwards forces the next add or edit to
        // rebuild the form with freshly read catalogs and a current employee list.
        super.reset2();
        wizard = null;
    }

    @Override
    protected List<FilterEntry> createFilters() {
        // Each entry binds a visible label to a filter property on an aliased column. The status
        // and periodicity combos offer fixed value lists, not catalog lookups.
        List<FilterEntry> filterEntries = new ArrayList<>();
        filterEntries.add(new FilterEntry("No. Empl", new IntegerFilterProperty("e.numero", this)));
        filterEntries.add(new FilterEntry("Nombre", new TextFilterProperty("p.nombre", this)));
        filterEntries.add(new FilterEntry("RFC", new TextFilterProperty("p.rfc", this)));
        filterEntries.add(new FilterEntry("CURP", new TextFilterProperty("p.curp", this)));
        filterEntries.add(new FilterEntry("No. IMSS", new TextFilterProperty("e.imss", this)));
        // This periodicity list is fixed here, while the template and import use
        // AnioConfig.getValues(), so the two lists can differ.
        filterEntries.add(new FilterEntry("Periodicidad", new ComboFilterProperty("e.periodicidad", this,
                new Object[]{"Semanal", "Decenal", "Catorcenal", "Quincenal", "Mensual"})));
        filterEntries.add(new FilterEntry("Serie", new TextFilterProperty("e.cfdiserie", this)));
        filterEntries.add(new FilterEntry("Status", new ComboFilterProperty("e.status", this,
                new Object[]{"Alta", "Baja", "En Proceso"})));
        return filterEntries;
    }

    @Override
    protected List<Filter> getDefaultFilters() {
        // The base class may return null; in that case a new list is started so the régimen
        // restriction is always applied.
        List<Filter> keySelector = super.getDefaultFilters();
        if (keySelector == null) {
            keySelector = new ArrayList<>();
        }

        // Only employees whose régimen fiscal is one of these six names are listed. HONORARIOS is
        // not among them, so an employee moved by moveToHonorarios drops out of the table on the
        // next load.
        List<String> regimenes = new ArrayList<>();
        regimenes.add(RegimenFiscalUtils.JUBILADOS.getName());
        regimenes.add(RegimenFiscalUtils.PENSIONADOS.getName());
        regimenes.add(RegimenFiscalUtils.JUBILADOS_PENSIONADOS.getName());
        regimenes.add(RegimenFiscalUtils.INDEMNIZADOS.getName());
        regimenes.add(RegimenFiscalUtils.REGIMEN_SUELDOS.getName());
        regimenes.add(RegimenFiscalUtils.OTRO_REGIMEN.getName());
        keySelector.add(FilterFactory.in("e.regimenfiscal", regimenes));
        return keySelector;
    }

    /**
     * Builds a new employee DTO with defaults, creates the form if needed, and opens it. When the
     * form reports a save, the stored record is read back by the id the form returns and inserted
     * into the table model.
     */
    @Override
    public void addEmployee() {
        EmpleadoNominaDto empleado = new EmpleadoNominaDto();
        // The ids start at zero and are not used again here; the real id is taken from
        // wizard.getEmpleadoId() after the save.
        empleado.setId(0);
        empleado.setPersonaId(0);
        empleado.setNombre("");
        empleado.setPaterno("");
        empleado.setMaterno("");
        empleado.setNumero(0);
        empleado.setSexo("Hombre");
        empleado.setEstadoNacimiento("Aguascalientes");
        // The birth date starts at the epoch instant and the hire date at the current time, so the
        // form always opens with non-null dates.
        empleado.setFechaNacimiento(new Date(0));

        empleado.setFechaIngreso(new Date());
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
        empleado.setPeriodicidad(PeriodicidadPago.PREDETERMINADA.getName());
        empleado.setBanco(null);
        empleado.setClabe("");

        empleado.setDiasAguinaldo(15);
        empleado.setTablaVacaciones("");
        empleado.setZonaEconomica("");
        empleado.setSucursalId(0);

        empleado.setCalculoAnual(true);
        empleado.setCalcularSubsidio(true);
        empleado.setDiaDescanso("Domingo");
        // "En Proceso" is one of the three status values offered by the status filter combo.
        empleado.setStatus("En Proceso");

        empleado.setCfdiSerie("<Usar Predeterminado>");
        empleado.setCfdiFormaPago("<Usar Predeterminado>");
        empleado.setCfdiCondicionesPago("");
        empleado.setCfdiMetodoPago("");
        empleado.setCfdiCuentaPago("");

        // Receipt rounding starts at ONE. The template exports it as a true/false flag through
        // gtZero, and the import maps that flag back to ONE or ZERO.
        empleado.setRedondeo(NumericUtils.ONE);

        empleado.setFechaBaja(null);
        empleado.setMotivoBaja(null);
        empleado.setVersion(0);
        // extra is a JSON string. A new employee carries only the IMSS worker type, stored as the
        // default type's description; the import also stores a description under this key, not the
        // code.
        empleado.setExtra(new JSONObject().put("imss_tipo_trabajador", TipoTrabajadorImss.PREDETERMINADO.getDescription()).toString());
        // Lazy construction. The registro patronal choices are the key set of the catalog JSON
        // fetched by that key. The employee list is read once, ordered by id, with -1 for both
        // paging arguments, and stays fixed for as long as the form is reused.
        if (wizard == null) {
            final JSONObject registrosPatronalesJson = getDataService().getCatalogJson("__070__");
            final List<String> registrosPatronales = new ArrayList<>();
            for (String k : registrosPatronalesJson.keySet()) {
                registrosPatronales.add(k);
            }
            final List<String> tablasVacaciones = getCatalogService().listTablasVacaciones();
            final List<EmpleadoNominaDto> empleados = getDataService().listEmpleados(null,
                    Order.toList(Order.asc("id")), -1, -1);
            wizard = new EmpleadoNominaForm(getParentWindow(), getCatalogService(), getDataService(), getSaveService(),
                    registrosPatronales, tablasVacaciones, empleados);
        }
        // When the catalog offers exactly one registro patronal or one vacation table, it is
        // filled in so the user does not have to pick it; with zero or several, the field stays
        // empty.
        if (wizard.getRegistrosPatronales().size() == 1) {
            empleado.setRegistroPatronal(wizard.getRegistrosPatronales().get(0));
        }
        if (wizard.getTablasVacaciones().size() == 1) {
            empleado.setTablaVacaciones(wizard.getTablasVacaciones().get(0));
        }

        wizard.setSubtitle("Agregar Empleado");
        // A fresh PersonaDto and an empty address list are passed because a new employee has
        // neither yet. loadEmpleado returns true only when the form ends in a save.
        if (wizard.loadEmpleado(empleado, new PersonaDto(), new ArrayList<>())) {
            final int employeeId = wizard.getEmpleadoId();
            // The saved record is read back through the data service by e.id, so the row shows
            // stored values such as the assigned number and version, not the local DTO.
            final EmpleadoNominaDto result = getDataService()
                    .findEmpleado(FilterFactory.toList(FilterFactory.eq("e.id", employeeId)));
            getTable().getPojoModel().insertPojo(result);
            // The row is inserted into the model first, and then the table is refreshed to redraw
            // it.
            refreshTable();
        }
    }

    @Override
    protected void editEmployee() {
        // Exactly one selected row opens the single-employee form. Any other count, zero included,
        // goes to the mass-edit branch with whatever getSelectedEmpleados returns.
        if (getTable().getSelectedRowCount() == 1) {
            final EmpleadoNominaDto empleado = getSelectedEmpleado();
            // The person is looked up by its own id taken from the employee's personaId; the e.
            // alias here belongs to the person query.
            final PersonaDto persona = getDataService()
                    .findPersona(FilterFactory.toList(FilterFactory.eq("e.id", empleado.getPersonaId())));
            // The addresses belonging to that person are loaded so the form can show and edit them
            // together with the employee data.
            final List<DomicilioFiscalDto> domicilios = getDataService()
                    .listEmpleadosAll(FilterFactory.toList(FilterFactory.eq("e.persona_id", persona.getId())), null);

            if (wizard == null) {
                final JSONObject registrosPatronalesJson = getDataService().getCatalogJson("__070__");
                final List<String> registrosPatronales = new ArrayList<>();
                for (String k : registrosPatronalesJson.keySet()) {
                    registrosPatronales.add(k);
                }
                final List<String> tablasVacaciones = getCatalogService().listTablasVacaciones();
                final List<EmpleadoNominaDto> empleados = getDataService().listEmpleados(null,
                        Order.toList(Order.asc("id")), -1, -1);
                wizard = new EmpleadoNominaForm(getParentWindow(), getCatalogService(), getDataService(), getSaveService(),
                        registrosPatronales, tablasVacaciones, empleados);
            }
            wizard.setSubtitle("Modificar Empleado");
            // On a successful save only this row is re-read and replaced in the model; the rest of
            // the table is left as is.
            if (wizard.loadEmpleado(empleado, persona, domicilios)) {
                final EmpleadoNominaDto result = getDataService().findEmpleado(FilterFactory.toList(FilterFactory.eq("e.id", empleado.getId())));
                getTable().getPojoModel().updatePojo(result);
            }
        } else {
            // The mass-edit path does not use the cached wizard. It reads the registro patronal
            // keys, vacation tables and full employee list again on every call.
            final List<EmpleadoNominaDto> selectedEmpleados = getSelectedEmpleados();
            final JSONObject registrosPatronalesJson = getDataService().getCatalogJson("__070__");
            final List<String> registrosPatronales = new ArrayList<>();
            for (String k : registrosPatronalesJson.keySet()) {
                registrosPatronales.add(k);
            }
            final List<String> tablasVacaciones = getCatalogService().listTablasVacaciones();
            final List<EmpleadoNominaDto> empleados = getDataService().listEmpleados(null,
                    Order.toList(Order.asc("id")), -1, -1);
            final MassEditDialog massEditDialog = new MassEditDialog(getParentWindow(), getCatalogService(), getDataService(),
                    getSaveService(), registrosPatronales, tablasVacaciones, empleados, selectedEmpleados);
            // A mass edit can change many rows, so the whole panel is reset rather than updating
            // rows one by one; this also clears the wizard through reset2.
            if (massEditDialog.showDialog()) {
                reset();
            }
        }
    }

    @Override
    protected void deleteEmployee() {
        // The selected employee is read before the confirmation, and the confirmation text does
        // not name the employee.
        final EmpleadoNominaDto empleado = getSelectedEmpleado();
        final int option = JOptionPane.showConfirmDialog(getParentWindow(), "Desea eliminar el empleado seleccionado", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (option == JOptionPane.OK_OPTION) {
            EmpleadoNominaDto empleadoReemplazo = null;
            // The count covers records tied to this employee's person with a non-null nomina_id.
            // Any count above zero triggers the replacement prompt below.
            final int count = getDataService().countWithFilters(
                    FilterFactory.toList(
                            FilterFactory.eq("e.persona_id", empleado.getPersonaId()),
                            FilterFactory.notNull("e.nomina_id")));
            // Si el empleado tiene CFDIs, se pide otro empleado al que reasignarlos
            if (count > 0) {
                // The replacement candidates are limited to three régimen values (jubilados,
                // pensionados and both), a narrower set than the six used by getDefaultFilters.
                final List<String> regimenes = new ArrayList<>();
                regimenes.add(RegimenFiscalUtils.JUBILADOS.getName());
                regimenes.add(RegimenFiscalUtils.PENSIONADOS.getName());
                regimenes.add(RegimenFiscalUtils.JUBILADOS_PENSIONADOS.getName());
                // not_eq excludes the employee being deleted, so records are never reassigned to
                // the same employee. The candidates are ordered by employee number.
                final List<EmpleadoNominaDto> empleados = getDataService().queryEmpleados(FilterFactory.toList(
                        FilterFactory.not_eq("e.id", empleado.getId()),
                        FilterFactory.in("e.regimenfiscal", regimenes)),
                        Order.toList(Order.asc("e.numero")), -1, -1);
                // The picker shows number, name, RFC, CURP and régimen for each candidate
                // employee.
                final AccountSelectorDialog2<EmpleadoNominaDto> empleadoNominaDtoAccountSelectorDialog2 = new AccountSelectorDialog2<>(getParentWindow(), empleados,
                        EmpleadoNominaDto.class, new PojoColumn[]{
                        new KeyedPojoColumn("numero", "Número", "Número de empleado").setKeys("e.numero"),
                        new KeyedPojoColumn("personaNombre", "Nombre", "Nombre del empleado").setKeys("p.nombre"),
                        new KeyedPojoColumn("personaRfc", "RFC", "RFC del empleado").setKeys("p.rfc"),
                        new KeyedPojoColumn("personaCurp", "CURP", "CURP del empleado").setKeys("p.curp"),
                        new KeyedPojoColumn("regimenFiscal", "Regimen", "Régimen Fiscal").setKeys("p.curp"),
                });
                empleadoNominaDtoAccountSelectorDialog2.setTitle("Selector de Empleado");
                empleadoNominaDtoAccountSelectorDialog2.setSubtitle("Seleccionar empleado de reemplazo para CFDI's");
                empleadoNominaDtoAccountSelectorDialog2.setMessage("El empleado tiene cfdis asociados a él, seleccione otro empleado para reasignarlos");
                empleadoNominaDtoAccountSelectorDialog2.build();
                empleadoNominaDtoAccountSelectorDialog2.setSize(600, 400);
                // Cancelling the picker returns before any save-service call, so nothing is
                // reassigned or deleted.
                if (!empleadoNominaDtoAccountSelectorDialog2.showDialog()) {
                    return;
                }
                empleadoReemplazo = empleadoNominaDtoAccountSelectorDialog2.getSelection();
            }
            // A replacement id of 0 is sent when the employee had no linked records; otherwise the
            // chosen employee's id is sent.
            getSaveService().reassignEmpleadoNomina(empleado.getId(),
                    empleadoReemplazo == null ? 0 : empleadoReemplazo.getId());
            // The row is removed from the model locally, and reloadData then reads the current
            // page again from the data service.
            getTable().getPojoModel().deletePojo(empleado);
            reloadData();
        }
    }

    /**
     * Uses the same filter list that loadRecords receives, so the paging total matches the rows
     * returned.
     */
    @Override
    protected int countRecords(List<Filter> filters) {
        return getDataService().countEmpleados(filters);
    }

    @Override
    protected List<EmpleadoNominaDto> loadRecords(List<Filter> filters, List<Order> orders, int page, int size) {
        return getDataService().queryEmpleados(filters, orders, size, page);
    }

    /**
     * Asks whether to fill the template with current employees or leave it empty. It then writes a
     * two-sheet xlsx to a temporary file, with the header and data rows on "Empleados" and the
     * allowed values on "Catálogos", and opens the file.
     */
    final void generateTemplate() {
        final int result = JOptionPane.showOptionDialog(getParentWindow(),
                "Indique si desea generar la plantilla con todos los empleados actuales o vacía",
                "Confirmación", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, new Object[]{"Con todos los empleados actuales", "Vacía", "Cancelar"},
                "Con todos los empleados actuales");
        List<EmpleadoNominaDto> empleados = null;
        // Option 0 loads employees, option 1 uses an empty list, and Cancelar (2) or closing the
        // dialog (CLOSED_OPTION, -1) leaves through default without creating a file.
        switch (result) {
            case 0: {
                // The employees exported are restricted to the same six régimen names as
                // getDefaultFilters, ordered by employee number, with no paging.
                List<String> regimenes = new ArrayList<>();
                regimenes.add(RegimenFiscalUtils.JUBILADOS.getName());
                regimenes.add(RegimenFiscalUtils.PENSIONADOS.getName());
                regimenes.add(RegimenFiscalUtils.JUBILADOS_PENSIONADOS.getName());
                regimenes.add(RegimenFiscalUtils.INDEMNIZADOS.getName());
                regimenes.add(RegimenFiscalUtils.REGIMEN_SUELDOS.getName());
                regimenes.add(RegimenFiscalUtils.OTRO_REGIMEN.getName());
                empleados = getDataService().queryEmpleados(Arrays.asList(
                                FilterFactory.in("e.regimenfiscal", regimenes)),
                        Order.toList(Order.asc("e.numero")), -1, -1);
                break;
            }
            case 1: {
                empleados = Collections.emptyList();
                break;
            }
            default:
                return;
        }

        try {
            // The workbook goes to a temporary file that is marked for deletion when the JVM
            // exits, so it only lasts while the application runs.
            final File excel = File.createTempFile("cofac", ".xlsx");
            excel.deleteOnExit();

            final Workbook workbook = ExcelUtils.createWorkbook(excel);
            final Sheet sheet = ExcelUtils.createSheet(workbook, "Empleados");

            final Font font = ExcelUtils.createFont(workbook, null, 10, false, false);
            final Font fontBold = ExcelUtils.createFont(workbook, null, 10, true, false);
            // Grey bold marks the optional headers and plain bold marks the required ones. The
            // colour only guides the user; importFromExcel still reads every column by position.
            final Font fontBoldGrey = ExcelUtils.createFont(workbook, null, 10, true, false);
            fontBoldGrey.setColor(HSSFColor.HSSFColorPredefined.GREY_50_PERCENT.getIndex());
            final CellStyle fontBoldStyle = workbook.createCellStyle();
            fontBoldStyle.setFont(fontBold);
            final CellStyle fontBoldGreyStyle = workbook.createCellStyle();
            fontBoldGreyStyle.setFont(fontBoldGrey);
            // Used only for the hire and birth date cells, so they are written with a date data
            // format instead of a bare number.
            final CellStyle fontDateStyle = workbook.createCellStyle();
            fontDateStyle.setFont(font);
            fontDateStyle.setDataFormat((short) 14);

            // Header cells go on row 0 and employees start on row 1. The 47 columns, indices 0 to
            // 46, must stay in the same order as the reads in importFromExcel, because both sides
            // only advance an index per cell.
            int row = 0;
            int col = 0;
            Row r = ExcelUtils.getOrCreateRow(sheet, row++);
            ExcelUtils.writeCell(r, col++, "No Empleado").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "Nombre(s)").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "A. Paterno").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "A. Materno").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "Fecha Ingreso").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "Sexo").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "Fecha Nacimiento").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "Estado Nacimiento").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "RFC").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "CURP").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "RF de la Empresa").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "RF de Contratación").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "Tipo de Contrato").setCellStyle(fontBoldStyle);

            ExcelUtils.writeCell(r, col++, "¿Es Sindicalizado?").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "Tipo Trabajador").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "Jornada (opcional)").setCellStyle(fontBoldGreyStyle);

            ExcelUtils.writeCell(r, col++, "Periodicidad").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "Registro Patronal").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "Día(s) de Descanso").setCellStyle(fontBoldStyle);

            ExcelUtils.writeCell(r, col++, "IMSS").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "Infonavit (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "Fonacot (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "Departamento (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "Puesto (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "Banco (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "Cuenta Bancaria (opcional)").setCellStyle(fontBoldGreyStyle);

            ExcelUtils.writeCell(r, col++, "Días de Aguinaldo").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "Tabla Vacaciones").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "Zona Económica").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "¿Calcular Sub al Empleo?").setCellStyle(fontBoldStyle);
            ExcelUtils.writeCell(r, col++, "¿Reaizar Cálculo Anual?").setCellStyle(fontBoldStyle);

            ExcelUtils.writeCell(r, col++, "Tasa para ISN (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "Pensión Alim. 1 Tipo (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "Pensión Alim. 1 Valor (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "Pensión Alim. 2 Tipo (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "Pensión Alim. 2 Valor (opcional)").setCellStyle(fontBoldGreyStyle);

            ExcelUtils.writeCell(r, col++, "Redondear Recibo").setCellStyle(fontBoldStyle);

            ExcelUtils.writeCell(r, col++, "Calle (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "No. Exterior (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "No. Interior (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "Colonia (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "Localidad (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "Referencia (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "Municipio (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "Estado (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "C.P. (opcional)").setCellStyle(fontBoldGreyStyle);
            ExcelUtils.writeCell(r, col++, "País (opcional)").setCellStyle(fontBoldGreyStyle);

            // Default addresses are fetched in one query for all exported persons and keyed by
            // persona id. If two default addresses share a persona id, Collectors.toMap throws
            // IllegalStateException. For an empty template the map stays null, but the loop below
            // then never runs.
            Map<Integer, DomicilioFiscalDto> domicilios = null;
            if (empleados.size() > 0) {
                List<Filter> domicilioFilter = FilterBuilder.filterIn("e.persona_id", empleados.stream().map(e -> e.getPersonaId()).collect(Collectors.toList()));
                domicilioFilter.add(FilterFactory.eq("e.predeterminado", true));
                domicilios = getDataService().listEmpleadosAll(domicilioFilter, null).stream().collect(Collectors.toMap((e) -> e.getPersonaId(), (e) -> e));
            }

            for (EmpleadoNominaDto empleado : empleados) {
                col = 0;
                r = ExcelUtils.getOrCreateRow(sheet, row++);

                // The employee's extra JSON is parsed once per row and supplies the worker type
                // and alimony values.
                final JSONObject extra = ExtraJsonParser.parse(empleado.getExtra());
                // A person without a default address yields null here, and the address columns of
                // that row are left blank.
                final DomicilioFiscalDto domicilio = domicilios.get(empleado.getPersonaId());

                ExcelUtils.writeCell(r, col++, empleado.getNumero());
                ExcelUtils.writeCell(r, col++, empleado.getNombre());
                ExcelUtils.writeCell(r, col++, empleado.getPaterno());
                ExcelUtils.writeCell(r, col++, empleado.getMaterno());

                ExcelUtils.writeCell(r, col++, empleado.getFechaIngreso(), fontDateStyle);
                ExcelUtils.writeCell(r, col++, empleado.getSexo());
                ExcelUtils.writeCell(r, col++, empleado.getFechaNacimiento(), fontDateStyle);
                ExcelUtils.writeCell(r, col++, empleado.getEstadoNacimiento());
                ExcelUtils.writeCell(r, col++, empleado.getPersonaRfc());
                ExcelUtils.writeCell(r, col++, empleado.getPersonaCurp());
                ExcelUtils.writeCell(r, col++, empleado.getRegimenFiscalEmpresa());
                // Régimen and contract type are exported as registry keys of their lookup entries,
                // not as the stored names. The import keeps only the leading characters of these
                // cells.
                ExcelUtils.writeCell(r, col++, ConceptRegistry.keyOf(RegimenFiscalUtils.RegimenFiscalLookup.find(empleado.getRegimenFiscal())));
                ExcelUtils.writeCell(r, col++, ConceptRegistry.keyOf(TipoContratoUtils.TipoContratoLookup.find(empleado.getTipoContrato())));

                ExcelUtils.writeCell(r, col++, empleado.isSindicalizado());
                // When extra has no worker type, the default type's name is looked up, so this
                // column is always filled.
                ExcelUtils.writeCell(r, col++, ConceptRegistry.keyOf(TipoTrabajadorImss.TipoTrabajadorLookup.find(extra.optString("imss_tipo_trabajador", TipoTrabajadorImss.PREDETERMINADO.getName()))));
                // Jornada and bank are optional: a value that the lookup cannot find is written as
                // an empty string instead of failing.
                final NamedDescription jornada = JornadaLookup.find(empleado.getJornada());
                ExcelUtils.writeCell(r, col++, jornada != null ? ConceptRegistry.keyOf(jornada) : "");

                ExcelUtils.writeCell(r, col++, empleado.getPeriodicidad());
                ExcelUtils.writeCell(r, col++, empleado.getRegistroPatronal());
                ExcelUtils.writeCell(r, col++, empleado.getDiaDescanso());

                ExcelUtils.writeCell(r, col++, empleado.getImss());
                ExcelUtils.writeCell(r, col++, empleado.getInfonavit());
                ExcelUtils.writeCell(r, col++, empleado.getFonacot());
                ExcelUtils.writeCell(r, col++, empleado.getDepartamento());
                ExcelUtils.writeCell(r, col++, empleado.getPuesto());
                final NamedDescription banco = BancoCatalog.findByKey(empleado.getBanco());
                ExcelUtils.writeCell(r, col++, banco != null ? ConceptRegistry.keyOf(banco) : "");
                ExcelUtils.writeCell(r, col++, empleado.getClabe());

                ExcelUtils.writeCell(r, col++, empleado.getDiasAguinaldo());
                ExcelUtils.writeCell(r, col++, empleado.getTablaVacaciones());
                ExcelUtils.writeCell(r, col++, empleado.getZonaEconomica());

                ExcelUtils.writeCell(r, col++, empleado.isCalcularSubsidio());
                ExcelUtils.writeCell(r, col++, empleado.isCalculoAnual());

                ExcelUtils.writeCell(r, col++, NumericUtils.safeBg(empleado.getTasaIsn()));
                // Each alimony pension uses two cells, type then amount. When the key is absent,
                // col is advanced by two so later columns stay aligned; for example, without
                // pen_alim_1, col goes from 32 to 34 and the next pension still lands in its own
                // columns.
                if (extra.has("pen_alim_1")) {
                    // A stored pension without a type is exported as "Porcentaje".
                    ExcelUtils.writeCell(r, col++, extra.optString("pen_alim_1_tipo", "Porcentaje"));
                    ExcelUtils.writeCell(r, col++, extra.getBigDecimal("pen_alim_1"));
                } else {
                    col += 2;
                }
                if (extra.has("pen_alim_2")) {
                    ExcelUtils.writeCell(r, col++, extra.optString("pen_alim_2_tipo", "Porcentaje"));
                    ExcelUtils.writeCell(r, col++, extra.getBigDecimal("pen_alim_2"));
                } else {
                    col += 2;
                }

                // Rounding is exported as a flag: any value above zero becomes true. On import,
                // true becomes ONE, so for example a stored 0.5 comes back as 1 after a round
                // trip.
                ExcelUtils.writeCell(r, col++, NumericUtils.gtZero(empleado.getRedondeo()));

                // Ten address cells are written only when a default address exists; col is not
                // advanced otherwise, which is harmless because these are the last columns of the
                // row.
                if (domicilio != null) {
                    ExcelUtils.writeCell(r, col++, domicilio.getCalle());
                    ExcelUtils.writeCell(r, col++, domicilio.getExterior());
                    ExcelUtils.writeCell(r, col++, domicilio.getInterior());
                    ExcelUtils.writeCell(r, col++, domicilio.getColonia());
                    ExcelUtils.writeCell(r, col++, domicilio.getLocalidad());
                    ExcelUtils.writeCell(r, col++, domicilio.getReferencia());
                    ExcelUtils.writeCell(r, col++, domicilio.getMunicipio());
                    ExcelUtils.writeCell(r, col++, domicilio.getEstado());
                    ExcelUtils.writeCell(r, col++, domicilio.getCodigoPostal());
                    ExcelUtils.writeCell(r, col++, domicilio.getPais());
                }
            }

            // The "Catálogos" sheet is filled from the same sources that importFromExcel later
            // validates against: the two catalog JSON keys, the vacation tables, AnioConfig values
            // and the fixed lists below.
            final JSONObject regimenesEmpresaJson = getDataService().getCatalogJson("__002__");
            final List<String> registrosPatronales = new ArrayList<>();
            for (String k : getDataService().getCatalogJson("__070__").keySet()) {
                registrosPatronales.add(k);
            }
            final List<String> tablasVacaciones = getCatalogService().listTablasVacaciones();

            final Sheet catalogSheet = ExcelUtils.createSheet(workbook, "Catálogos");
            // The sheet title sits on row 1, column 0, and each catalog column starts at row 3
            // through writeCatalogColumn.
            ExcelUtils.writeCell(ExcelUtils.getOrCreateRow(catalogSheet, 1), 0, "Catálogos de información para rellenar las siguientes columnas", fontBoldStyle);


            final List<String> estados = CatalogLookup.getSource().getDescriptions().stream()
                    .map(e -> e.getDescription()).collect(Collectors.toList());
            // "Extranjero" is added after the states from CatalogLookup because the import accepts
            // it as a birth state even though the lookup does not contain it.
            estados.add("Extranjero");

            col = 0;
            writeCatalogColumn(catalogSheet, fontBoldStyle, col++, "Sexo", Arrays.asList("Hombre", "Mujer"));

            writeCatalogColumn(catalogSheet, fontBoldStyle, col++, "Estado de Nacimiento", estados);

            // These entries are the full keys of the company régimen catalog; the import keeps the
            // first three characters of the cell and maps them back to the full key.
            writeCatalogColumn(catalogSheet, fontBoldStyle, col++, "RF de la Empresa", CurrencyUtils.listKeys(regimenesEmpresaJson));
            writeCatalogColumn(catalogSheet, fontBoldStyle, col++, "RF de Contratación", RegimenFiscalUtils.getCodes());
            writeCatalogColumn(catalogSheet, fontBoldStyle, col++, "Tipo de Contrato", TipoContratoUtils.getCodes());

            writeCatalogColumn(catalogSheet, fontBoldStyle, col++, "Tipo de Trabajador", TipoTrabajadorImss.TipoTrabajadorLookup.getCodes());
            writeCatalogColumn(catalogSheet, fontBoldStyle, col++, "Jornada", JornadaLookup.getCodes());

            writeCatalogColumn(catalogSheet, fontBoldStyle, col++, "Periodicidad", AnioConfig.getValues());
            writeCatalogColumn(catalogSheet, fontBoldStyle, col++, "Registro Patronal", registrosPatronales);
            writeCatalogColumn(catalogSheet, fontBoldStyle, col++, "Día de Descanso",
                    Arrays.asList("Lunes", "Martes", "Miercoles", "Jueves", "Viernes", "Sabado", "Domingo"));

            writeCatalogColumn(catalogSheet, fontBoldStyle, col++, "Tabla de Vacaciones", tablasVacaciones);
            // The economic zones A, B and F are the only values the import accepts.
            writeCatalogColumn(catalogSheet, fontBoldStyle, col++, "Zona Económica", Arrays.asList("A", "B", "F"));

            writeCatalogColumn(catalogSheet, fontBoldStyle, col++, "Tipo Pension Alim.", Arrays.asList("Porcentaje", "Fijo"));

            writeCatalogColumn(catalogSheet, fontBoldStyle, col++, "Banco", BancoCatalog.getDescriptions());

            // An IOException while writing is wrapped and rethrown; closeQuietly in finally
            // releases the stream and also accepts the null left when the stream could not be
            // opened.
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(excel);
                workbook.write(fos);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                IOUtils.closeQuietly(fos);
            }
            // The finished file is handed to GuiUtils.openFile after the stream has been closed,
            // so the workbook is complete on disk when it is opened.
            GuiUtils.openFile(excel);
        } catch (Exception e) {
            // Any failure, including temp-file creation, is rethrown unchecked and the method does
            // not open the file.
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes one catalog as a vertical column: the title goes on row 3 and the values on rows 4, 5
     * and so on. For example, Sexo's two values land on rows 4 and 5 of column 0. getOrCreateRow
     * lets several columns share the same rows.
     */
    private void writeCatalogColumn(Sheet catalogSheet, CellStyle fontBoldStyle, int col, String title, List strings) {
        int row = 3;
        ExcelUtils.writeCell(ExcelUtils.getOrCreateRow(catalogSheet, row++), col, title, fontBoldStyle);
        for (Object s : strings) {
            // NamedDescription values are written as "name/description", so the name stays at the
            // start of the cell; other values use toString, and a null element would throw
            // NullPointerException.
            if (s instanceof NamedDescription) {
                NamedDescription namedsDescription = (NamedDescription) s;
                ExcelUtils.writeCell(ExcelUtils.getOrCreateRow(catalogSheet, row++), col, namedsDescription.getName() + "/" + namedsDescription.getDescription());
            } else {
                ExcelUtils.writeCell(ExcelUtils.getOrCreateRow(catalogSheet, row++), col, s.toString());
            }
        }
    }

    /**
     * Reads employees from the first sheet of a chosen workbook, one per row after the header.
     * Each row is parsed by position, validated, normalised and saved before the next row is read.
     * The first failing row stops the import, but rows saved before it stay saved and in the
     * table.
     */
    final void importFromExcel() {
        final File file = FileChooserUtils.chooseFile(getParentWindow());
        // Closing the file chooser without a file ends the import with no changes.
        if (file == null) {
            return;
        }
        final Workbook workbook = ExcelUtils.openWorkbook(file);

        int row = 0;
        int col = 0;
        try {
            final Sheet sheet = ExcelUtils.getSheet(workbook, 0);
            // getLastRowNum is the zero-based index of the last row, so a value below 1 means the
            // sheet has at most the header row.
            final int rows = sheet.getLastRowNum();
            if (rows < 1) {
                throw new RuntimeException("El archivo está vacío");
            }
            // La clave de tres caracteres del régimen de la empresa se resuelve al texto completo del catálogo
            final Map<String, String> regimenesEmpresa = CurrencyUtils.listKeys(getDataService().getCatalogJson("__002__"))
                    .stream().collect(Collectors.toMap(
                            (e) -> e.substring(0, 3), (e) -> e));
            // Registro patronal, vacation table and periodicity values are read once before the
            // loop and checked for membership on every row.
            final List<String> regsitrosPatronales = getDataService().getCatalogJson("__070__").keySet().stream().collect(Collectors.toList());
            final List<String> tablasVacaciones = getCatalogService().listTablasVacaciones();
            final List<String> periodicidades = AnioConfig.getValues();
            // Rows 1 through the last index are read inclusively; row 0 is the header written by
            // generateTemplate.
            for (row = 1; row <= rows; row++) {
                final Row r = ExcelUtils.getOrCreateRow(sheet, row);
                // c advances once per column in the exact order of generateTemplate's header, so a
                // missing or extra column shifts every later field.
                int c = 0;
                final EmpleadoNominaDto empleado = new EmpleadoNominaDto();
                final JSONObject extra = new JSONObject();
                final PersonaDto _persona = new PersonaDto();
                final DomicilioFiscalDto domicilio = new DomicilioFiscalDto();
                empleado.setNumero(ExcelUtils.readNumber(r, c++).intValue());
                empleado.setNombre(ExcelUtils.readString(r, c++));
                empleado.setPaterno(ExcelUtils.readString(r, c++));
                empleado.setMaterno(StringUtils.trimToEmpty(ExcelUtils.readString(r, c++)));
                empleado.setFechaIngreso(ExcelUtils.readDate(r, c++));
                empleado.setSexo(ExcelUtils.readString(r, c++));
                empleado.setFechaNacimiento(ExcelUtils.readDate(r, c++));
                empleado.setEstadoNacimiento(ExcelUtils.readString(r, c++));
                _persona.setRfc(ExcelUtils.readString(r, c++));
                _persona.setCurp(ExcelUtils.readString(r, c++));
                // Only leading characters are kept: three for the company régimen, two for
                // régimen, contract type and jornada, one for worker type and three for bank. A
                // cell holding a code followed by more text therefore yields just the code;
                // StringUtils.substring returns null for a null cell.
                empleado.setRegimenFiscalEmpresa(StringUtils.substring(ExcelUtils.readString(r, c++), 0, 3));
                empleado.setRegimenFiscal(StringUtils.substring(ExcelUtils.readString(r, c++), 0, 2));
                empleado.setTipoContrato(StringUtils.substring(ExcelUtils.readString(r, c++), 0, 2));
                empleado.setSindicalizado(ExcelUtils.readBoolean(r, c++));
                // A blank cell becomes null, and org.json's put with a null value removes the key,
                // so the worker-type check below then fails with its message.
                extra.put("imss_tipo_trabajador", StringUtils.substring(StringUtils.trimToNull(ExcelUtils.readString(r, c++)), 0, 1));
                empleado.setJornada(StringUtils.substring(ExcelUtils.readString(r, c++), 0, 2));
                empleado.setPeriodicidad(ExcelUtils.readString(r, c++));
                empleado.setRegistroPatronal(ExcelUtils.readString(r, c++));
                // Rest days may be a comma-separated list; a blank cell becomes null and is
                // rejected by the notNull check below.
                empleado.setDiaDescanso(StringUtils.trimToNull(ExcelUtils.readString(r, c++)));
                empleado.setImss(ExcelUtils.readString(r, c++));
                empleado.setInfonavit(ExcelUtils.readString(r, c++));
                empleado.setFonacot(ExcelUtils.readString(r, c++));
                empleado.setDepartamento(ExcelUtils.readString(r, c++));
                empleado.setPuesto(ExcelUtils.readString(r, c++));
                empleado.setBanco(StringUtils.substring(ExcelUtils.readString(r, c++), 0, 3));
                empleado.setClabe(ExcelUtils.readString(r, c++));
                empleado.setDiasAguinaldo(ExcelUtils.readNumber(r, c++).intValue());
                empleado.setTablaVacaciones(ExcelUtils.readString(r, c++));
                empleado.setZonaEconomica(ExcelUtils.readString(r, c++));
                empleado.setCalcularSubsidio(ExcelUtils.readBoolean(r, c++));
                empleado.setCalculoAnual(ExcelUtils.readBoolean(r, c++));
                empleado.setTasaIsn(ExcelUtils.readNumber(r, c++));
                // A blank pension type removes its key in the same way, so "type present" and
                // "amount present" can be compared later.
                extra.put("pen_alim_1_tipo", StringUtils.trimToNull(ExcelUtils.readString(r, c++)));
                extra.put("pen_alim_1", ExcelUtils.readNumber(r, c++));
                // An amount of zero or less removes the amount key. For example, type "Porcentaje"
                // with amount 0 leaves a type without an amount and fails the consistency check
                // below.
                if (NumericUtils.lteZero(extra.getBigDecimal("pen_alim_1"))) {
                    extra.remove("pen_alim_1");
                }
                extra.put("pen_alim_2_tipo", StringUtils.trimToNull(ExcelUtils.readString(r, c++)));
                extra.put("pen_alim_2", ExcelUtils.readNumber(r, c++));
                if (NumericUtils.lteZero(extra.getBigDecimal("pen_alim_2"))) {
                    extra.remove("pen_alim_2");
                }
                // The rounding flag maps true to ONE and false to ZERO, the inverse of the gtZero
                // export.
                empleado.setRedondeo(ExcelUtils.readBoolean(r, c++) ? NumericUtils.ONE : NumericUtils.ZERO);
                // Blank address cells become null so the any-field-present test below can tell an
                // empty address from a partial one.
                domicilio.setCalle(StringUtils.trimToNull(ExcelUtils.readString(r, c++)));
                domicilio.setExterior(StringUtils.trimToNull(ExcelUtils.readString(r, c++)));
                domicilio.setInterior(StringUtils.trimToNull(ExcelUtils.readString(r, c++)));
                domicilio.setColonia(StringUtils.trimToNull(ExcelUtils.readString(r, c++)));
                domicilio.setLocalidad(StringUtils.trimToNull(ExcelUtils.readString(r, c++)));
                domicilio.setReferencia(StringUtils.trimToNull(ExcelUtils.readString(r, c++)));
                domicilio.setMunicipio(StringUtils.trimToNull(ExcelUtils.readString(r, c++)));
                domicilio.setEstado(StringUtils.trimToNull(ExcelUtils.readString(r, c++)));
                domicilio.setCodigoPostal(StringUtils.trimToNull(ExcelUtils.readString(r, c++)));
                domicilio.setPais(StringUtils.trimToNull(ExcelUtils.readString(r, c++)));

                // Spring's Assert throws IllegalArgumentException with the given message. The
                // catch below adds the row number to that message, so each check names the field
                // that failed.
                Assert.isTrue("Hombre".equals(empleado.getSexo()) || "Mujer".equals(empleado.getSexo()), "El sexo debe ser hombre o mujer");
                // The birth state must be a name known to CatalogLookup or the literal
                // "Extranjero" added to the template's list.
                Assert.isTrue(CatalogLookup.getSource().findByName(empleado.getEstadoNacimiento()) != null || "Extranjero".equals(empleado.getEstadoNacimiento()), "El estado de nacimiento es requerido");

                // The three-character company régimen must be one of the prefixes built from the
                // catalog keys before the loop.
                Assert.isTrue(regimenesEmpresa.containsKey(empleado.getRegimenFiscalEmpresa()), "El régimen fiscal de la empresa es inválido");
                // Only régimen values that RegimenFiscalUtils classes as sueldos or asimilados
                // pass, so other régimen codes cannot be imported.
                Assert.isTrue(RegimenFiscalUtils.isSueldos(empleado.getRegimenFiscal()) || RegimenFiscalUtils.isAsimilados(empleado.getRegimenFiscal()), "El régimen fiscal de contratación es inválido");
                // The contract code must resolve through the lookup, and the resolved entry must
                // also be among TipoContratoUtils.getCodes().
                Assert.isTrue(TipoContratoUtils.TipoContratoLookup.find(empleado.getTipoContrato()) != null && TipoContratoUtils.getCodes().contains(TipoContratoUtils.TipoContratoLookup.find(empleado.getTipoContrato())), "El tipo de contrato es inválido");

                // has() is checked before getString because a blank worker-type cell removed the
                // key and getString would throw instead of giving this message.
                Assert.isTrue(extra.has("imss_tipo_trabajador") && TipoTrabajadorImss.TipoTrabajadorLookup.find(extra.getString("imss_tipo_trabajador")) != null, "El tipo de trabajador es inválido");
                // Jornada is optional: blank passes, and a non-blank value must resolve through
                // JornadaLookup.
                Assert.isTrue(StringUtils.isBlank(empleado.getJornada()) || JornadaLookup.find(empleado.getJornada()) != null, "La jornada es inválida");

                // Periodicity must match an AnioConfig value exactly, and the registro patronal
                // must be one of the catalog keys read before the loop.
                Assert.isTrue(periodicidades.contains(empleado.getPeriodicidad()), "La periodicidad es inválida");
                Assert.isTrue(regsitrosPatronales.contains(empleado.getRegistroPatronal()), "El registro patronal es inválido");
                Assert.notNull(empleado.getDiaDescanso(), "El dia de descanso es inválido");
                // StringUtils.split skips empty tokens and each token is trimmed, so "Sabado,
                // Domingo" passes as two days. Names must match without accents: "Miercoles"
                // passes, "Miércoles" fails.
                final String[] dias = StringUtils.split(empleado.getDiaDescanso(), ",");
                for (String d : dias) {
                    d = StringUtils.trimToEmpty(d);
                    Assert.isTrue("Lunes".equals(d) || "Martes".equals(d) || "Miercoles".equals(d) || "Jueves".equals(d)
                            || "Viernes".equals(d) || "Sabado".equals(d) || "Domingo".equals(d), "El dia de descanso es inválido");
                }

                // The vacation table, the zone (A, B or F) and the optional bank key are checked
                // against the same sources the template lists.
                Assert.isTrue(tablasVacaciones.contains(empleado.getTablaVacaciones()), "La tabla de vacaciones es inválida");
                Assert.isTrue("A".equals(empleado.getZonaEconomica()) || "B".equals(empleado.getZonaEconomica()) || "F".equals(empleado.getZonaEconomica()), "La zona económica es inválida");
                Assert.isTrue(StringUtils.isBlank(empleado.getBanco()) || BancoCatalog.findByKey(empleado.getBanco()) != null, "El banco es inválido");

                // optString with a null default gives null when the type key was removed for a
                // blank cell.
                final String tipoPA1 = extra.optString("pen_alim_1_tipo", null);
                final String tipoPA2 = extra.optString("pen_alim_2_tipo", null);
                // Type and amount must be both present or both absent. A type with a non-positive
                // amount, or an amount above zero with no type, rejects the row.
                Assert.isTrue((tipoPA1 == null && !extra.has("pen_alim_1")) ||
                        (tipoPA1 != null && extra.has("pen_alim_1")), "La pensión alimenticia 1 es inválida");
                Assert.isTrue(tipoPA1 == null || "Porcentaje".equals(tipoPA1) || "Fijo".equals(tipoPA1), "El tipo de la pensión alimenticia 1 es inválido");
                Assert.isTrue((tipoPA2 == null && !extra.has("pen_alim_2")) ||
                        (tipoPA2 != null && extra.has("pen_alim_2")), "La pensión alimenticia 2 es inválida");
                Assert.isTrue(tipoPA2 == null || "Porcentaje".equals(tipoPA2) || "Fijo".equals(tipoPA2), "El tipo de la pensión alimenticia 2 es inválido");

                // The person's full name joins nombre, paterno and materno with spaces, and
                // trimToEmpty removes the trailing space left by an empty materno, giving "Ana
                // Ruiz" instead of "Ana Ruiz ".
                _persona.setNombre(StringUtils.trimToEmpty(empleado.getNombre() + " " + empleado.getPaterno() + " " + empleado.getMaterno()));

                // Normalisation runs only after every check has passed. The short company régimen
                // becomes the full catalog key, the worker-type code becomes its description, and
                // jornada becomes its description or null when blank.
                empleado.setRegimenFiscalEmpresa(regimenesEmpresa.get(empleado.getRegimenFiscalEmpresa()));
                extra.put("imss_tipo_trabajador", TipoTrabajadorImss.TipoTrabajadorLookup.find(extra.getString("imss_tipo_trabajador")).getDescription());
                empleado.setJornada(StringUtils.isBlank(empleado.getJornada()) ? null : JornadaLookup.find(empleado.getJornada()).getDescription());
                // A JSON with no keys is stored as null rather than "{}".
                empleado.setExtra(extra.length() > 0 ? extra.toString() : null);

                // The address is attached only when at least one of its ten fields is non-null, so
                // a row with blank address cells saves no address.
                final List<DomicilioFiscalDto> domicilios = new ArrayList<>();
                if (domicilio.getCalle() != null || domicilio.getExterior() != null || domicilio.getInterior() != null
                        || domicilio.getColonia() != null || domicilio.getLocalidad() != null
                        || domicilio.getReferencia() != null || domicilio.getMunicipio() != null || domicilio.getEstado() != null
                        || domicilio.getCodigoPostal() != null || domicilio.getPais() != null) {
                    domicilios.add(domicilio);
                }
                // Each row is saved separately as it is read, so rows before a failing row are
                // already stored when the import stops.
                final int employeeId = getSaveService().saveEmpleadoNomina(empleado, _persona, domicilios);
                // The saved employee is read back by the returned id and inserted into the model,
                // so the table grows row by row during the import.
                final EmpleadoNominaDto result = getDataService().findEmpleado(FilterBuilder.filterById(employeeId));
                getTable().getPojoModel().insertPojo(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // row + 1 turns the zero-based index into the spreadsheet's row number. For example, a
            // failure on index 4 is reported as row 5, and a failure before the loop (an empty
            // sheet) reports row 1.
            throw new RuntimeException("Ocurrión un error al leer una celda, en la fila " + (row + 1) + ": " + e.getMessage());
        } finally {
            // The workbook is closed in finally, whether the import finished or stopped on an
            // error.
            ExcelUtils.closeWorkbook(workbook);
        }
    }

    /**
     * After confirmation, sets the selected employee's régimen and contract type to HONORARIOS and
     * clears the registro patronal. It then passes the employee to deleteEmpleadoNomina with two
     * null arguments and removes the row from the table model.
     */
    final void moveToHonorarios() {
        final EmpleadoNominaDto empleado = getSelectedEmpleado();
        // Any answer other than OK, including closing the dialog, returns before the DTO is
        // changed.
        if (JOptionPane.showConfirmDialog(getParentWindow(), "El empleado se moverá al régimen de honorarios asimilables, ¿Continuar?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        empleado.setRegimenFiscal(RegimenFiscalUtils.HONORARIOS.getName());
        empleado.setTipoContrato(TipoContratoUtils.HONORARIOS.getName());
        empleado.setRegistroPatronal("");
        getSaveService().deleteEmpleadoNomina(empleado, null, null);
        getTable().getPojoModel().deletePojo(empleado);
    }

    /**
     * Registers a salary event for the selected employee. The newest zone-A minimum-wage record of
     * the current year is passed to the dialog, and on confirmation the dialog's dates, amounts
     * and types are sent to registerEventoSalario.
     */
    final void adjustSalary() {
        final Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(new Date());
        // Minimum wages are filtered by zone "A" and the current calendar year and sorted by their
        // start date, newest first, so index 0 below is the latest record in force.
        final List<SalarioMinimoDto> salarios = getCatalogService().listSalariosMinimos(FilterFactory.toList(
                FilterFactory.eq("e.zona", "A"),
                FilterFactory.eq("e.anio", calendar.get(Calendar.YEAR))),
                Order.toList(Order.desc("e.desde")), -1, -1);
        // With no minimum wages recorded for the year, the method throws before opening the
        // dialog, and the message names the year.
        if (salarios.size() == 0) {
            throw new RuntimeException("No se han capturado los salarios mínimos para el " + calendar.get(Calendar.YEAR));
        }
        final EmpleadoNominaDto empleado = getSelectedEmpleado();
        final EmpleadoAltaDialog dialog = new EmpleadoAltaDialog(getParentWindow(), getCatalogService(), empleado, salarios.get(0));
        if (dialog.showDialog()) {
            final Date fechaAlta = dialog.getFechaIngreso();
            final int diasAguinaldo = dialog.getDiasAguinaldo();
            final String registroPatronal = dialog.getRegistroPatronal();
            final BigDecimal salarioDiario = dialog.getSalarioDiario();
            final BigDecimal salarioDiarioIntegrado = dialog.getSalarioDiarioIntegrado();
            final BigDecimal factorIntegracion = dialog.getFactorIntegracion();
            final BigDecimal salarioBaseCotizacion = dialog.getSalarioBaseCotizacion();
            final String tipoPeriodo = dialog.getTipoPago();
            final String tipoSalario = dialog.getTipoSalario();
            // The arguments go in this order: hire date, bonus days, registro patronal, daily
            // salary, integrated daily salary, integration factor, base salary, period type,
            // salary type.
            getSaveService().registerEventoSalario(empleado.getId(), fechaAlta, diasAguinaldo, registroPatronal,
                    salarioDiario, salarioDiarioIntegrado, factorIntegracion, salarioBaseCotizacion,
                    tipoPeriodo, tipoSalario);
            // Only the edited row is re-read and replaced. normalizeSelection then adjusts the
            // table selection after the model update.
            final EmpleadoNominaDto result = getDataService().findEmpleado(FilterFactory.toList(FilterFactory.eq("e.id", empleado.getId())));
            getTable().getPojoModel().updatePojo(result);
            SwingTableUtils.normalizeSelection(getTable());
        }
    }

    /**
     * After confirmation naming the employee, cancels the salary event by the employee's id and
     * then re-reads and replaces that row in the table.
     */
    final void cancelActivation() {
        final EmpleadoNominaDto empleado = getSelectedEmpleado();
        if (JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea cancelar la activación del empleado " + empleado.getPersonaNombre() + "?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        getSaveService().cancelEventoSalarioById(empleado.getId());
        final EmpleadoNominaDto result = getDataService().findEmpleado(FilterFactory.toList(FilterFactory.eq("e.id", empleado.getId())));
        getTable().getPojoModel().updatePojo(result);
        SwingTableUtils.normalizeSelection(getTable());
    }

    /**
     * For each selected employee, registers vacations for the chosen year and then links vacation
     * payments for that year. Register comes before link within each employee. The table is not
     * refreshed afterwards.
     */
    final void adjustVacations() {
        final List<EmpleadoNominaDto> selection = getSelectedEmpleados();
        final YearSelectorDialog yearSelectorDialog = new YearSelectorDialog(getParentWindow());
        yearSelectorDialog.setTitle("Ajustar Vacaciones y Prima");
        yearSelectorDialog.setSubtitle("Ajustar Vacaciones y Prima");
        yearSelectorDialog.setMessage("Indique el año para actualizar");
        // chooseYear returning false, as on cancel, skips all saves.
        if (yearSelectorDialog.chooseYear()) {
            int year = yearSelectorDialog.getSelectedYear();
            final SaveService saveService = getSaveService();
            for (EmpleadoNominaDto e : selection) {
                saveService.registerVacaciones(e.getId(), year);
                saveService.linkPagoVacaciones(e.getId(), year);
            }
        }
    }

    /**
     * With exactly one employee selected, opens the detailed increase dialog and creates one
     * salary event. Any other count, zero included, opens the mass dialog and schedules the same
     * increase for every selected id. Both paths confirm with a message but do not refresh the
     * table.
     */
    final void scheduleSalaryChange() {
        final List<EmpleadoNominaDto> selection = getSelectedEmpleados();
        if (selection.size() == 1) {
            final EmpleadoNominaDto empleado = selection.get(0);
            // The vacation rows of the employee's own vacation table are loaded in ascending order
            // of starting seniority and passed to the dialog.
            final List vacaciones = getCatalogService().listVacaciones(
                    FilterFactory.toList(FilterFactory.eq("e.nombre", empleado.getTablaVacaciones())),
                    Order.toList(Order.asc("e.antiguedadinicial")), -1, -1);
            final IncreaseSalaryDialog increaseSalaryDialog = new IncreaseSalaryDialog(getParentWindow(),
                    getCatalogService(), getDataService(), empleado, vacaciones);
            if (increaseSalaryDialog.showDialog()) {
                final Date fechaCambio = increaseSalaryDialog.getApplyDate();
                final String tipoIncremento = increaseSalaryDialog.getIncrementType();
                final BigDecimal cantidadIncremento = increaseSalaryDialog.getIncrementValue();
                final BigDecimal salario = increaseSalaryDialog.getDailySalary();
                final BigDecimal factorIntegracion = increaseSalaryDialog.getIntegrationFactor();
                final BigDecimal salarioDiarioIntegrado = increaseSalaryDialog.getIntegratedDailySalary();
                final BigDecimal bc = increaseSalaryDialog.getContributionBase();
                final String tipoSalario = increaseSalaryDialog.getSalaryType();
                final String tipoPeriodo = increaseSalaryDialog.getPaymentType();
                // The salary event is created with the dialog's apply date, increment type and
                // value, daily salary, integration factor, integrated salary, base, salary type
                // and payment type.
                getSaveService().createEventoSalario(empleado.getId(), fechaCambio, tipoIncremento,
                        cantidadIncremento, salario, factorIntegracion, salarioDiarioIntegrado, bc, tipoSalario, tipoPeriodo);
                JOptionPane.showMessageDialog(getParentWindow(), "El cambio de salario ha sido programado", "Mensaje",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            // Only the ids of the selection are collected; the mass dialog is given just their
            // count.
            final List<Integer> ids = new ArrayList<>();
            for (EmpleadoNominaDto e : selection) {
                ids.add(e.getId());
            }
            final MassSalaryChangeDialog massChangeDialog = new MassSalaryChangeDialog(getParentWindow(), ids.size());
            if (massChangeDialog.showDialog()) {
                final Date fechaCambio = massChangeDialog.getChangeDate();
                final String tipoIncremento = massChangeDialog.getIncrementType();
                final BigDecimal cantidadIncremento = massChangeDialog.getIncrementValue();
                // A single call with all ids applies the same date, increment type and value to
                // every selected employee.
                getSaveService().listEventosSalario(ids, fechaCambio, tipoIncremento, cantidadIncremento);
                JOptionPane.showMessageDialog(getParentWindow(), "Los cambios de salario han sido programados", "Mensaje",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Lists the salary events of the selected employee, newest first, in a table inside a
     * non-modal dialog.
     */
    final void showSalaryHistory() {
        final EmpleadoNominaDto empleado = getSelectedEmpleado();
        // Events are filtered by this employee's id and ordered by date descending, with no
        // paging.
        final List<EventoSalarioDto> historico = getDataService().listEventos(
                FilterFactory.toList(FilterFactory.eq("e.empleado_id", empleado.getId())),
                Order.toList(Order.desc("e.fecha")), -1, -1);

        final PojoTable table = new PojoTable(EventoSalarioDto.class, new PojoColumn[]{
                new DefaultPojoColumn("fecha", "Fecha",
                        "Fecha de aplicación del cambio de salario", FormatUtils.SimpleDateFormat),
                new DefaultPojoColumn("tipoEvento", "Evento", "Indica el tipo de evento"),
                new DefaultPojoColumn("tipoIncremento", "Incremento", "Indica el tipo de incremento"),
                new DefaultPojoColumn("valorIncremento", "Valor", "Indica el valor utilizado para el incremento",
                        FormatUtils.MillionFormat),
                new DefaultPojoColumn("salarioDiario", "SD", "Salario Diario", FormatUtils.MillionFormat),
                new DefaultPojoColumn("factorIntegracion", "FI", "Factor de Integración", FormatUtils.MillionFormatFourDigits),
                new DefaultPojoColumn("salarioDiarioIntegrado", "SDI", "Salario Diario Integrado", FormatUtils.MillionFormat),
                new DefaultPojoColumn("salarioBaseCotizacion", "SBC", "Salario Base de Cotización", FormatUtils.MillionFormat),
                new DefaultPojoColumn("tipoSalario", "T. Salario", "Tipo de Salario"),
                new DefaultPojoColumn("tipoPago", "T. Pago", "Tipo de Pago"),
        }, false, true);
        // Sorting is disabled so the table keeps the date order returned by the query.
        table.setSortingType(PojoTable.SORTING_DISABLED);
        final EmpresaTableDialog dialog = new EmpresaTableDialog(getParentWindow(), table);
        dialog.setTitle("Histórico de Salarios");
        dialog.setSubtitle("Cambios de salario para (" + empleado.getNumero() + ") " + empleado.getPersonaNombre());
        dialog.setMessage("Listado de cambios de salario que ha sufrido el empleado");
        dialog.build();
        dialog.setSize(800, 400);
        // The dialog is built, sized and made non-modal before the records are set, so it does not
        // block the rest of the window.
        dialog.setModal(false);
        dialog.setRecords(historico);
    }

    /**
     * Asks the document generator for the selected employee's DOCX, passing a null second
     * argument, and has DocumentFileCache write and open it as a temporary file with the "cofac"
     * prefix and "docx" extension.
     */
    final void generateDocument() {
        final EmpleadoNominaDto empleado = getSelectedEmpleado();
        final String data = getDocumentGenerator().getDocx(empleado.getId(), (String) null);
        DocumentFileCache.openTempFile(data, "cofac", "docx");
    }
}
