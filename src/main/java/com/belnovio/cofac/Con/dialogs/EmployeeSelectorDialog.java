/*
 * Lets the user pick a payroll employee from a searchable list and add or edit employees through a
 * shared editor dialog. The constructor wraps each DTO as a NamedObject in employeeItems, and
 * filteredEmployees narrows that list by the text typed in searchField. The JList shows only the
 * filtered view, so its indexes are filtered positions, not source positions. addEmployee and
 * editEmployee open a lazily built PayrollEmployeeDialog. When it reports success, they re-read
 * the employee from payrollService and add it to employeeItems or replace it there, and the filter
 * and list reflect that automatically.
 */
package com.belnovio.cofac.Con.dialogs;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.filter.StringTextFilterator;
import ca.odell.glazedlists.swing.EventListModel;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.cofac.util2.NamedObjectFactory;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.Con.Catalogos.PayrollEmployeeDialog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

/**
 * Dialog to select an employee from an empresa.
 *
 */
public class EmployeeSelectorDialog extends FormDialog {

    /**
     * Source of the bank codes offered by the editor dialog.
     */
    DataAccess companyService;
    /**
     * Supplies the periodicity choices and branches for the editor, and re-reads employees,
     * personas and fiscal addresses after edits.
     */
    com.belnovio.cofac.report.CatalogoDao payrollService;
    com.belnovio.cofac.report.RecordService configService;

    /**
     * Null until the first add or edit. It is then reused for every later add and edit, so its
     * choice lists are loaded only once.
     */
    PayrollEmployeeDialog editorDialog;

    JTextField searchField;
    /**
     * Row indexes here refer to filteredEmployees, not employeeItems.
     */
    JList employeeList;
    /**
     * Source list of NamedObjects. Adds and replacements go here so the filtered view updates by
     * itself.
     */
    EventList employeeItems;
    /**
     * View over employeeItems. It has no matcher until createSearchField attaches one, so until
     * then every employee passes.
     */
    FilterList filteredEmployees;

    /**
     * Creates an employee selector dialog using the specified parent,
     * services, and employees.
     */
    public EmployeeSelectorDialog(Window parent, DataAccess companyService,
            com.belnovio.cofac.report.CatalogoDao payrollService, RecordService configService, List<EmpleadoNominaDto> employees) {
        // Only data is prepared here. Widgets are created later in createContent.
        super(parent);
        this.companyService = companyService;
        this.payrollService = payrollService;
        this.configService = configService;

        // create the employee list
        employeeItems = GlazedLists.eventList(NamedObjectFactory.empleadoNamedObjects(employees));
        // Wraps the source list so filtering never removes anything from employeeItems.
        filteredEmployees = new FilterList(employeeItems);

        setResizable(false);
        setTitle("Selector de Empleado");
        setFormTitle("Selector de Empleado");
        setFormDescription("Seleccione un empleado o agréguelo si es nuevo");
    }

    @Override
    protected JComponent createContent() {
        // build the inside panels
        JComponent searchPane = createSearchField();
        JComponent listPane = createEmployeeList();

        // Search field, Add and Edit buttons share the first row. The list and the accept/cancel
        // panel each span a full row below.
        JPanel panel = new JPanel(new MigLayout("insets 10"));
        // The trailing "!" fixes the field at exactly 500 pixels.
        panel.add(searchPane, "width 500!");
        panel.add(GuiUtils.createButton(new AddRecordAction(this)));
        panel.add(GuiUtils.createButton(new EditEmployeeAction(this)), "wrap");
        // The list is pinned at 300 pixels high and fills the remaining width.
        panel.add(listPane, "span, height 300!, growx, growy, wrap");
        panel.add(createAcceptCancelPanel(), "span, align center");
        return panel;
    }

    /**
     * Builds the layout first, because searchField only exists after the content is created. It
     * then clears any previous search so every employee is listed again.
     */
    @Override
    public boolean showDialog() {
        // first build the gui        
        buildLayout();
        
        // clear the filter field
        searchField.setText(null);
        // Focus goes to the search field so the user can type a filter straight away.
        searchField.requestFocus();

        // then show
        return super.showDialog();
    }

    @Override
    protected Action getAcceptAction() {
        // Acceptance is tied to a selected row through EnableOnRowSelected.
        return new EnableOnRowSelected(this);
    }

    private JComponent createSearchField() {
        searchField = new JTextField();
        // Each edit of the text re-filters the list by the items' string form.
        filteredEmployees.setMatcherEditor(new TextComponentMatcherEditor(searchField, new StringTextFilterator()));
        // Keys typed in the search field are also routed to NavigationKeyAdapter2 with this
        // dialog.
        searchField.addKeyListener(new NavigationKeyAdapter2(this));
        return searchField;
    }

    private JComponent createEmployeeList() {
        employeeList = new JList();
        // The model tracks filteredEmployees, so additions, replacements and filter changes appear
        // in the list without manual refresh.
        employeeList.setModel(new EventListModel(filteredEmployees));
        // Only one employee can be chosen, which keeps getSelectedIndex meaningful for the
        // single-row operations below.
        employeeList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A double click accepts the dialog through clickAccept.
        employeeList.addMouseListener(new DoubleClickListener2(this));
        return new JScrollPane(employeeList);
    }

    /**
     * Returns the selected NamedObject for the chosen employee.
     */
    public NamedObject getSelectedEmployee() {
        // Reads from the filtered list because the selected index is a filtered position. It
        // requires a selection, since index -1 is not a valid position.
        return (NamedObject) filteredEmployees.get(employeeList.getSelectedIndex());
    }

