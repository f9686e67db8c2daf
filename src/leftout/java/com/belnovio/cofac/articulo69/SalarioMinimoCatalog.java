/*
 * Catalog panel for minimum-wage entries by economic zone and year, built on
 * AbstractCatalogPanel's table, paging and add, edit and delete hooks. A year combo and a zone
 * combo feed buildFilters, and changing either reloads the table through reset. Add and edit open
 * a SalarioMinimoDialog and, on success, reread the row by id from the service before putting it
 * into the table model. Delete asks for confirmation first. downloadSalarios runs a
 * SalarioDownloadTask for a chosen year on its own thread behind a ProgressDialog.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.cofac.dialogs.YearSelectorDialog;
import com.belnovio.cofac.empresa.ui.AbstractCatalogPanel;
import com.belnovio.cofac.empresa.ui.ActionButtonAction;
import com.belnovio.cofac.empresa.ui.AddAction;
import com.belnovio.cofac.empresa.ui.DeleteAction;
import com.belnovio.cofac.empresa.ui.EditAction;
import com.belnovio.cofac.settings.dialogs.SalarioMinimoDialog;
import com.belnovio.cofac.ui.panels.progress.ProgressDialog;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class SalarioMinimoCatalog extends AbstractCatalogPanel<SalarioMinimoDto> {

  public SalarioMinimoCatalog() {
    super(true);
  }

  @Override
  public String getTitle() {
    return "Global » Salarios Mínimos";
  }

  @Override
  public String getDescription() {
    return "Administra los salarios mínimos de las zonas económicas";
  }

  @Override
  protected String getAddTooltip() {
    return "Agregar nueva entrada de salario mínimo";
  }

  @Override
  protected String getEditTooltip() {
    return "Modificar la entrada seleccionada";
  }

  @Override
  protected String getDeleteTooltip() {
    return "Eliminar la entrada seleccionada";
  }

  /**
   * Both combos are created in createFilterPanel, so buildFilters depends on that having run
   * first.
   */
  JComboBox anioCombo;
  JComboBox zonaCombo;

  @Override
  protected JPanel createFilterPanel(JPanel root) {
    this.anioCombo = GuiUtils.createAutocompletionComboBox();
    this.zonaCombo = GuiUtils.createAutocompletionComboBox();
    // Index 0 (Todas) means no zone filter; buildFilters filters by zone only for indexes above 0.
    zonaCombo.addItem("Todas");
    zonaCombo.addItem("A");
    zonaCombo.addItem("B");
    zonaCombo.addItem("F");

    CofacUtils.fillYearCombo(anioCombo, 2014, true, true);
    // Initial selections are set before the listeners below are added, so they do not trigger a
    // reset.
    anioCombo.setSelectedIndex(0);
    zonaCombo.setSelectedIndex(0);

    JPanel selTitle = new JPanel(new MigLayout("insets 0"));
    selTitle.add(GuiUtils.createBoldLabel("Año"));
    selTitle.add(GuiUtils.createBoldLabel("Zona"), "wrap");
    selTitle.add(anioCombo);
    selTitle.add(zonaCombo);

    JPanel topPanel = new JPanel(new MigLayout("insets 0"));
    topPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ActionButtonAction(this))));
    topPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
    topPanel.add(selTitle);
    topPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
    topPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAction(this))));
    topPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAction(this))));
    topPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
    topPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
    topPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SalarioImportAction(this))));
    // Any change in year or zone reloads the table with the new filters.
    anioCombo.addActionListener((ActionEvent e) -> reset());
    zonaCombo.addActionListener((ActionEvent e) -> reset());

    return topPanel;
  }

  @Override
  protected PojoTable createTable() {
    PojoTable table = new PojoTable(SalarioMinimoDto.class, new PojoColumn[]{
      new DefaultPojoColumn("zona", "Zona"),
      new DefaultPojoColumn("anio", "Año"),
      new DefaultPojoColumn("desde", "Desde", FormatUtils.SimpleDateFormat),
      new DefaultPojoColumn("hasta", "Hasta", FormatUtils.SimpleDateFormat),
      new DefaultPojoColumn("salario", "Salario Diario", FormatUtils.MillionFormat)
    }, false, true);
    // Rows sort by Año (column 1) descending, then by Zona (column 0).
    table.getPojoModel().addSort(1, PojoTableModel.SORT_DIR.DESC);
    table.getPojoModel().addSort(0);
    return table;
  }

  @Override
  protected List<Filter> buildFilters() {
    // Base filters may be null; a fresh list is created so the year and zone conditions can still
    // be added.
    List<Filter> filters = super.buildFilters();
    if (filters == null) {
      filters = new ArrayList<>();
    }
    // Items are NamedObjects from fillYearCombo; only an id above 0 adds e.anio equal to that id.
    NamedObject anio = (NamedObject) anioCombo.getSelectedItem();
    if (anio.getId() > 0) {
      filters.add(FilterFactory.eq("e.anio", anio.getId()));
    }
    // For example, choosing B (index 2) adds e.zona equal to B; Todas adds nothing.
    if (zonaCombo.getSelectedIndex() > 0) {
      filters.add(FilterFactory.eq("e.zona", zonaCombo.getSelectedItem()));
    }
    return filters;
  }

  @Override
  protected void onAdd() {
    SalarioMinimoDialog dialog = new SalarioMinimoDialog(getOwner(), getService());
    dialog.setTitle("Agregar Salario Mínimo");
    SalarioMinimoDto r = new SalarioMinimoDto();
    if (dialog.showSalario(r)) {
      // The dialog's id identifies the saved row, which is reread so the table shows what the
      // service stored.
      int id = dialog.getId();
      r = getService().findFirst(FilterFactory.toList(FilterFactory.eq("e.id", id)));
      this.getTable().getPojoModel().insertPojo(r);
    }
  }

  @Override
  protected void onEdit() {
    SalarioMinimoDialog dialog = new SalarioMinimoDialog(getOwner(), getService());
    SalarioMinimoDto r = getSelectedPojo();
    dialog.setTitle("Modificar Salario Mínimo");
    if (dialog.showSalario(r)) {
      // The edited row is reread by its id and replaces the old one in the model.
      r = getService().findFirst(FilterFactory.toList(FilterFactory.eq("e.id", r.getId())));
      this.getTable().getPojoModel().updatePojo(r);
    }
  }

  @Override
  protected void onDelete() {
    SalarioMinimoDto r = getSelectedPojo();
    int answer = JOptionPane.showConfirmDialog(getOwner(),
      "¿Desea eliminar el salario mínimo seleccionado?",
      "Confirmación",
      JOptionPane.OK_CANCEL_OPTION,
      JOptionPane.WARNING_MESSAGE);
    // Cancelling or closing the confirmation leaves the entry untouched.
    if (answer != JOptionPane.OK_OPTION) {
      return;
    }
    // The service deletion comes first; the row leaves the table only if that call returns
    // normally.
    getService().delete(r.getId());
    this.getTable().getPojoModel().deletePojo(r);
  }

  @Override
  protected int countRows(List<Filter> filters) {
    return getService().count(filters);
  }

  @Override
  protected List<SalarioMinimoDto> loadRows(List<Filter> filters, List<Order> sort, int start, int pageSize) {
    // findPage takes pageSize before start, the reverse of this method's parameter order.
    return getService().findPage(filters, sort, pageSize, start);
  }

  final void downloadSalarios() {
    YearSelectorDialog dialog = new YearSelectorDialog(getOwner());
    // Nothing runs if no year is chosen.
    if (!dialog.chooseYear()) {
      return;
    }
    int year = dialog.getSelectedYear();
    // The dialog is created before the task so the task can report into it.
    ProgressDialog worker = new ProgressDialog(getOwner(), false);
    Runnable task = new SalarioDownloadTask(this, year, worker);
    Thread thread = new Thread(task);
    thread.setName("DownloadZonaEconomicaThread");
    thread.start();
    worker.start("Actualizando Zonas Económicas",
      "Actualizando salarios mínimos del año " + year);
  }
}
