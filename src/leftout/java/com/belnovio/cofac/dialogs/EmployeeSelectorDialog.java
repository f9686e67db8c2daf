/*
 * Lets the user pick a payroll employee, or add or edit one. Each given DTO is wrapped as a
 * NamedObject in an EventList. A FilterList over that list is narrowed by the search field's text,
 * and a JList shows the filtered view. Add and Edit open an EmpleadoNominaForm that is built once
 * on first use. When the form returns true, the saved employee is reloaded through DataService and
 * put into the list. getSelectedEmployee and editEmployee read positions from the filtered view,
 * and searchField and employeeList are set only by createContentPanel.
 */
package com.belnovio.cofac.dialogs;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.filter.StringTextFilterator;
import ca.odell.glazedlists.swing.EventListModel;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.cofac.accounting2.NamedObjectMapper;
import com.belnovio.cofac.dialogs.base.BaseDialog;
import com.belnovio.cofac.dialogs.catalog.activacion.EmpleadoNominaForm;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.payroll.catalog.RegimenFiscalUtils;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class EmployeeSelectorDialog extends BaseDialog {

  public EmployeeSelectorDialog(Window window, ConfigService service, DataService dataService,
      CrudFacade context, List<EmpleadoNominaDto> employees) {
    super(window);
    this.service = service;
    this.dataService = dataService;
    this.context = context;
    // employees holds NamedObject wrappers of the DTOs; additions go into this source list, and
    // the FilterList over it follows them.
    this.employees = GlazedLists.eventList(NamedObjectMapper.employeesToNamedObjects(employees));
    // No matcher is set yet, so every employee passes until createFilterField attaches the text
    // matcher.
    this.filteredEmployees = new FilterList(this.employees);
    this.setResizable(false);
    setTitle("Selector de Empleado");
    setHeaderTitle("Selector de Empleado");
    setHeaderDescription("Seleccione un empleado o agréguelo si es nuevo");
  }

  ConfigService service;
  DataService dataService;
  CrudFacade context;
  /**
   * Built on the first add or edit and reused afterwards, so its bank, user and branch catalogs
   * are fetched only once per dialog.
   */
  EmpleadoNominaForm wizard;
  JTextField searchField;
  JList employeeList;
  EventList employees;
  FilterList filteredEmployees;

  @Override
  protected JComponent createContentPanel() {
    // The list is built before the action buttons below, because EditEmployeeAction registers a
    // listener on employeeList in its init.
    JComponent anchor1 = createFilterField();
    JComponent anchor2 = createEmployeeList();
    JPanel panel = new JPanel(new MigLayout("insets 10"));
    // The search field is fixed at 500 pixels, and both buttons share its row until "wrap".
    panel.add(anchor1, "width 500!");
    panel.add(GuiUtils.createButton(new AddEmployeeAction(this)));
    panel.add(GuiUtils.createButton(new EditEmployeeAction(this)), "wrap");
    // "span" gives the list the whole row, fixed at 300 pixels high.
    panel.add(anchor2, "span, height 300!, growx, growy, wrap");
    panel.add(createButtonPanel(), "span, align center");
    return panel;
  }

  @Override
  public boolean showDialog() {
    // prepareDialog runs before searchField is touched; setting null empties the field, so the
    // filter again shows every employee.
    prepareDialog();
    searchField.setText(null);
    searchField.requestFocus();
    return super.showDialog();
  }

  @Override
  protected Action createAddAction() {
    // The accept action is a SelectionEnabledAction, whose checkEnabled is true only while an
    // employee is selected.
    return new SelectionEnabledAction(this);
  }

  private JComponent createFilterField() {
    searchField = new JTextField();
    // StringTextFilterator matches against each element's string form, so the filter text is
    // compared with the NamedObject's toString.
    filteredEmployees.setMatcherEditor(
        new TextComponentMatcherEditor(searchField, new StringTextFilterator()));
    searchField.addKeyListener(new EmployeeSearchKeyListener(this));
    return searchField;
  }

  private JComponent createEmployeeList() {
    employeeList = new JList();
    // The model wraps the filtered view, so JList indices are positions in filteredEmployees, not
    // in employees.
    employeeList.setModel(new EventListModel(filteredEmployees));
    employeeList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    employeeList.addMouseListener(new EmployeeListDoubleClickAdapter(this));
    return new JScrollPane(employeeList);
  }

  public NamedObject getSelectedEmployee() {
    // Requires a selection: with none the index is -1, and get fails.
    return (NamedObject) filteredEmployees.get(employeeList.getSelectedIndex());
  }

  final void addEmployee() {
    // Starting template for a new employee: zero ids and version, empty text fields, birth date
    // new Date(0), hire date now, "Semanal" periodicity, 15 aguinaldo days, status "En Proceso",
    // and each CFDI field set to "<Usar Predeterminado>".
    EmpleadoNominaDto start = new EmpleadoNominaDto();
    start.setId(0);
    start.setPersonaId(0);
    start.setNombre("");
    start.setPaterno("");
    start.setMaterno("");
    start.setNumero(0);
    start.setSexo("Hombre");
    start.setEstadoNacimiento("Aguascalientes");
    start.setFechaNacimiento(new Date(0));
    start.setFechaIngreso(new Date());
    start.setRegimenFiscal(RegimenFiscalUtils.DEFAULT.getName());
    start.setImss("");
    start.setInfonavit("");
    start.setFonacot("");
    start.setDepartamento("");
    start.setPuesto("");
    start.setTipoContrato("");
    start.setJornada("");
    start.setPeriodicidad("Semanal");
    start.setClabe("");
    start.setBanco(null);
    start.setDiasAguinaldo(15);
    start.setTablaVacaciones("");
    start.setZonaEconomica("");
    start.setSucursalId(0);
    start.setStatus("En Proceso");
    start.setCfdiSerie("<Usar Predeterminado>");
    start.setCfdiFormaPago("<Usar Predeterminado>");
    start.setCfdiCondicionesPago("<Usar Predeterminado>");
    start.setCfdiMetodoPago("<Usar Predeterminado>");
    start.setCfdiCuentaPago("<Usar Predeterminado>");
    start.setFechaBaja(null);
    start.setMotivoBaja(null);
    start.setVersion(0);

    // Form catalogs are loaded only on first use: bank names taken from the JSON catalog's keys,
    // the users list, and branches sorted ascending by id with a null filter.
    if(wizard == null) {
      JSONObject json = dataService.getCatalog("__070__");
      List<String> catalogoBancos = new ArrayList<>();
      for (String banco : json.keySet()) {
        catalogoBancos.add(banco);
      }

      List catalogoUsuarios = service.getUsuarios();
      List catalogoSucursales = dataService.findSucursales(
          null,
          Order.toList(Order.asc("id")),
          -1,
          -1
      );

      wizard = new EmpleadoNominaForm(
          this,
          service,
          dataService,
          context,
          catalogoBancos,
          catalogoUsuarios,
          catalogoSucursales
      );
    }

    wizard.setHeaderTitle("Agregar Empleado");
    // The form gets the template, an empty PersonaDto and no emails; only a true result adds
    // anything to the list.
    boolean aceptar = wizard.loadEmpleado(start, new PersonaDto(), new ArrayList<>());
    if (aceptar) {
      // The form reports the stored record's id, and the employee is reloaded by it, so the row
      // shows what was saved rather than the template.
      int empleadoId = wizard.getEmpleadoId();
      EmpleadoNominaDto dto = dataService.findEmpleadoNomina(
          FilterFactory.toList(FilterFactory.eq("e.id", empleadoId))
      );
      NamedObject df = NamedObjectMapper.employeeToNamedObject(dto);
      // Added to the source list, so the new row shows in the JList only if it matches the current
      // search text.
      employees.add(df);
    }
  }

  final void editEmployee() {
    // Index into the filtered view the JList shows; this assumes a selection, which is the only
    // state in which EditEmployeeAction is enabled.
    int selected = employeeList.getSelectedIndex();
    NamedObject df = (NamedObject) employeeList.getModel().getElementAt(selected);
    // The NamedObject wraps the EmpleadoNominaDto; its persona id loads the person, and that
    // person's id then loads the emails.
    EmpleadoNominaDto emple = (EmpleadoNominaDto) df.getObject();
    PersonaDto persona = dataService.findPersona(
        FilterFactory.toList(FilterFactory.eq("e.id", emple.getPersonaId()))
    );
    List emails = dataService.findPersonaEmails(
        FilterFactory.toList(FilterFactory.eq("e.persona_id", persona.getId())),
        null
    );

    if(wizard == null) {
      JSONObject json = dataService.getCatalog("__070__");
      List<String> catalogoBancos = new ArrayList<>();
      for (String banco : json.keySet()) {
        catalogoBancos.add(banco);
      }

      List catalogoUsuarios = service.getUsuarios();
      List catalogoSucursales = dataService.findSucursales(
          null,
          Order.toList(Order.asc("id")),
          -1,
          -1
      );

      wizard = new EmpleadoNominaForm(
          this,
          service,
          dataService,
          context,
          catalogoBancos,
          catalogoUsuarios,
          catalogoSucursales
      );
    }

    wizard.setHeaderTitle("Agregar Empleado");
    boolean aceptar = wizard.loadEmpleado(emple, persona, emails);
    if (aceptar) {
      // Reloaded by the wrapper's id after acceptance, so the row reflects the stored data.
      df = NamedObjectMapper.employeeToNamedObject(dataService.findEmpleadoNomina(
          FilterFactory.toList(FilterFactory.eq("e.id", df.getId()))
      ));
      // the selected index refers to the filtered list shown in the JList
      filteredEmployees.set(selected, df);
    }
  }
}