    /**
     * Fills a blank employee with fixed defaults, lets the user complete it in the editor, and on
     * success adds the stored record to the list. Id 0 and version 0 mark it as not yet saved.
     */
    final void addEmployee() {

        // create the new employee in know defaults
        EmpleadoNominaDto employee = new EmpleadoNominaDto();
        employee.setId(0);
        employee.setPersonaId(0);
        employee.setNombre("");
        employee.setPaterno("");
        employee.setMaterno(("")); // defaults
        employee.setNumero(0);
        employee.setSexo("Hombre");
        employee.setEstadoNacimiento("Aguascalientes");
        employee.setFechaNacimiento(LocalDate.of(1950, Month.JANUARY, 1)); // a default date
        employee.setFechaIngreso(LocalDate.now());
        // The fiscal regime defaults to the name of the salaries entry in PerceptionTypeCatalog2.
        employee.setRegimenFiscal(PerceptionTypeCatalog2.salaries.getName());
        employee.setImss("");
        employee.setInfonavit("");
        employee.setFonacot("");
        employee.setDepartamento("");
        employee.setPuesto("");
        employee.setTipoContrato("");
        employee.setJornada("");
        employee.setPeriodicidad("Semanal");
        employee.setClabe("");
        employee.setBanco(null);
        employee.setDiasAguinaldo(15);
        employee.setTablaVacaciones("");
        employee.setZonaEconomica("");
        employee.setSucursalId(0);
        employee.setStatus("En Proceso");

        // cfdi defaults
        employee.setCfdiSerie("<Usar Predeterminado>");
        employee.setCfdiFormaPago("<Usar Predeterminado>");
        employee.setCfdiCondicionesPago("<Usar Predeterminado>");
        employee.setCfdiMetodoPago("<Usar Predeterminado>");
        employee.setCfdiCuentaPago("<Usar Predeterminado>");
        employee.setFechaBaja(null);
        employee.setMotivoBaja(null);
        employee.setVersion(0);

        // First use builds the editor and loads its choice lists. editEmployee does the same, so
        // whichever runs first creates the shared instance.
        if (editorDialog == null) {
            // The periodicity choices are the key names of the JSON object stored under this key.
            // Its values are not used.
            JSONObject jsonObject = payrollService.jsonObjetoPorClave("__070__");
            List periodicidades = new ArrayList();
            for (String periodicidad : jsonObject.keySet()) {
                periodicidades.add(periodicidad);
            }
            List bancos = companyService.listCodes();
            // Branches are fetched without filters, ordered by id ascending.
            List sucursales = payrollService.findSucursales(null, CollectionUtils.toList(new Order[]{Order.asc("e.id")}), -1, -1);

            editorDialog = new PayrollEmployeeDialog(this, companyService, payrollService, configService, periodicidades, bancos, sucursales);
        }

        // edit the newly created employee
        editorDialog.setFormTitle("Agregar Empleado");
        // A true result is taken to mean the employee was stored. Otherwise nothing is added to
        // the list.
        if (editorDialog.loadEmployee(employee, new PersonaDto(), new ArrayList())) {
            // get the newly created employee id
            int id = editorDialog.getEmployeeId();
            // get the newly created employee from the empresa and add it to the list
            EmpleadoNominaDto newEmployee = payrollService.findEmpleadoNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)}));
            // add the new named object
            NamedObject no = NamedObjectFactory.empleadoNamedObject(newEmployee);
            // Added to the source list, so it shows in the JList only if it matches the current
            // search text.
            employeeItems.add(no);
        }
    }

    /**
     * Opens the selected employee, with its persona and fiscal addresses, in the shared editor. On
     * success it swaps the list entry for a freshly queried copy. It assumes a row is selected,
     * which EditEmployeeAction guarantees by staying disabled otherwise.
     */
    final void editEmployee() {
        // get the selected employee
        int selectedIndex = employeeList.getSelectedIndex();
        // The model element is taken at the filtered position, so this is the same NamedObject
        // that lives in employeeItems.
        NamedObject no = (NamedObject) employeeList.getModel().getElementAt(selectedIndex);
        // get the employee
        EmpleadoNominaDto employee = (EmpleadoNominaDto) no.getObject();
        // load the related info
        PersonaDto persona = payrollService.findPersona(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", employee.getPersonaId())}));
        // Addresses are keyed by the persona's id, so the persona must be loaded first.
        List domicilios = payrollService.findDomiciliosFiscales(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.persona_id", persona.getId())}), null);

        // Same lazy creation as in addEmployee, so only the first add or edit pays the cost of
        // loading the choice lists.
        if (editorDialog == null) {
            JSONObject jsonObject = payrollService.jsonObjetoPorClave("__070__");
            List periodicidades = new ArrayList();
            for (String periodicidad : jsonObject.keySet()) {
                periodicidades.add(periodicidad);
            }
            List bancos = companyService.listCodes();
            List sucursales = payrollService.findSucursales(null, CollectionUtils.toList(new Order[]{Order.asc("e.id")}), -1, -1);

            editorDialog = new PayrollEmployeeDialog(this, companyService, payrollService, configService, periodicidades, bancos, sucursales);
        }

        // edit the selected employee
        editorDialog.setFormTitle("Agregar Empleado");
        // On success the record is re-read by the NamedObject's id. It is then located in
        // employeeItems with indexOf, because the filtered index may differ from the source index.
        // Finally it is replaced in place, keeping its position in the list.
        if (editorDialog.loadEmployee(employee, persona, domicilios)) {
            // requery the employee
            employee = payrollService.findEmpleadoNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", no.getId())}));
            // the selected index refers to the filtered list, locate it in the source list
            int sourceIndex = employeeItems.indexOf(no);
            // now replace the NamedObject
            no = NamedObjectFactory.empleadoNamedObject(employee);
            // replace in the list
            employeeItems.set(sourceIndex, no);
        }
    }
}
