/*
 * Swing catalog panel for payroll employees hired under assimilated-to-salary regimes. It pages
 * EmpleadoNominaDto rows from CatalogoDao and always adds a filter that keeps only the assimilated
 * perception types. Edits, deletions, activations and salary events go to the RecordService
 * returned by getEmpleadoCommands. Add, edit, activation, cancellation and import then re-read the
 * written row by id and insert or update it in the table model. createImportTemplate writes an
 * Excel template that importFromExcel reads back, and the two share a fixed 34-column order, while
 * a lazily filled branch list feeds every AsimiladoDialog and is dropped whenever data reloads.
 */
package com.belnovio.cofac.Con.actions5;

import static com.belnovio.common.util.CollectionUtils.toList;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.split;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;
import static org.apache.commons.lang3.StringUtils.trimToNull;

import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.aux.catalog.BankCatalog;
import com.belnovio.aux.catalog.ContractTypeCatalog;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.aux.catalog.PeriodicityCatalog;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.RefreshAction;
import com.belnovio.cofac.Con.actions.RowObservingAction;
import com.belnovio.cofac.Con.actions.RowSelectionAction;
import com.belnovio.cofac.Con.Catalogos.AltaTrabajadorDialog;
import com.belnovio.cofac.Con.Catalogos.AsimiladoDialog;
import com.belnovio.cofac.Con.Catalogos.IncomeChangeDialog;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.SingleTableDialog;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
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
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.util.Assert;

/**
 * Catálogo de las personas que trabajan como asimilados a salarios.
 */
public class AsimiladosCatalog extends PojoPagedPanel<EmpleadoNominaDto> {

  /**
   * Cached branch list handed to every AsimiladoDialog. Null means not loaded yet: getSucursales
   * fills it, and reloadData resets it to null so the next dialog reads it again.
   */
  List<SucursalDto> sucursales;

  public AsimiladosCatalog() {
    super(false, true);
  }

  // The assimilated employees are read through the query facade and written through the business
  // facade.

  RecordService getEmpleadoCommands() {
    return getRecordService();
  }

  @Override
  public String getTitle() {
    return "Empresa » Catálogo de Asimilados a Salarios";
  }

  @Override
  public String getDescription() {
    return "Administra las personas físicas que trabajan como asimilados a salarios";
  }

