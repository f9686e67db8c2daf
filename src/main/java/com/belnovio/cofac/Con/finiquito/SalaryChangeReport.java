/*
 * Paged report of employee salary-change events, backed by the query service for counting and
 * loading pages and by the record service for changes. The toolbar wires schedule and cancel
 * actions that call back into scheduleSalaryChange and cancelSelectedChanges. After a save or a
 * cancellation, those methods update the table model in place with insertPojo or deletePojo rather
 * than reloading the page. The filters use the same query aliases as the table's export fields,
 * such as empl.numero and p.nombre, so both refer to one set of columns.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.Catalogos.IncomeChangeDialog;
import com.belnovio.cofac.Con.Catalogos.SalaryChangeDialog2;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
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

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class SalaryChangeReport extends PojoPagedPanel<EventoSalarioDto> {
  public SalaryChangeReport() {
    super(false, true);
  }

  @Override
  public String getTitle() {
    return "Nóminas » Cambios de Salario";
  }

  @Override
  public String getDescription() {
    return "Muestra todos los cambios de salario que han sufrido los empleados";
  }

  @Override
  protected boolean hasDoubleClickAction() {
    return false;
  }

  @Override
  protected JPanel createButtonPanel(JPanel panel) {
    // Buttons are laid out left to right: reset, a vertical separator, schedule and cancel. An
    // empty label set to width 100% takes the spare space, which pushes the filter toggle to the
    // right edge.
    JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
    buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ScheduleSalaryChangeAction(this))));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelSalaryChangeAction(this))));
    buttonPanel.add(new JLabel(), "width 100%");
    // The cast requires getContentComponent to return a JSplitPane here; any other component type
    // makes building the button panel fail with a ClassCastException.
    buttonPanel.add(
        GuiUtils.reporteForm(
            new JToggleButton(
                new NavigatorFilterAction(
                    this,
                    (JSplitPane) this.getContentComponent(),
                    this.getTablePanel(),
                    this.getSearchPanel()))));
    return buttonPanel;
  }

  @Override
  protected PojoTable createTable() {
    // Each column reads the DTO property named by its first argument. Money columns use
    // MillionFormat, and the integration factor uses the four-digit variant so its finer precision
    // stays visible.
    PojoTable table =
        new PojoTable(
            EventoSalarioDto.class,
            new PojoColumn[] {
              new ColumnBuilder("empleadoNumero", "No.", "Número de empleado")
                  .setExportFields("empl.numero"),
              new ColumnBuilder("personaNombre", "Empleado", "Nombre del empleado")
                  .setExportFields("p.nombre"),
              new DefaultPojoColumn("regimenFiscal", "R.F.C.", "Régimen fiscal de contratación del empleado"),
              new DefaultPojoColumn("fecha", "Fecha", "Fecha de aplicación del cambio de salario", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
              new DefaultPojoColumn("fechaImss", "Fecha IMSS", "Fecha de aplicación en el IMSS", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
              new DefaultPojoColumn("tipoEvento", "Evento", "Indica el tipo de evento"),
              new DefaultPojoColumn("tipoIncremento", "Incremento", "Indica el tipo de incremento"),
              new DefaultPojoColumn("valorIncremento", "Valor", "Indica el valor utilizado para el incremento", CellRendererFactory.of(FormatUtils.MillionFormat)),
              new DefaultPojoColumn("salarioDiario", "SD", "Salario Diario", CellRendererFactory.of(FormatUtils.MillionFormat)),
              new DefaultPojoColumn("factorIntegracion", "FI", "Factor de Integración", CellRendererFactory.of(FormatUtils.MillionFormatFourDigits)),
              new DefaultPojoColumn("salarioDiarioIntegrado", "SDI", "Salario Diario Integrado", CellRendererFactory.of(FormatUtils.MillionFormat)),
              new DefaultPojoColumn("salarioBaseCotizacion", "SBC", "Salario Base de Cotización", CellRendererFactory.of(FormatUtils.MillionFormat)),
              new DefaultPojoColumn("tipoSalario", "Tipo Salario", "Indica el tipo de salario del empleado"),
              new DefaultPojoColumn("tipoPago", "Tipo Pago", "Indica el tipo de pago del empleado"),
            },
            false,
            true);
    // The index refers to a position in the column array above, so reordering the columns changes
    // which one is the default descending sort.
    table.getPojoModel().addSort(3, PojoTableModel.SORT_DIR.DESC);
    return table;
  }

  @Override
  protected List<FilterPropertyWrapper> createFilters() {
    // Filter property names are query aliases (empl., p., e.) rather than DTO properties. They
    // must match the names that countEventosSalario and findEventosSalario understand.
    ArrayList filters = new ArrayList();
    filters.add(
        new FilterPropertyWrapper("No.", new IntegerFilterProperty("empl.numero", this)));
    filters.add(new FilterPropertyWrapper("Empleado", new TextFilterProperty("p.nombre", this)));
    filters.add(
        new FilterPropertyWrapper(
            "Periodicidad",
            new ComboFilterProperty(
                "empl.periodicidad",
                this,
                new Object[] {"Semanal", "Decenal", "Catorcenal", "Quincenal", "Mensual"})));
    filters.add(
        new FilterPropertyWrapper(
            "Status", new ComboFilterProperty("empl.status", this, new Object[] {"Alta", "Baja", "En Proceso"})));
    filters.add(
        new FilterPropertyWrapper("Evento", new TextFilterProperty("e.tipoevento", this)));
    filters.add(new FilterPropertyWrapper("Fecha", new RangeDateFilterProperty("e.fecha", this, 1)));
    return filters;
  }

  @Override
  protected int countPojos(List<Filter> filters) {
    // The count and the page loader below receive the same filter list, which keeps the total row
    // count consistent with the pages shown.
    return this.getQueryService().countEventosSalario(filters);
  }

  @Override
  protected List<EventoSalarioDto> loadPojos(
      List<Filter> filters, List<Order> orders, int first, int count) {
    return this.getQueryService().findEventosSalario(filters, orders, count, first);
  }

  /**
   * Picks an active employee and records a new salary event through one of two dialogs, chosen by
   * the employee's fiscal regime. If the employee fits neither isSalary nor isAssimilated, or the
   * user cancels any dialog, nothing is saved and the table stays unchanged.
   */
  final void scheduleSalaryChange() {
    // Only employees with status Alta are offered, sorted by employee number.
    List employees =
        this.getQueryService()
            .findEmpleadosNomina(
                CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.status", "Alta")}),
                CollectionUtils.toList(new Order[] {Order.asc("e.numero")}),
                -1,
                -1);
    PojoColumn[] columns = {
      new DefaultPojoColumn("numero", "No.", "Número de empleado"),
      new DefaultPojoColumn("personaNombre", "Nombre", "Nombre del empleado"),
      new DefaultPojoColumn("periodicidad", "Periodicidad", "Periodicidad"),
      new DefaultPojoColumn("fechaIngreso", "Ingreso", "Fecha de Ingreso", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
    };
    FilterableTableDialog selector =
        new FilterableTableDialog(this.getWindow(), employees, EmpleadoNominaDto.class, columns);
    selector.setTitle("Selector de Empleado");
    selector.setFormTitle("Seleccionar empleado");
    selector.setFormDescription("Indique el empleado para el cambio de salario");
    selector.buildLayout();
    selector.setSize(600, 400);
    // Continues only when the selector reports a confirmed choice; the chosen row is then cast to
    // EmpleadoNominaDto.
    if (selector.showWithoutData()) {
      EmpleadoNominaDto employee = (EmpleadoNominaDto) selector.getSelectedPojo();
      // Salaried employees get the full salary dialog, which supplies the date, increment, SD, FI,
      // SDI, SBC and salary and payment types. Assimilated employees get the simpler income
      // dialog, which supplies only a start date and a new amount.
      if (PerceptionTypeCatalog2.isSalary(employee.getRegimenFiscal())) {
        SalaryChangeDialog2 salaryDialog =
            new SalaryChangeDialog2(
                this.getWindow(), this.getCompanyService(), this.getQueryService(), employee);
        if (salaryDialog.reset()) {
          LocalDate effectiveDate = salaryDialog.getEffectiveDate();
          String incrementType = salaryDialog.getIncrementType();
          BigDecimal incrementValue = salaryDialog.getIncrementValue();
          BigDecimal dailySalary = salaryDialog.getDailySalary();
          BigDecimal integrationFactor = salaryDialog.getIntegrationFactor();
          BigDecimal integratedDailySalary = salaryDialog.getIntegratedDailySalary();
          BigDecimal contributionBase = salaryDialog.getContributionBase();
          String salaryType = salaryDialog.getSalaryType();
          String paymentType = salaryDialog.getPaymentType();
          // The saved event returned by the service, not a locally built DTO, is what gets
          // inserted, so the row shows whatever values the service stored.
          EventoSalarioDto salaryEvent =
              this.getRecordService()
                  .saveEventoSalario(
                      employee.getId(),
                      effectiveDate,
                      incrementType,
                      incrementValue,
                      dailySalary,
                      integrationFactor,
                      integratedDailySalary,
                      contributionBase,
                      salaryType,
                      paymentType);
          // Inserting into the model shows the new event without re-running the paged query.
          this.getTable().getPojoModel().insertPojo(salaryEvent);
        }
      } else if (PerceptionTypeCatalog2.isAssimilated(employee.getRegimenFiscal())) {
        IncomeChangeDialog incomeDialog =
            new IncomeChangeDialog(
                this.getWindow(), this.getCompanyService(), this.getQueryService(), employee);
        if (incomeDialog.showDialog()) {
          LocalDate startDate = incomeDialog.getStartDate();
          BigDecimal newSalary = incomeDialog.getNewSalary();
          EventoSalarioDto incomeEvent =
              this.getRecordService().updateEventoSalario(employee.getId(), startDate, newSalary);
          this.getTable().getPojoModel().insertPojo(incomeEvent);
        }
      }
    }
  }

  /**
   * Cancels every selected event after one confirmation. Each one is sent to the record service
   * and then removed from the table model.
   */
  final void cancelSelectedChanges() {
    // JOptionPane returns 0 (OK_OPTION) only when OK is pressed; Cancel or closing the dialog
    // leaves everything unchanged.
    if (JOptionPane.showConfirmDialog(
            this.getWindow(),
            "¿Desea cancelar los cambios seleccionados?",
            "Confirmación",
            2,
            2)
        == 0) {
      // The selection is read once before the loop, so the deletePojo calls inside it do not
      // change which DTOs are visited.
      Iterator iterator = this.getSelectedDtos().iterator();

      while (iterator.hasNext()) {
        EventoSalarioDto dto = (EventoSalarioDto) iterator.next();
        // The service call runs before the row is removed. If it throws partway, rows already
        // processed are gone from the table, and the failing row and the rows after it remain.
        this.getRecordService().closeNomina(dto.getId());
        this.getTable().getPojoModel().deletePojo(dto);
      }
    }
  }
}
