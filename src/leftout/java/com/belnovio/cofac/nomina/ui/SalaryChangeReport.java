/*
 * Paged, filterable report of employee salary-change events, with actions to add a new change or
 * cancel existing ones. The base panel asks for a table, filters, a record count and record pages.
 * countRecords and loadRecords pass the active filters and sort orders to the payroll service.
 * addSalaryChange asks the user for an active employee, then opens one of two dialogs depending on
 * the employee's fiscal regime. cancelSelectedChanges undoes the selected events. Both methods
 * call the operations service and then update the table model directly, so the view changes
 * without reloading the page.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.core.filter.FilterEntry;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.dialogs.catalog.activacion.IncreaseSalaryDialog;
import com.belnovio.cofac.dialogs.catalog.activacion.SalaryChangeScheduleDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.RangeDateFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.payroll.catalog.RegimenFiscalUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Each row is one EventoSalarioDto. The column property names must match that DTO's properties.
 */
public class SalaryChangeReport
  extends BaseReportPanel<EventoSalarioDto>
{
  public SalaryChangeReport()
  {
    super(false, true);
  }
  
  @Override
  public String getTitle()
  {
    return "Nóminas » Cambios de Salario";
  }
  
  @Override
  public String getDescription()
  {
    return "Muestra todos los cambios de salario que han sufrido los empleados";
  }
  
  @Override
  protected boolean isMultiSelect()
  {
    // Restricts the report table to single-row selection.
    return false;
  }
  
  @Override
  protected JPanel buildToolbar(JPanel toolbar)
  {
    // Zero insets keep the toolbar's buttons flush with the panel edge.
    JPanel form = new JPanel(new MigLayout("insets 0"));
    
    //buttons
    form.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
    
    // "growy" stretches the separator to the full height of the toolbar row.
    form.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    
    form.add(GuiUtils.reporteForm(GuiUtils.createButton(new ScheduleSalaryChangeAction(this))));
    form.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelSalaryChangeAction (this))));
    
    // This empty label takes the remaining width, which pushes the split-pane toggle after it to
    // the right end of the row.
    form.add(new JLabel(), "width 100%");
    
    // The toggle action is handed the split pane and both of its components, so it can work on
    // them directly.
    form.add(GuiUtils.reporteForm(new JToggleButton(new SplitPaneToggleAction(this, (JSplitPane)getSplitPane(), getPrimaryComponent(), getSecondaryComponent()))));
    
    return form;
  }
  
  @Override
  protected PojoTable createTable()
  {
    
    // The keys on the first two columns are the same aliases used by the No. and Empleado filters,
    // "empl.numero" and "p.nombre".
    PojoTable table = new PojoTable(EventoSalarioDto.class, new PojoColumn[] {
      new KeyedPojoColumn("empleadoNumero", "No.", "Número de empleado").setKeys("empl.numero"), 
      new KeyedPojoColumn("personaNombre", "Empleado", "Nombre del empleado").setKeys("p.nombre"), 
      new DefaultPojoColumn("fecha", "Fecha", "Fecha de aplicación del cambio de salario", FormatUtils.SimpleDateFormat), 
      new DefaultPojoColumn("tipoEvento", "Evento", "Indica el tipo de evento"), 
      new DefaultPojoColumn("tipoIncremento", "Incremento", "Indica el tipo de incremento"), 
      new DefaultPojoColumn("valorIncremento", "Valor", "Indica el valor utilizado para el incremento", FormatUtils.MillionFormat), 
      new DefaultPojoColumn("salarioDiario", "SD", "Salario Diario", FormatUtils.MillionFormat), 
      new DefaultPojoColumn("factorIntegracion", "FI", "Factor de Integración", FormatUtils.MillionFormatFourDigits), 
      new DefaultPojoColumn("salarioDiarioIntegrado", "SDI", "Salario Diario Integrado", FormatUtils.MillionFormat), 
      new DefaultPojoColumn("salarioBaseCotizacion", "SBC", "Salario Base de Cotización", FormatUtils.MillionFormat), 
      new DefaultPojoColumn("tipoSalario", "Tipo Salario", "Indica el tipo de salario del empleado"), 
      new DefaultPojoColumn("tipoPago", "Tipo Pago", "Indica el tipo de pago del empleado"), }, false, true);
    
    // Column index 2 is "fecha", so the table opens with the most recent salary changes first.
    table.getPojoModel().addSort(2, PojoTableModel.SORT_DIR.DESC);
    
    return table;
  }
  
  @Override
  protected List<FilterEntry> createFilters()
  {
    List<FilterEntry> l = new ArrayList<FilterEntry>();
    
    // Each filter key is a query alias that is passed unchanged to the payroll service along with
    // the filter value.
    l.add(new FilterEntry("No.", new IntegerFilterProperty("empl.numero", this)));
    l.add(new FilterEntry("Empleado", new TextFilterProperty("p.nombre", this)));
    // The combo choices are fixed strings that are compared against the stored values, so their
    // spelling must match the data exactly.
    l.add(new FilterEntry("Periodicidad", new ComboFilterProperty("empl.periodicidad", this, new Object[] { "Semanal", "Decenal", "Catorcenal", "Quincenal", "Mensual" })));
    l.add(new FilterEntry("Status", new ComboFilterProperty("empl.status", this, new Object[] { "Alta", "Baja", "En Proceso" })));
    l.add(new FilterEntry("Evento", new TextFilterProperty("e.tipoevento", this)));
    l.add(new FilterEntry("Fecha", new RangeDateFilterProperty("e.fecha", this, 1)));
    
    return l;
  }
  
  @Override
  protected int countRecords(List<Filter> filters)
  {
    // The base panel uses this count together with loadRecords to work out the pages.
    return getNominasService().countEventosSalario(filters);
  }
  
  @Override
  protected List<EventoSalarioDto> loadRecords(List<Filter> filters, List<Order> orders, int startIndex, int rowsPerPage)
  {
    // findEventosSalario takes the page size before the start index, which is the reverse of this
    // method's parameter order.
    return getNominasService().findEventosSalario(filters, orders, rowsPerPage, startIndex);
  }

  /**
   * Adds one salary change through two steps. First the user picks an employee with "Alta" status,
   * ordered by number. Then a dialog matching that employee's fiscal regime asks for the change
   * details. The new event is created by the operations service and inserted into the visible
   * table. Declining either dialog returns early with nothing created.
   */
  final void addSalaryChange()
  {
    List<Filter> filters = FilterFactory.toList(new Filter[] {
      FilterFactory.eq("e.status", "Alta") });
    List<Order> orders = Order.toList(new Order[] {
      Order.asc("e.numero") });
    
    // Both paging arguments are -1, and the full result list is passed to the selector.
    List<EmpleadoNominaDto> employees = getNominasService().findEmpleados(
      filters, 
      orders, -1, -1);
    
    PojoColumn[] columns = {
      new DefaultPojoColumn("numero", "No.", "Número de empleado"), 
      new DefaultPojoColumn("personaNombre", "Nombre", "Nombre del mpleado"), 
      new DefaultPojoColumn("periodicidad", "Periodicidad", "Periodicidad"), 
      new DefaultPojoColumn("fechaIngreso", "Ingreso", "Fecha de Ingreso", FormatUtils.SimpleDateFormat) };
    
    AccountSelectorDialog2<EmpleadoNominaDto> dialog = new AccountSelectorDialog2<EmpleadoNominaDto>(getParentWindow(), employees, EmpleadoNominaDto.class, columns);
    
    dialog.setTitle("Selector de Empleado");
    dialog.setHeaderTitle("Seleccionar empleado");
    dialog.setHeaderDescription("Indique el empleado para el cambio de salario");
    
    // isAccepted() is read right after these calls, so the choice must be made before execution
    // reaches the check.
    dialog.buildContent();
    dialog.setSize(600, 400);
    
    if (!dialog.isAccepted())
    {
      return;
    }
    
    EmpleadoNominaDto empleado = (EmpleadoNominaDto)dialog.getSelectedItem();
    
    // Wage-and-salary employees get the full salary breakdown dialog. Employees under the
    // assimilated regime get a schedule dialog that only sets a new amount. An employee under any
    // other regime falls through both branches and nothing is created.
    if (RegimenFiscalUtils.isSueldosYSalarios(empleado.getRegimenFiscal()))
    {
      // These locals are filled only from the accepted dialog. Declaring them up front just groups
      // the values passed to createSalaryEvent.
      Date fechaIncremento = null;
      String tipoIncremento = null;
      BigDecimal valor = null;
      BigDecimal sd = null;
      BigDecimal fi = null;
      BigDecimal sdi = null;
      BigDecimal sbc = null;
      String tipoSueldo = null;
      String tipoJornada = null;
      
      // Loads the vacation-table rows named in the employee's record, ordered by starting
      // seniority in ascending order, and hands them to the dialog.
      List<Filter> f = FilterFactory.toList(new Filter[] {
        FilterFactory.eq("e.nombre", empleado.getTablaVacaciones()) });
      List<Order> o = Order.toList(new Order[] {
        Order.asc("e.antiguedadinicial") });
      
      List periodos = getEmpresaService().findTablaVacaciones(f, o, -1, -1);
      
      IncreaseSalaryDialog increaseSalaryDialog = new IncreaseSalaryDialog(getParentWindow(), getEmpresaService(), getNominasService(), empleado, periodos);
      
      if (!increaseSalaryDialog.isAccepted())
      {
        return;
      }
      
      fechaIncremento = increaseSalaryDialog.getApplyDate();
      tipoIncremento = increaseSalaryDialog.getIncrementType();
      valor = increaseSalaryDialog.getIncrementValue();
      sd = increaseSalaryDialog.getDailySalary();
      fi = increaseSalaryDialog.getIntegrationFactor();
      sdi = increaseSalaryDialog.getIntegratedDailySalary();
      sbc = increaseSalaryDialog.getContributionBase();
      tipoSueldo = increaseSalaryDialog.getSalaryType();
      tipoJornada = increaseSalaryDialog.getPaymentType();
      
      // The operations service creates the event and returns it. The returned DTO is what gets
      // inserted, so the row shows the values as created by the service.
      EventoSalarioDto eventoSalario = getOperacionesService().createSalaryEvent(empleado
        .getId(), fechaIncremento, tipoIncremento, valor, sd, fi, sdi, sbc, tipoSueldo, tipoJornada);
      
      getTable().getPojoModel().insertPojo(eventoSalario);
      
    }
    else if (RegimenFiscalUtils.isAsimilados(empleado.getRegimenFiscal()))
    {
      SalaryChangeScheduleDialog scheduleDialog = new SalaryChangeScheduleDialog(getParentWindow(), getEmpresaService(), getNominasService(), empleado);
      
      if (!scheduleDialog.isConfirmed())
      {
        return;
      }
      
      Date fecha = scheduleDialog.getSelectedStartDate();
      BigDecimal sueldoSemanal = scheduleDialog.getNewSalary();
      
      // Only the employee id, start date and new amount are sent for this regime. None of the
      // salary-component fields are included.
      EventoSalarioDto eventoSalario = getOperacionesService().createSalaryAmountEvent(empleado
        .getId(), fecha, sueldoSemanal);
      
      getTable().getPojoModel().insertPojo(eventoSalario);
    }
  }
  
  final void cancelSelectedChanges()
  {
    // In Swing terms, 2 as the option type is OK_CANCEL_OPTION and 2 as the message type is
    // WARNING_MESSAGE. Anything other than 0 (OK_OPTION), including closing the dialog, aborts.
    if (JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea cancelar los cambios seleccionados?", "Confirmación", 2, 2) != 0)
    {
      return;
    }
    // Events are cancelled one at a time. If a service call throws, the events already handled
    // stay cancelled and stay removed from the table, and the rest are left as they were.
    for (EventoSalarioDto eventoSalarioDto : getSelectedItems())
    {
      getOperacionesService().cancelSalaryEvent(eventoSalarioDto.getId());
      
      // The row is removed from the model only after its cancellation call returns.
      getTable().getPojoModel().deletePojo(eventoSalarioDto);
    }
  }
}