  @Override
  protected JPanel createButtonPanel(JPanel searchPanel) {
    // Buttons appear left to right in the order added, and the vertical separators split them into
    // groups: table tools, activation and deactivation, then salary scheduling and history.
    JPanel pn = new JPanel(new MigLayout("insets 0"));
    pn.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
    pn.add(new JSeparator(SwingConstants.VERTICAL), "gapleft 5, gapright 5, growy");
    pn.add(GuiUtils.reporteForm(GuiUtils.createButton(new RefreshAction(this))));
    pn.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowObservingAction(this))));
    pn.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowSelectionAction(this))));
    pn.add(GuiUtils.reporteForm(GuiUtils.createButton(new LayoutAction(this))));
    pn.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportPayrollAction(this))));
    pn.add(GuiUtils.reporteForm(GuiUtils.createButton(new SalaryRegimeAction(this))));
    pn.add(new JSeparator(SwingConstants.VERTICAL), "gapleft 5, gapright 5, growy");
    pn.add(GuiUtils.reporteForm(GuiUtils.createButton(new ActivateEmployeeAction(this))));
    pn.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new DeactivateEmployeeAction(this))));
    pn.add(new JSeparator(SwingConstants.VERTICAL), "gapleft 5, gapright 5, growy");
    pn.add(GuiUtils.reporteForm(GuiUtils.createButton(new ProgramarAction(this))));
    pn.add(GuiUtils.reporteForm(GuiUtils.createButton(new IncomeHistoryAction(this))));
    // The empty label takes all spare width (width 100%), which pushes the navigator toggle to the
    // far right edge of the panel.
    pn.add(new JLabel(), "width 100%");
    // The cast requires getContentComponent to return a JSplitPane, otherwise a ClassCastException
    // is thrown while the panel is built. The toggle's action receives the split pane together
    // with the table and search panels.
    pn.add(
        GuiUtils.reporteForm(
            new JToggleButton(
                new NavigatorFilterAction(
                    this, (JSplitPane) getContentComponent(), getTablePanel(),
                    getSearchPanel()))));
    return pn;
  }

  @Override
  protected PojoTable createTable() {
    // The column list is built at run time because the id column exists only when isShowIds is
    // true, which shifts every later column's index by one.
    var list = new ArrayList<PojoColumn>();
    if (isShowIds()) {
      list.add(new DefaultPojoColumn("id", "Id", "Identificador de sistema"));
    }
    // ColumnBuilder columns carry export field names such as e.numero and p.nombre. These are the
    // same query fields the search filters in createFilters use.
    list.add(
        new ColumnBuilder("numero", "Número", "Número de empleado").setExportFields("e.numero"));
    list.add(
        new ColumnBuilder("personaNombre", "Nombre", "Nombre del empleado").setExportFields(
            "p.nombre"));
    list.add(
        new ColumnBuilder("personaRfc", "RFC", "RFC del empleado").setExportFields("p.rfc"));
    list.add(
        new ColumnBuilder("personaCurp", "CURP", "CURP del empleado").setExportFields("p.curp"));
    list.add(new DefaultPojoColumn(
        "fechaIngreso"
        , "F. Ingreso"
        , "Fecha de Ingreso"
        , CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));
    list.add(
        new DefaultPojoColumn(
            "regimenFiscalEmpresa"
            , "R.F.E"
            , "Régimen fiscal de la empresa"));
    list.add(new DefaultPojoColumn(
        "regimenFiscal"
        , "R.F.C"
        , "Régimen fiscal de contratación"));
    list.add(new DefaultPojoColumn("departamento", "Departamento",
        "Departamento o área donde labora"));
    list.add(new DefaultPojoColumn("puesto", "Puesto", "Puesto que despeña"));
    list.add(new DefaultPojoColumn("tipoContrato", "Contrato", "Tipo de contrato"));
    list.add(
        new DefaultPojoColumn("diaDescanso", "Descanso", "Día de Descanso"));
    list.add(
        new DefaultPojoColumn("periodicidad", "Periodicidad", "Periodicidad del pago"));
    // The branch column exports two fields, su.calle and su.exterior, rather than one.
    list.add(new ColumnBuilder("sucursal", "Sucursal",
        "La sucursal donde el empleado presta su servicio si no es en matriz")
        .setExportFields("su.calle", "su.exterior"));
    list.add(
        new DefaultPojoColumn("zonaEconomica", "Z.E.", "Zona económica donde labora el empleado"));
    list.add(
        new DefaultPojoColumn("calculoAnual", "Anual",
            "Indica que el patrón realizará el cálculo anual del empleado"));
    list.add(new DefaultPojoColumn("ministroCulto", "M.C.",
        "Indica que la persona es un ministro de culto"));
    list.add(
        new DefaultPojoColumn("status", "Status",
            "Indica si el empleado es activo o no para el cálculo de la nómina"));
    list.add(
        new DefaultPojoColumn(
            "fechaBaja"
            , "F. Baja"
            , "Fecha de Baja"
            , CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));
    list.add(
        new DefaultPojoColumn("motivoBaja", "Motivo", "Motivo de la baja"));
    list.add(
        new DefaultPojoColumn(
            "redondeo"
            , "Red"
            , "Redondear recibo de nómina"
            , CellRendererFactory.of(FormatUtils.TwoDigitsOneDecimalsFormat)));

    final PojoColumn[] cols = list.stream().toArray(PojoColumn[]::new);
    PojoTable pojoTable = new PojoTable(EmpleadoNominaDto.class, cols, true, true);
    // The default ascending sort is on the Número column: index 1 when the id column comes first,
    // otherwise index 0.
    pojoTable.getPojoModel().addSort(isShowIds() ? 1 : 0, PojoTableModel.SORT_DIR.ASC);
    // The three colors go to EmployeeRowColorer in this order, together with the table and this
    // panel; the colorer picks the color for each row.
    Color activeColor = new Color(0xFFCC66);
    Color incompleteColor = new Color(0x99FF99);
    Color inactiveColor = new Color(0xFF6666);
    pojoTable.setCellColorer(new EmployeeRowColorer(this, pojoTable, activeColor,
        incompleteColor, inactiveColor));
    return pojoTable;
  }

  @Override
  protected List<FilterPropertyWrapper> createFilters() {
    // Each wrapper pairs a label with a query field. Número takes an integer, Periodicidad and
    // Status offer fixed combo choices, and the rest match text.
    List<FilterPropertyWrapper> filters = new ArrayList<>();
    filters.add(new FilterPropertyWrapper("No. Empl", new IntegerFilterProperty("e.numero", this)));
    filters.add(new FilterPropertyWrapper("Nombre", new TextFilterProperty("p.nombre", this)));
    filters.add(new FilterPropertyWrapper("RFC", new TextFilterProperty("p.rfc", this)));
    filters.add(new FilterPropertyWrapper("CURP", new TextFilterProperty("p.curp", this)));
    filters
        .add(
            new FilterPropertyWrapper("Periodicidad",
                new ComboFilterProperty("e.periodicidad", this,
                    new Object[]{"Quincenal", "Mensual"})));
    // Serie filters on e.cfdiserie, the field that onAdd fills with the <Usar Predeterminado>
    // marker for new records.
    filters.add(new FilterPropertyWrapper("Serie", new TextFilterProperty("e.cfdiserie", this)));
    filters.add(new FilterPropertyWrapper(
        "Status"
        , new ComboFilterProperty("e.status", this, new Object[]{"Alta", "Baja", "En Proceso"})));
    return filters;
  }

  @Override
  protected List<Filter> getFilters() {
    // The base class may return null here, so a fresh list is created before the regime filter is
    // appended.
    List<Filter> filters = super.getFilters();
    if (filters == null) {
      filters = new ArrayList<>();
    }
    // Whatever the user types in the search panel, rows are limited to employees whose
    // e.regimenfiscal is one of these seven assimilated types. An employee moved to another
    // regime, as moveToSalaries does, stops matching.
    List<String> items = new ArrayList<>();
    items.add(PerceptionTypeCatalog2.cooperativeMembers.getName());
    items.add(PerceptionTypeCatalog2.civilAssociationMembers.getName());
    items.add(PerceptionTypeCatalog2.boardMembers.getName());
    items.add(PerceptionTypeCatalog2.commissionAgents.getName());
    items.add(PerceptionTypeCatalog2.honorariums.getName());
    items.add(PerceptionTypeCatalog2.shareholders.getName());
    items.add(PerceptionTypeCatalog2.otherAssimilated.getName());
    filters.add(FilterFactory.in("e.regimenfiscal", items));
    return filters;
  }

  @Override
  protected void reloadData() {
    super.reloadData();
    // The cache is cleared after the base reload, so the next add or edit dialog fetches the
    // branches again and picks up branches changed elsewhere.
    this.sucursales = null;
  }

  private List<SucursalDto> getSucursales() {
    if (this.sucursales == null) {
      // Loaded once with no filter, ordered by e.id, with -1 for both paging arguments. The same
      // list instance is reused until reloadData clears the field.
      this.sucursales = getCatalogoDao()
          .findSucursales(null, CollectionUtils.toList(Order.asc("e.id")), -1, -1);
    }
    return this.sucursales;
  }

  @Override
  public void onAdd() {
    // Every field gets an explicit default before the dialog binds it. Id, persona id, number and
    // version start at 0, status starts as En Proceso, and the CFDI fields carry the <Usar
    // Predeterminado> marker. Rounding is NumericUtils.ONE, periodicity is the monthly catalog
    // description, and the annual calculation is on.
    EmpleadoNominaDto object = new EmpleadoNominaDto();
    object.setId(0);
    object.setPersonaId(0);
    object.setNombre("");
    object.setPaterno("");
    object.setMaterno("");
    object.setNumero(0);
    object.setSexo("Hombre");
    object.setEstadoNacimiento("Aguascalientes");
    object.setFechaNacimiento(LocalDate.of(1950, Month.JANUARY, 1));
    object.setFechaIngreso(LocalDate.now());
    object.setRegimenFiscal(null);
    object.setSindicalizado(false);
    object.setRegistroPatronal("");
    object.setImss("");
    object.setInfonavit("");
    object.setFonacot("");
    object.setDepartamento("");
    object.setPuesto("");
    object.setTipoContrato("");
    object.setJornada("");
    object.setPeriodicidad(PeriodicityCatalog.MENSUAL.getDescription());
    object.setBanco(null);
    object.setClabe("");
    object.setDiasAguinaldo(15);
    object.setTablaVacaciones("");
    object.setZonaEconomica("");
    object.setSucursalId(0);
    object.setCalculoAnual(true);
    object.setCalcularSubsidio(false);
    object.setDiaDescanso("Domingo");
    object.setMinistroCulto(false);
    object.setStatus("En Proceso");
    object.setCfdiSerie("<Usar Predeterminado>");
    object.setCfdiFormaPago("<Usar Predeterminado>");
    object.setCfdiCondicionesPago("<Usar Predeterminado>");
    object.setCfdiMetodoPago("<Usar Predeterminado>");
    object.setCfdiCuentaPago("<Usar Predeterminado>");
    object.setRedondeo(NumericUtils.ONE);
    object.setFechaBaja(null);
    object.setMotivoBaja(null);
    object.setVersion(0);

    AsimiladoDialog dialog = new AsimiladoDialog(getWindow(), getCompanyService(),
        getCatalogoDao(), getEmpleadoCommands(), getSucursales());
    dialog.setFormTitle("Agregar Asimilado");
    // A new record gets an empty PersonaDto and no fiscal addresses. Only a true result is
    // followed by reading getEmpleadoId and inserting a row, so a false result leaves the table
    // unchanged.
    if (dialog.loadEmpleado(object, new PersonaDto(), new ArrayList<>())) {
      int empleadoId = dialog.getEmpleadoId();
      // The row is re-read from the DAO by the new id instead of reusing object, so the table
      // shows the record as the DAO returns it.
      EmpleadoNominaDto data = getCatalogoDao()
          .findEmpleadoNomina(toList(FilterFactory.eq("e.id", empleadoId)));
      getTable().getPojoModel().insertPojo(data);
      refresh();
    }
  }

  @Override
  protected void onDoubleClick() {
    EmpleadoNominaDto empleado = getSelectedDto();
    // The persona is found by the employee's personaId, and its fiscal addresses by that persona's
    // id, so the dialog edits all three together. If findPersona returns null, persona.getId()
    // throws a NullPointerException before the dialog opens.
    PersonaDto persona = getCatalogoDao()
        .findPersona(toList(FilterFactory.eq("e.id", empleado.getPersonaId())));
    List<DomicilioFiscalDto> domicilios = getCatalogoDao().findDomiciliosFiscales(
        toList(FilterFactory.eq("e.persona_id", persona.getId())), null);

    AsimiladoDialog dialog = new AsimiladoDialog(getWindow(), getCompanyService(),
        getCatalogoDao(), getEmpleadoCommands(), getSucursales());
    dialog.setFormTitle("Modificar Asimilado");
    if (dialog.loadEmpleado(empleado, persona, domicilios)) {
      // Only a true result from loadEmpleado leads to re-reading the employee by id and calling
      // updatePojo. Otherwise the row stays as it was.
      EmpleadoNominaDto data = getCatalogoDao()
          .findEmpleadoNomina(toList(FilterFactory.eq("e.id", empleado.getId())));
      getTable().getPojoModel().updatePojo(data);
    }
  }

  @Override
  protected void deleteSelected() {
    EmpleadoNominaDto empleado = getSelectedDto();
    // With OK_CANCEL_OPTION the OK button returns OK_OPTION, which equals YES_OPTION in
    // JOptionPane, so the check below accepts OK. Cancel or closing the window returns without any
    // change.
    int resp = JOptionPane
        .showConfirmDialog(getWindow(), "Desea eliminar el asalariado seleccionado", "Confirmación",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE);
    if (resp != JOptionPane.YES_OPTION) {
      return;
    }

    EmpleadoNominaDto newEmpleado = null;

    // Counts this persona's issued CFDIs that are payrolls. If there are any, a
    // replacement employee must be chosen to take over its CFDIs.
    long count = getCatalogoDao().countIngresos(
        toList(
            FilterFactory.eq("e.persona_id", empleado.getPersonaId())
            , FilterFactory.notNull("e.nomina_id")
        ));

    // A replacement is needed only when payroll CFDIs exist for this persona. With a count of 0,
    // newEmpleado stays null and 0 is sent as the replacement id below.
    if (count > 0) {
      // Candidates leave out the employee being deleted and are limited to these six perception
      // types, listed by employee number.
      List<String> tiposPermitidos = new ArrayList<>();
      tiposPermitidos.add(PerceptionTypeCatalog2.cooperativeMembers.getName());
      tiposPermitidos.add(PerceptionTypeCatalog2.civilAssociationMembers.getName());
      tiposPermitidos.add(PerceptionTypeCatalog2.boardMembers.getName());
      tiposPermitidos.add(PerceptionTypeCatalog2.commissionAgents.getName());
      tiposPermitidos.add(PerceptionTypeCatalog2.honorariums.getName());
      tiposPermitidos.add(PerceptionTypeCatalog2.shareholders.getName());

      List<EmpleadoNominaDto> data = getCatalogoDao().findEmpleadosNomina(
          toList(
              FilterFactory.notEq("e.id", empleado.getId())
              , FilterFactory.in("e.regimenfiscal", tiposPermitidos)
          ), toList(Order.asc("e.numero")), -1, -1);
      FilterableTableDialog<EmpleadoNominaDto> newChooserDialog = new FilterableTableDialog<>(
          getWindow(),
          data, EmpleadoNominaDto.class,
          new PojoColumn[]{
              new ColumnBuilder("numero", "Número", "Número de empleado")
                  .setExportFields("e.numero")
              , new ColumnBuilder("personaNombre", "Nombre", "Nombre del empleado")
              .setExportFields("p.nombre")
              , new ColumnBuilder("personaRfc", "RFC", "RFC del empleado")
              .setExportFields("p.rfc")
              , new ColumnBuilder("personaCurp", "CURP", "CURP del empleado")
              .setExportFields("p.curp")
              , new ColumnBuilder("regimenFiscal", "Regimen", "Régimen Fiscal")
              .setExportFields("p.curp")
          });
      newChooserDialog.setTitle("Selector de Empleado");
      newChooserDialog.setFormTitle("Seleccionar empleado de reemplazo para CFDI's");
      newChooserDialog
          .setFormDescription(
              "El empleado tiene cfdis asociados a él, seleccione otro empleado para reasignarlos");
      newChooserDialog.buildLayout();
      newChooserDialog.setSize(600, 400);
      // A false result from showWithoutData aborts the whole deletion before anything is written.
      if (!newChooserDialog.showWithoutData()) {
        return;
      }
      newEmpleado = newChooserDialog.getSelectedPojo();
    }

    // One call receives the deleted employee's id and the replacement's id, or 0 when none was
    // chosen. The row leaves the model only after this call returns, and refreshData then reloads
    // the page.
    getEmpleadoCommands().setEmpleadoJornada(empleado.getId(),
        newEmpleado != null ? newEmpleado.getId() : 0);
    getTable().getPojoModel().deletePojo(empleado);
    refreshData();
  }

  @Override
  protected int countPojos(List<Filter> filtros) {
    // The paged panel calls this with the same filter list it passes to loadPojos, so both include
    // the assimilated-regime filter added by getFilters.
    return getCatalogoDao().countEmpleadosNomina(filtros);
  }

  @Override
  protected List<EmpleadoNominaDto> loadPojos(List<Filter> filtros, List<Order> orders, int primer,
                                              int tamanio) {
    return getCatalogoDao().findEmpleadosNomina(filtros, orders, tamanio, primer);
  }

  /**
   * Builds the import template as a temporary workbook and opens it. It has a data sheet, whose
   * columns must stay in the order importFromExcel reads them, and a sheet listing the values the
   * import accepts.
   */
  final void createImportTemplate() {
    // showOptionDialog returns the index of the chosen option: 0 exports current employees and 1
    // builds an empty template. Cancel (2) or closing the window (CLOSED_OPTION, -1) falls through
    // to the return below.
    var resp = JOptionPane
        .showOptionDialog(
            getWindow(),
            "Indique si desea generar la plantilla con todos los empleados actuales o vacía",
            "Confirmación",
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            new Object[]{"Con todos los empleados actuales", "Vacía", "Cancelar"},
            "Con todos los empleados actuales");
    List<EmpleadoNominaDto> empleados;
    if (resp == 0) {
      // The template includes only employees in these six types, the same set the delete chooser
      // offers.
      List<String> tiposPermitidos = new ArrayList<>();
      tiposPermitidos.add(PerceptionTypeCatalog2.cooperativeMembers.getName());
      tiposPermitidos.add(PerceptionTypeCatalog2.civilAssociationMembers.getName());
      tiposPermitidos.add(PerceptionTypeCatalog2.boardMembers.getName());
      tiposPermitidos.add(PerceptionTypeCatalog2.commissionAgents.getName());
      tiposPermitidos.add(PerceptionTypeCatalog2.honorariums.getName());
      tiposPermitidos.add(PerceptionTypeCatalog2.shareholders.getName());
      empleados = getCatalogoDao().findEmpleadosNomina(
          toList(FilterFactory.in("e.regimenfiscal", tiposPermitidos))
          , toList(Order.asc("e.numero")), -1, -1);
    } else if (resp == 1) {
      empleados = Collections.emptyList();
    } else {
      return;
    }

    try {
      @SuppressWarnings("resource") Workbook workbook = ExcelHelper.createXlsxWorkbook();
      Sheet sheet = ExcelHelper.createSheet(workbook, "Asimilables");
      Font fontRegular = ExcelHelper.createFont(workbook, null, 10, false, false);
      Font fontBold = ExcelHelper.createFont(workbook, null, 10, true, false);
      // fontGrey is created bold like fontBold and then recolored grey, so optional columns differ
      // from required ones only by color.
      Font fontGrey = ExcelHelper.createFont(workbook, null, 10, true, false);
      fontGrey.setColor(HSSFColor.HSSFColorPredefined.GREY_50_PERCENT.getIndex());

      CellStyle cellStyleBold = workbook.createCellStyle();
      cellStyleBold.setFont(fontBold);
      CellStyle cellStyleBoldGrey = workbook.createCellStyle();
      cellStyleBoldGrey.setFont(fontGrey);
      CellStyle cellStyleDate = workbook.createCellStyle();
      cellStyleDate.setFont(fontRegular);
      // Format index 14 is one of Excel's built-in date formats, so date cells display as dates
      // rather than serial numbers.
      cellStyleDate.setDataFormat((short) 14);
      // colIdx moves one cell per header, so the header fills columns 0 to 33 in exactly the order
      // importFromExcel reads them. Adding or moving a column means making the same change in both
      // methods.
      int rowIdx = 0, colIdx = 0;
      Row row;

      // Header row 0. importFromExcel skips it and reads data from row 1.
      row = ExcelHelper.getOrCreateRow(sheet, rowIdx++);
      ExcelHelper.setCellString(row, colIdx++, "No Empleado").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "Nombre(s)").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "A. Paterno").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "A. Materno").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "Fecha Ingreso").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "Sexo").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "Fecha Nacimiento").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "Estado Nacimiento").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "RFC").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "CURP").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "RF de la Empresa").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "RF de Contratación").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "Tipo de Contrato").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "Periodicidad").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "Día(s) de Descanso").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "Departamento (opcional)")
          .setCellStyle(cellStyleBoldGrey);
      ExcelHelper.setCellString(row, colIdx++, "Puesto (opcional)").setCellStyle(cellStyleBoldGrey);
      ExcelHelper.setCellString(row, colIdx++, "Banco (opcional)").setCellStyle(cellStyleBoldGrey);
      ExcelHelper.setCellString(row, colIdx++, "Cuenta Bancaria (opcional)")
          .setCellStyle(cellStyleBoldGrey);
      ExcelHelper.setCellString(row, colIdx++, "Zona Económica").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "¿Reaizar Cálculo Anual?")
          .setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "¿Es Ministro de Culto?").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "Tasa para ISN (opcional)")
          .setCellStyle(cellStyleBoldGrey);
      ExcelHelper.setCellString(row, colIdx++, "Redondear Recibo").setCellStyle(cellStyleBold);
      ExcelHelper.setCellString(row, colIdx++, "Calle (opcional)").setCellStyle(cellStyleBoldGrey);
      ExcelHelper.setCellString(row, colIdx++, "No. Exterior (opcional)")
          .setCellStyle(cellStyleBoldGrey);
      ExcelHelper.setCellString(row, colIdx++, "No. Interior (opcional)")
          .setCellStyle(cellStyleBoldGrey);
      ExcelHelper.setCellString(row, colIdx++, "Colonia (opcional)").setCellStyle(cellStyleBoldGrey);
      ExcelHelper.setCellString(row, colIdx++, "Localidad (opcional)")
          .setCellStyle(cellStyleBoldGrey);
      ExcelHelper.setCellString(row, colIdx++, "Referencia (opcional)")
          .setCellStyle(cellStyleBoldGrey);
      ExcelHelper.setCellString(row, colIdx++, "Municipio (opcional)")
          .setCellStyle(cellStyleBoldGrey);
      ExcelHelper.setCellString(row, colIdx++, "Estado (opcional)").setCellStyle(cellStyleBoldGrey);
      ExcelHelper.setCellString(row, colIdx++, "C.P. (opcional)").setCellStyle(cellStyleBoldGrey);
      ExcelHelper.setCellString(row, colIdx++, "País (opcional)").setCellStyle(cellStyleBoldGrey);

      // The lookup is built only when there are employees. With an empty list it stays null, and
      // the loop below never runs to read it.
      Map<Integer, DomicilioFiscalDto> domiciliosLookup = null;
      if (empleados.size() > 0) {
        // One query fetches the default addresses of all exported personas. Collectors.toMap keys
        // them by persona id and throws IllegalStateException if a persona has two default
        // addresses.
        List<Filter> filtroDomicilios = FilterBuilders.eq("e.persona_id"
            , empleados.stream().map(emp -> emp.getPersonaId()).collect(Collectors.toList()));
        filtroDomicilios.add(FilterFactory.eq("e.predeterminado", true));
        domiciliosLookup = getCatalogoDao().findDomiciliosFiscales(filtroDomicilios, null).stream()
            .collect(Collectors.toMap(dom -> dom.getPersonaId(), (dom -> dom)));
      }
      for (EmpleadoNominaDto empleado : empleados) {
        row = ExcelHelper.getOrCreateRow(sheet, rowIdx++);
        colIdx = 0;
        // A persona without a default address gives null here, and the ten address cells of its
        // row stay empty.
        DomicilioFiscalDto domicilio = domiciliosLookup.get(empleado.getPersonaId());
        ExcelHelper.setCellValue(row, colIdx++, empleado.getNumero());
        ExcelHelper.setCellString(row, colIdx++, empleado.getNombre());
        ExcelHelper.setCellString(row, colIdx++, empleado.getPaterno());
        ExcelHelper.setCellString(row, colIdx++, empleado.getMaterno());
        ExcelHelper.setCellLocalDateStyled(row, colIdx++, empleado.getFechaIngreso(), cellStyleDate);
        ExcelHelper.setCellString(row, colIdx++, empleado.getSexo());
        ExcelHelper
            .setCellLocalDateStyled(row, colIdx++, empleado.getFechaNacimiento(), cellStyleDate);
        ExcelHelper.setCellString(row, colIdx++, empleado.getEstadoNacimiento());
        ExcelHelper.setCellString(row, colIdx++, empleado.getPersonaRfc());
        ExcelHelper.setCellString(row, colIdx++, empleado.getPersonaCurp());
        ExcelHelper.setCellString(row, colIdx++, empleado.getRegimenFiscalEmpresa());
        // Regime and contract cells hold DescriptionCatalog.toKey of the catalog entry.
        // importFromExcel keeps only the first two characters of these cells, and the first three
        // of the bank cell.
        ExcelHelper.setCellString(row, colIdx++, DescriptionCatalog.toKey(
            PerceptionTypeCatalog2.catalog.find(empleado.getRegimenFiscal())));
        ExcelHelper.setCellString(row, colIdx++, DescriptionCatalog.toKey(
            ContractTypeCatalog.contracts.find(empleado.getTipoContrato())));
        ExcelHelper.setCellString(row, colIdx++, empleado.getPeriodicidad());
        ExcelHelper.setCellString(row, colIdx++, empleado.getDiaDescanso());
        ExcelHelper.setCellString(row, colIdx++, empleado.getDepartamento());
        ExcelHelper.setCellString(row, colIdx++, empleado.getPuesto());
        // The bank cell is left empty when BankCatalog has no entry for the code, and
        // importFromExcel accepts a blank bank.
        final NamedDescription bank = BankCatalog.catalog.find(empleado.getBanco());
        ExcelHelper.setCellString(row, colIdx++, bank != null ? DescriptionCatalog.toKey(bank) : "");
        ExcelHelper.setCellString(row, colIdx++, empleado.getClabe());
        ExcelHelper.setCellString(row, colIdx++, empleado.getZonaEconomica());
        ExcelHelper.setCellBoolean(row, colIdx++, empleado.isCalculoAnual());
        ExcelHelper.setCellBoolean(row, colIdx++, empleado.isMinistroCulto());
        // The ISN rate goes through NumericUtils.safeBg before being written as a decimal cell.
        ExcelHelper.setCellDecimal(row, colIdx++, NumericUtils.safeBg(empleado.getTasaIsn()));
        // Rounding is exported as the boolean from NumericUtils.gtZero and imported back as
        // NumericUtils.ONE or ZERO. Any stored value other than those two is therefore not kept
        // across export and re-import.
        ExcelHelper.setCellBoolean(row, colIdx++, NumericUtils.gtZero(empleado.getRedondeo()));
        if (domicilio != null) {
          ExcelHelper.setCellString(row, colIdx++, domicilio.getCalle());
          ExcelHelper.setCellString(row, colIdx++, domicilio.getExterior());
          ExcelHelper.setCellString(row, colIdx++, domicilio.getInterior());
          ExcelHelper.setCellString(row, colIdx++, domicilio.getColonia());
          ExcelHelper.setCellString(row, colIdx++, domicilio.getLocalidad());
          ExcelHelper.setCellString(row, colIdx++, domicilio.getReferencia());
          ExcelHelper.setCellString(row, colIdx++, domicilio.getMunicipio());
          ExcelHelper.setCellString(row, colIdx++, domicilio.getEstado());
          ExcelHelper.setCellString(row, colIdx++, domicilio.getCodigoPostal());
          ExcelHelper.setCellString(row, colIdx++, domicilio.getPais());
        }
      }

      // The configuration object stored under this key supplies, through
      // CfdiReportUtils.jsonKeyValues, the company regime list for the catalog sheet.
      // importFromExcel reads the same key to validate that column.
      var cfg = getCatalogoDao().jsonObjetoPorClave("__002__");

      Sheet catalogSheet = ExcelHelper.createSheet(workbook, "Catálogos");
      // On the catalog sheet the title sits in row 1. writeCatalogColumn then puts each list's
      // header in row 3 and its values from row 4 down, one list per column.
      row = ExcelHelper.getOrCreateRow(catalogSheet, 1);
      ExcelHelper
          .setCellStringStyled(row, 0, "Catálogos de información para rellenar las siguientes "
              + "columnas", cellStyleBold);
      // Birth states come from the descriptions of the same Mexican-state catalog that
      // importFromExcel uses to validate that column.
      List<String> stateKeys = GeographyCatalog.mexicanStatesDifCatalog().getEntries()
          .stream()
          .map(entry -> entry.getDescription()).collect(Collectors.toList());
      // Extranjero is appended because importFromExcel accepts it in addition to the catalog's
      // state descriptions.
      stateKeys.add("Extranjero");
      int catalogCol = 0;
      writeCatalogColumn(catalogSheet, cellStyleBold, catalogCol++, "Sexo"
          , toList("Hombre", "Mujer"));
      writeCatalogColumn(catalogSheet, cellStyleBold, catalogCol++, "Estado de Nacimiento"
          , stateKeys);
      writeCatalogColumn(catalogSheet, cellStyleBold, catalogCol++, "RF de la Empresa"
          , CfdiReportUtils.jsonKeyValues(cfg));
      writeCatalogColumn(catalogSheet, cellStyleBold, catalogCol++, "RF de Contratación"
          , PerceptionTypeCatalog2.getAssimilatedTypes());
      writeCatalogColumn(catalogSheet, cellStyleBold, catalogCol++, "Tipo de Contrato"
          , ContractTypeCatalog.nonLaborContracts());
      writeCatalogColumn(catalogSheet, cellStyleBold, catalogCol++, "Periodicidad"
          , PayrollReport.listPeriodicities());
      writeCatalogColumn(catalogSheet, cellStyleBold, catalogCol++, "Día de Descanso"
          , toList("Lunes", "Martes", "Miercoles", "Jueves", "Viernes", "Sabado", "Domingo"));
      // These are the only three zones the import check accepts.
      writeCatalogColumn(catalogSheet, cellStyleBold, catalogCol++, "Zona Económica"
          , toList("A", "B", "F"));
      writeCatalogColumn(catalogSheet, cellStyleBold, catalogCol++, "Banco"
          , BankCatalog.catalog.getEntries());
      File file = ExcelHelper.saveToTempFile(workbook, "asimilables");
      GuiUtils.openFile(file);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
  }

  private void writeCatalogColumn(Sheet sheet, CellStyle cellStyleBold, int col, String header
      , List items) {
    // Every column starts at row 3, and getOrCreateRow reuses rows made by earlier columns, so
    // lists of different lengths sit side by side. For example, Sexo fills rows 4 and 5 of column
    // 0 while Banco runs down column 8 from row 4.
    int rowIdx = 3;
    ExcelHelper
        .setCellStringStyled(ExcelHelper.getOrCreateRow(sheet, rowIdx++), col, header
            , cellStyleBold);
    for (Object item : items) {
      // NamedDescription entries are written as name/description so the user sees the code next to
      // its text. Any other item is written with toString.
      if (item instanceof NamedDescription) {
        NamedDescription namedDescription = (NamedDescription) item;
        ExcelHelper.setCellString(ExcelHelper.getOrCreateRow(sheet, rowIdx++), col
            , namedDescription.getName()
                + '/' + namedDescription.getDescription());
      } else {
        ExcelHelper.setCellString(ExcelHelper.getOrCreateRow(sheet, rowIdx++), col, item.toString());
      }
    }
  }

  final void importFromExcel() {
    File file = FileChooserHelper.chooseExcel(getWindow());
    // With no file chosen, the method returns before opening any workbook.
    if (file == null) {
      return;
    }
    // The workbook is opened before the try but closed in the finally below, so it is closed
    // whether the import succeeds or fails.
    var workbook = ExcelHelper.openWorkbookFile(file);
    // rowIdx and colIdx are declared outside the try so the catch can report which row failed.
    int rowIdx = 0, colIdx = 0;
    try {
      Sheet sheet = ExcelHelper.getSheetByIndex(workbook, 0);
      // getLastRowNum is zero-based, so a header plus three data rows gives a count of 3, and the
      // loop reads rows 1, 2 and 3.
      final int count = sheet.getLastRowNum();
      // la fila 0 es el encabezado; los datos empiezan en la fila 1
      if (count < 1) {
        throw new RuntimeException("El archivo está vacío");
      }

      var cfg = getCatalogoDao().jsonObjetoPorClave("__002__");
      // Maps the first three characters of each configured company regime to the full entry.
      // Collectors.toMap throws IllegalStateException if two entries share the same
      // three-character prefix.
      Map<String, String> regimenLookup = CfdiReportUtils.jsonKeyValues(cfg)
          .stream().collect(Collectors.toMap(code -> code.substring(0, 3), code -> code));
      List<String> periodicidades = PayrollReport.listPeriodicities();
      Row row;
      for (rowIdx = 1; rowIdx <= count; rowIdx++) {
        row = ExcelHelper.getOrCreateRow(sheet, rowIdx);
        colIdx = 0;
        // Fresh objects are created for each row, so each row becomes its own employee, persona
        // and optional address.
        EmpleadoNominaDto empleado = new EmpleadoNominaDto();
        PersonaDto persona = new PersonaDto();
        DomicilioFiscalDto domicilio = new DomicilioFiscalDto();
        // Cells are read strictly by position in the template's column order. Fields without a
        // column, such as union status, IMSS, INFONAVIT, FONACOT and bonus days, get fixed values
        // in between.
        empleado.setNumero(ExcelHelper.getCellDecimal(row, colIdx++).intValue());
        empleado.setNombre(ExcelHelper.getCellText(row, colIdx++));
        empleado.setPaterno(ExcelHelper.getCellText(row, colIdx++));
        empleado.setMaterno(trimToEmpty(ExcelHelper.getCellText(row, colIdx++)));
        empleado.setFechaIngreso(ExcelHelper.getCellLocalDate(row, colIdx++));
        empleado.setSexo(ExcelHelper.getCellText(row, colIdx++));
        empleado.setFechaNacimiento(ExcelHelper.getCellLocalDate(row, colIdx++));
        empleado.setEstadoNacimiento(ExcelHelper.getCellText(row, colIdx++));
        persona.setRfc(ExcelHelper.getCellText(row, colIdx++));
        persona.setCurp(ExcelHelper.getCellText(row, colIdx++));
        // Only the leading code of each coded cell is kept: three characters for the company
        // regime and the bank, two for the hiring regime and the contract type.
        // StringUtils.substring returns null for a null cell.
        empleado.setRegimenFiscalEmpresa(
            StringUtils.substring(ExcelHelper.getCellText(row, colIdx++), 0, 3));
        empleado.setRegimenFiscal(StringUtils.substring(ExcelHelper.getCellText(row, colIdx++), 0, 2));
        empleado.setTipoContrato(StringUtils.substring(ExcelHelper.getCellText(row, colIdx++), 0, 2));
        empleado.setSindicalizado(false);
        empleado.setJornada("");
        empleado.setPeriodicidad(ExcelHelper.getCellText(row, colIdx++));
        empleado.setRegistroPatronal("");
        // trimToNull turns a blank rest-day cell into null, so Assert.notNull below rejects the
        // row.
        empleado.setDiaDescanso(trimToNull(ExcelHelper.getCellText(row, colIdx++)));
        empleado.setImss("");
        empleado.setInfonavit("");
        empleado.setFonacot("");
        empleado.setDepartamento(ExcelHelper.getCellText(row, colIdx++));
        empleado.setPuesto(ExcelHelper.getCellText(row, colIdx++));
        empleado.setBanco(StringUtils.substring(ExcelHelper.getCellText(row, colIdx++), 0, 3));
        empleado.setClabe(ExcelHelper.getCellText(row, colIdx++));
        empleado.setDiasAguinaldo(0);
        empleado.setTablaVacaciones("");
        empleado.setZonaEconomica(ExcelHelper.getCellText(row, colIdx++));
        empleado.setCalcularSubsidio(false);
        empleado.setCalculoAnual(ExcelHelper.getCellBoolean(row, colIdx++));
        empleado.setMinistroCulto(ExcelHelper.getCellBoolean(row, colIdx++));
        empleado.setTasaIsn(ExcelHelper.getCellDecimal(row, colIdx++));
        // A true cell stores NumericUtils.ONE and a false cell stores ZERO. A null Boolean would
        // throw a NullPointerException at booleanValue().
        empleado.setRedondeo(
            ExcelHelper.getCellBoolean(row, colIdx++).booleanValue() ? NumericUtils.ONE :
                NumericUtils.ZERO);
        // Blank address cells become null, which is what the any-field check further down tests.
        domicilio.setCalle(trimToNull(ExcelHelper.getCellText(row, colIdx++)));
        domicilio.setExterior(trimToNull(ExcelHelper.getCellText(row, colIdx++)));
        domicilio.setInterior(trimToNull(ExcelHelper.getCellText(row, colIdx++)));
        domicilio.setColonia(trimToNull(ExcelHelper.getCellText(row, colIdx++)));
        domicilio.setLocalidad(trimToNull(ExcelHelper.getCellText(row, colIdx++)));
        domicilio.setReferencia(trimToNull(ExcelHelper.getCellText(row, colIdx++)));
        domicilio.setMunicipio(trimToNull(ExcelHelper.getCellText(row, colIdx++)));
        domicilio.setEstado(trimToNull(ExcelHelper.getCellText(row, colIdx++)));
        domicilio.setCodigoPostal(trimToNull(ExcelHelper.getCellText(row, colIdx++)));
        domicilio.setPais(trimToNull(ExcelHelper.getCellText(row, colIdx++)));
        // the employee's only address is the default, as the dialogs make the first one
        domicilio.setPredeterminado(true);

        // Each Assert throws IllegalArgumentException with its message. The catch turns it into a
        // RuntimeException that names the row, and the loop stops there.
        Assert.isTrue("Hombre".equals(empleado.getSexo()) || "Mujer".equals(empleado.getSexo())
            , "El sexo debe ser hombre o mujer");
        Assert.isTrue(GeographyCatalog.mexicanStatesDifCatalog()
                .find(empleado.getEstadoNacimiento()) != null
                || "Extranjero".equals(empleado.getEstadoNacimiento())
            , "El estado de nacimiento es requerido");
        // The three-character prefix read from the cell must be a key of regimenLookup. It is
        // replaced by the full entry only after all checks pass.
        Assert.isTrue(regimenLookup.containsKey(empleado.getRegimenFiscalEmpresa()),
            "El régimen fiscal de la empresa es inválido");
        Assert.isTrue(PerceptionTypeCatalog2.isAssimilated(empleado.getRegimenFiscal())
            , "El régimen fiscal de contratación es inválido");
        // The contract type must exist in the catalog and be one of nonLaborContracts, the same
        // list the template's catalog sheet offers.
        Assert.isTrue(ContractTypeCatalog.contracts.find(empleado.getTipoContrato()) != null &&
                ContractTypeCatalog.nonLaborContracts()
                    .contains(ContractTypeCatalog.contracts.find(empleado.getTipoContrato()))
            , "El tipo de contrato es inválido");
        // Periodicity is compared against the same list the template writes, so the text must
        // match an entry exactly.
        Assert.isTrue(periodicidades.contains(empleado.getPeriodicidad())
            , "La periodicidad es inválida");
        Assert.notNull(empleado.getDiaDescanso(), "El dia de descanso es inválido");
        // Rest days may list several days separated by commas. For example, "Sabado, Domingo"
        // splits into two parts that each match after trimming, while an accented "Sábado" fails.
        String[] dias = split(empleado.getDiaDescanso(), ",");
        for (String s : dias) {
          String dia = trimToEmpty(s);
          Assert.isTrue("Lunes".equals(dia)
              || "Martes".equals(dia)
              || "Miercoles".equals(dia)
              || "Jueves".equals(dia)
              || "Viernes".equals(dia)
              || "Sabado".equals(dia)
              || "Domingo".equals(dia), "El dia de descanso es inválido");
        }
        Assert.isTrue("A".equals(empleado.getZonaEconomica())
                || "B".equals(empleado.getZonaEconomica())
                || "F".equals(empleado.getZonaEconomica())
            , "La zona económica es inválida");
        // A blank bank is allowed; otherwise the three-character code must exist in BankCatalog.
        Assert.isTrue(isBlank(empleado.getBanco()) || BankCatalog.catalog.find(empleado.getBanco())
            != null, "El banco es inválido");
        // The persona's full name joins the three name parts with spaces and trims the result. For
        // example, names A and B with an empty maternal name give "A B".
        persona.setNombre(trimToEmpty(
            empleado.getNombre() + " " + empleado.getPaterno() + " " + empleado.getMaterno()));
        empleado.setRegimenFiscalEmpresa(regimenLookup.get(empleado.getRegimenFiscalEmpresa()));

        List<DomicilioFiscalDto> domicilios = new ArrayList<>();
        // The address is saved only when at least one of its ten fields has text; otherwise an
        // empty list is passed.
        if (domicilio.getCalle() != null
            || domicilio.getExterior() != null
            || domicilio.getInterior() != null
            || domicilio.getColonia() != null
            || domicilio.getLocalidad() != null
            || domicilio.getReferencia() != null
            || domicilio.getMunicipio() != null
            || domicilio.getEstado() != null
            || domicilio.getCodigoPostal() != null
            || domicilio.getPais() != null) {
          domicilios.add(domicilio);
        }
        // Each row is saved and added to the table before the next row is read. When a later row
        // fails, the earlier rows have already gone through saveEmpleadoNomina and appear in the
        // table.
        int id = getEmpleadoCommands().saveEmpleadoNomina(empleado, persona, domicilios);
        empleado = getCatalogoDao().findEmpleadoNomina(FilterBuilders.byId(id));
        getTable().getPojoModel().insertPojo(empleado);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      // rowIdx is zero-based, so the message adds 1 to match the spreadsheet's own row number: a
      // failure at rowIdx 4 is reported as row 5.
      throw new RuntimeException(
          "Ocurrió un error al leer una celda, en la fila " + (rowIdx + 1) + ": " + ex
              .getMessage());
    } finally {
      ExcelHelper.closeWorkbook(workbook);
    }
  }

  final void moveToSalaries() {
    EmpleadoNominaDto empleado = getSelectedDto();
    var confirm = JOptionPane
        .showConfirmDialog(getWindow(), "El empleado se moverá al régimen de sueldos y salarios"
                + ", ¿Continuar?"
            , "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    if (confirm == JOptionPane.YES_OPTION) {
      // Regime and contract are changed on the selected DTO in place. updateEmpleadoNomina then
      // receives null for the persona and the addresses.
      empleado.setRegimenFiscal(PerceptionTypeCatalog2.salaries.getName());
      empleado.setTipoContrato(ContractTypeCatalog.indefiniteContract.getName());
      getEmpleadoCommands().updateEmpleadoNomina(empleado, null, null);
      // The row is removed from the model because getFilters lists only assimilated regimes, so
      // after the regime change the employee no longer belongs in this catalog.
      getTable().getPojoModel().deletePojo(empleado);
    }
  }

  final void activateEmployee() {
    EmpleadoNominaDto empleado = getSelectedDto();
    AltaTrabajadorDialog altaTrabajadorDialog = new AltaTrabajadorDialog(getWindow(), empleado);
    // Nothing is written unless load returns true. Then the entry date and period salary collected
    // by the dialog go to addSalarioNomina, and the re-read row replaces the old one in the model.
    if (altaTrabajadorDialog.load()) {
      LocalDate localDate = altaTrabajadorDialog.getFechaIngreso();
      BigDecimal sueldoPeriodo = altaTrabajadorDialog.getSueldoPeriodo();
      this.getEmpleadoCommands().addSalarioNomina(empleado.getId(), localDate, sueldoPeriodo);
      EmpleadoNominaDto data = this.getCatalogoDao()
          .findEmpleadoNomina(toList(FilterFactory.eq("e.id", empleado.getId())));
      getTable().getPojoModel().updatePojo(data);
    }
  }

  final void cancelActivation() {
    EmpleadoNominaDto empleado = getSelectedDto();
    int resp = JOptionPane
        .showConfirmDialog(getWindow(), "¿Desea cancelar la activación del empleado "
                + empleado.getPersonaNombre() + "?", "Confirmación", JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE);
    if (resp != JOptionPane.YES_OPTION) {
      return;
    }
    // cancelNomina runs only after the user confirms. The re-read row then replaces the displayed
    // one so the table reflects the result.
    this.getEmpleadoCommands().cancelNomina(empleado.getId());
    EmpleadoNominaDto data = this.getCatalogoDao()
        .findEmpleadoNomina(toList(FilterFactory.eq("e.id", empleado.getId())));
    getTable().getPojoModel().updatePojo(data);
  }

  final void scheduleSalaryChange() {
    EmpleadoNominaDto empleado = getSelectedDto();
    IncomeChangeDialog dialog = new IncomeChangeDialog(getWindow(), getCompanyService(), getCatalogoDao(),
        empleado);
    if (dialog.showDialog()) {
      final LocalDate startDate = dialog.getStartDate();
      final BigDecimal dailyIncome = dialog.getNewSalary();
      // The new salary is sent as a salary event starting on the chosen date. The table row is not
      // re-read here; showSalaryHistory lists these events.
      getEmpleadoCommands().updateEventoSalario(empleado.getId(), startDate, dailyIncome);
      JOptionPane.showMessageDialog(getWindow(), "El cambio de salario ha sido programado",
          "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }
  }

  final void showSalaryHistory() {
    EmpleadoNominaDto empleado = getSelectedDto();
    // Events arrive newest first from the query, and setSortingType below disables table sorting,
    // so that order is what the dialog shows.
    var historico = this.getCatalogoDao().findEventosSalario(
        toList(FilterFactory.eq("e.empleado_id", empleado.getId()))
        , toList(Order.desc("e.fecha"))
        , -1, -1);
    PojoTable table = new PojoTable(EventoSalarioDto.class
        , new PojoColumn[]{
        new DefaultPojoColumn(
            "fecha"
            , "Fecha"
            , "Fecha de aplicación del cambio de salario"
            , CellRendererFactory.of(LocalDateUtils.SimpleDateFormat))
        , new DefaultPojoColumn("tipoEvento", "Evento", "Indica el tipo de evento")
        , new DefaultPojoColumn(
        "salarioDiario"
        , "Sueldo"
        , "Sueldo del Periodo"
        , CellRendererFactory.of(FormatUtils.MillionFormat))}, false, true);
    table.setSortingType(PojoTable.SORTING_DISABLED);
    SingleTableDialog dialog = new SingleTableDialog(getWindow(), table);
    dialog.setTitle("Histórico de Sueldos");
    dialog.setFormTitle(
        "Cambios de sueldo para (" + empleado.getNumero() + ") " + empleado.getPersonaNombre());
    dialog.setFormDescription("Listado de cambios de sueldo que ha sufrido el empleado");
    dialog.buildLayout();
    dialog.setSize(600, 400);
    // Non-modal, so the catalog stays usable while the history window is open.
    dialog.setModal(false);
    dialog.showWithItems(historico);
  }
}
