/*
 * Shows the subcontracting records of payroll employees in a paged, filterable table and lets the
 * user add, edit and delete them. countPojos and loadPojos feed the table from the payroll service
 * using the filters built by createFilters. onAdd and onDoubleClick open SubcontratacionDialog and
 * then refetch the saved record by id to insert or replace its row. deleteSelected closes each
 * selected record through the record service and drops its row. The button bar holds reset, two
 * observing actions, DeleteAction, and a toggle bound to the content split pane, table panel and
 * search panel.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.SubcontratacionNominaDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.Con.actions.CompanyObservingAction;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.SingleRowObservingAction;
import com.belnovio.cofac.Con.payroll.SubcontratacionDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class SubcontratacionPanel extends PojoPagedPanel<SubcontratacionNominaDto> {

  public SubcontratacionPanel() {
    super(false, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTitle() {
    return "Nóminas » Subcontratación";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription() {
    return "Indicar las ocasiones en que el empleado ha sido subcontratado";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected JPanel createButtonPanel(JPanel panel) {
    // Fills the given panel, or a new one with zero insets when none is passed.
    if (panel == null) {
      panel = new JPanel(
          new MigLayout("insets 0")
      );
    }
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
    panel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    panel.add(
        GuiUtils.reporteForm(GuiUtils.createButton(new CompanyObservingAction(this))));
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowObservingAction(this))));
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
    // The empty label takes all the remaining width, pushing the toggle button to the right end of
    // the bar.
    panel.add(new JLabel(), "width 100%");
    // The toggle's action receives the content component cast to JSplitPane, so
    // getContentComponent must return one here or the cast fails.
    panel.add(
        GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this,
            (JSplitPane) this.getContentComponent(),
            this.getTablePanel(), this.getSearchPanel()))));
    return panel;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected PojoTable createTable() {
    // Columns are bound by property name. The first three set export fields naming query paths
    // (empl.numero, p.nombre, empl.periodicidad), and both date columns share one full date-time
    // renderer.
    return new PojoTable(SubcontratacionNominaDto.class, new PojoColumn[] {
        new com.belnovio.cofac.partidas.table.ColumnBuilder("empleadoNumero", "No.",
            "Número de empleado").setExportFields("empl.numero"),
        new com.belnovio.cofac.partidas.table.ColumnBuilder("personaNombre", "Empleado",
            "Nombre del empleado").setExportFields("p.nombre"),
        new com.belnovio.cofac.partidas.table.ColumnBuilder("empleadoPeriodicidad",
            "Periodicidad", "Indica la periodicidad del empleado")
            .setExportFields("empl.periodicidad"),
        new DefaultPojoColumn("empresa", "Empresa",
            "Nombre de la empresa donde fué subcontratado"),
        new DefaultPojoColumn("rfc", "RFC", "de la empresa donde fué subcontratado"),
        new DefaultPojoColumn("desde", "Desde", "Fecha inicial de la subcontratación",
            CellRendererFactory.of(LocalDateUtils.FullDateTimeFormat)),
        new DefaultPojoColumn("hasta", "Hasta", "Fecha de término de la subcontratación",
            CellRendererFactory.of(LocalDateUtils.FullDateTimeFormat)),
        new DefaultPojoColumn("actividad", "Actividad",
            "La actividad que el empleado realizó durante la subcontratación")
    }, false, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected List<FilterPropertyWrapper> createFilters() {
    // Each filter pairs a label with a query path. Number and name use the same paths as the
    // matching column exports, while company, RFC and activity filter on fields under the e alias.
    final List<FilterPropertyWrapper> props = new ArrayList<>();
    props.add(new FilterPropertyWrapper("No.",
        new IntegerFilterProperty("empl.numero", this)));
    props.add(new FilterPropertyWrapper("Empleado",
        new TextFilterProperty("p.nombre", this)));
    props.add(new FilterPropertyWrapper("Empresa",
        new TextFilterProperty("e.empresa", this)));
    props.add(new FilterPropertyWrapper("RFC",
        new TextFilterProperty("e.rfc", this)));
    props.add(new FilterPropertyWrapper("Actividad",
        new TextFilterProperty("e.actividad", this)));
    return props;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onAdd() {
    // The dialog offers only employees with status Alta, ordered by number, plus the map returned
    // by mapaListasClaves.
    List<EmpleadoNominaDto> empleados = getPayrollService().findEmpleadosNomina(
        CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.status", "Alta")}),
        CollectionUtils.toList(new Order[] {Order.asc("e.numero")}), -1, -1);
    Map factoresRiesgo =
        getPayrollService().mapaListasClaves();
    SubcontratacionDialog dialog = new SubcontratacionDialog(getWindow(),
        getRecordService(), empleados, factoresRiesgo);
    dialog.setTitle("Agregar Subcontratación");
    // On confirmation the saved record is fetched again by the id the dialog reports, so the
    // inserted row is the record as the service returns it.
    if (dialog.edit(null)) {
      int id = dialog.getId();
      SubcontratacionNominaDto sub = getPayrollService().findSubcontratacionNomina(
          CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.id", id)}));
      getTable().getPojoModel().insertPojo(sub);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onDoubleClick() {
    List<EmpleadoNominaDto> empleados = getPayrollService().findEmpleadosNomina(
        CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.status", "Alta")}),
        CollectionUtils.toList(new Order[] {Order.asc("e.numero")}), -1, -1);
    Map factoresRiesgo =
        getPayrollService().mapaListasClaves();
    SubcontratacionDialog dialog = new SubcontratacionDialog(getWindow(),
        getRecordService(), empleados, factoresRiesgo);
    dialog.setTitle("Modificar Subcontratación");
    // Edits the currently selected record; on confirmation it is reloaded by its id and replaces
    // the old row in the table model.
    SubcontratacionNominaDto sub = getSelectedDto();
    if (dialog.edit(sub)) {
      sub = getPayrollService().findSubcontratacionNomina(
          CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.id", sub.getId())}));
      getTable().getPojoModel().updatePojo(sub);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void deleteSelected() {
    // Cancelling or closing the dialog returns without touching anything.
    int n = JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar las subcontrataciones " +
            "seleccionadas?",
        "Confirmación",
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.WARNING_MESSAGE);
    if (n != JOptionPane.OK_OPTION) {
      return;
    }
    // Each selected record is closed in the record service and then removed from the table. If a
    // call throws, the records already processed stay closed and removed.
    for (SubcontratacionNominaDto sub : getSelectedDtos()) {
      getRecordService().closeSubcontratacion(sub.getId());
      getTable().getPojoModel().deletePojo(sub);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int countPojos(List<Filter> filters) {
    // Total count of records matching the filters, used alongside loadPojos by the paged table.
    return getPayrollService().countSubcontratacionesNomina(filters);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected List<SubcontratacionNominaDto> loadPojos(List<Filter> filters, List<Order> orders,
                                              int firstResult, int maxResults) {
    // Returns one page of records for the given filters and orders, passing the paging values
    // through to the payroll service.
    return getPayrollService().findSubcontratacionesNomina(
        filters, orders, maxResults, firstResult);
  }

}
