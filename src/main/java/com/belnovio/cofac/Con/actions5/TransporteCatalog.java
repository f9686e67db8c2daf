/*
 * Shows a paged catalog of autotransportes, with owner, vehicle data and three insurance policies
 * per vehicle, filterable by name and type. Trailer types are always left out by an extra notIn
 * filter. Rows are counted and loaded through the catalog DAO. Adding and editing open an
 * AutotransporteDialog that gets a persona list cached in the panel; on success the record is read
 * again by id and its row inserted or replaced. Deleting asks once, then cancels each selected
 * transporte through the record service and removes its row. reloadData clears the persona cache,
 * so the next dialog fetches the list again.
 */
package com.belnovio.cofac.Con.actions5;

import static com.belnovio.common.util.CollectionUtils.toList;
import static com.belnovio.common.util.GuiUtils.createButton;
import static com.belnovio.common.util.GuiUtils.reporteForm;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.TransporteDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.RefreshAction;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.RowObservingAction;
import com.belnovio.cofac.Con.actions.RowSelectionAction;
import com.belnovio.cofac.Con.Catalogos.AutotransporteDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class TransporteCatalog extends PojoPagedPanel<TransporteDto> {
  /**
   * Null means not loaded yet. getPersonas fills it and reloadData sets it back to null.
   */
  List<PersonaDto> personas;

  public TransporteCatalog() {
    super(false, true);
  }

  @Override
  public String getTitle() {
    return "Empresa » Catálogo de AutoTransportes";
  }

  @Override
  public String getDescription() {
    return "Administra el listado de autotransportes";
  }

  @Override
  protected JPanel createButtonPanel(JPanel panel) {
    JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
    buttonPanel.add(reporteForm(createButton(new ResetAction(this))));
    // Unlike the quoter catalog, this separator has no explicit gaps. It only stretches to the row
    // height.
    buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    buttonPanel.add(reporteForm(createButton(new RefreshAction(this))));
    buttonPanel.add(reporteForm(createButton(new RowObservingAction(this))));
    buttonPanel.add(reporteForm(createButton(new RowSelectionAction(this))));
    // The empty label takes up the spare width, which pushes the filter toggle to the far right.
    buttonPanel.add(new JLabel(), "width 100%");
    // getContentComponent must return a JSplitPane, or building the panel fails with
    // ClassCastException.
    buttonPanel.add(reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(),
        getTablePanel(), getSearchPanel()))));
    return buttonPanel;
  }

  @Override
  protected PojoTable createTable() {
    PojoTable table = new PojoTable(TransporteDto.class, new PojoColumn[]{
        new DefaultPojoColumn("propietario", "Propietario",
            "Nombre del propietario, vacio cuando es la misma empresa"),
        new DefaultPojoColumn("nombre", "Nombre"),
        new DefaultPojoColumn("tipo", "Tipo"),
        new DefaultPojoColumn("subtipo", "Subtipo"),
        new DefaultPojoColumn("placa", "Placa", "Número de placa"),
        new DefaultPojoColumn("modelo", "Modelo", "Modelo del vehículo"),
        new DefaultPojoColumn("ejes", "Ejes", "Número de ejes"),
        new DefaultPojoColumn("llantas", "Llantas", "Número de llantas totales"),
        new DefaultPojoColumn("rentado", "Rentado",
            "Indica si existe un contrato de arrendamiento por el uso del transporte"),
        new DefaultPojoColumn("aseguradoraRc", "Aseg RC",
            "Nombre de la aseguradora de la póliza de responsabilidad civil"),
        new DefaultPojoColumn("polizaRc", "Póliza RC", "Número de póliza de responsabilidad civil"),
        new DefaultPojoColumn("vencimientoPolizaRc", "Venc RC",
            "Fecha de vencimiento de la póliza de responsabilidad civil"),
        new DefaultPojoColumn("aseguradoraMa", "Aseg MA",
            "Nombre de la aseguradora de la póliza medio ambiental"),
        new DefaultPojoColumn("polizaMa", "Póliza MA", "Número de póliza medio ambiental"),
        new DefaultPojoColumn("vencimientoPolizaMa", "Venc MA",
            "Fecha de vencimiento de la póliza medio ambiental"),
        new DefaultPojoColumn("aseguradoraCarga", "Aseg Carga",
            "Nombre de la aseguradora de la póliza para la carga"),
        new DefaultPojoColumn("polizaCarga", "Póliza Carga", "Número de póliza para la carga"),
        new DefaultPojoColumn("vencimientoPolizaCarga", "Venc Carga",
            "Fecha de vencimiento de la póliza para la carga")
    }, false, true);
    // Starts the table sorted ascending by column index 1. Counted from zero, that is the Nombre
    // column in the array above.
    table.getPojoModel().addSort(1, PojoTableModel.SORT_DIR.ASC);
    return table;
  }

  @Override
  protected List<FilterPropertyWrapper> createFilters() {
    List<FilterPropertyWrapper> list = new ArrayList<>();
    // Both text filters work on fields under the e alias, the same prefix that getFilters uses for
    // its type restriction.
    list.add(new FilterPropertyWrapper("Nombre",
        new TextFilterProperty("e.nombre", this)));
    list.add(new FilterPropertyWrapper("Tipo",
        new TextFilterProperty("e.tipo", this)));
    return list;
  }

  @Override
  protected List<Filter> getFilters() {
    // For example, with a Nombre filter the list ends up holding that filter plus notIn on e.tipo.
    // A Remolque whose name matches is still hidden.
    List<Filter> list = super.getFilters();
    // The superclass may return null when no filter is set. Starting an empty list lets the
    // trailer exclusion always be added.
    if (list == null) list = new ArrayList<>();
    // Trailer types are not listed in this catalog
    list.add(FilterFactory.notIn("e.tipo", toList("Remolque", "Semirremolque")));
    return list;
  }

  @Override
  public void reloadData() {
    // The base reload runs first, then the cache is dropped. The next getPersonas call queries the
    // DAO again.
    super.reloadData();
    personas = null;
  }

  // Loads the personas once and keeps them until the data is reloaded
  private List<PersonaDto> getPersonas() {
    if (personas == null) {
      // Reads the personas with no filters, ordered by nombre ascending. Until the next reload,
      // every dialog reuses this same list instance.
      personas = getCatalogoDao().findPersonas(null, toList(Order.asc("e.nombre")), -1, -1);
    }
    return personas;
  }

  @Override
  protected void onAdd() {
    AutotransporteDialog dialog = new AutotransporteDialog(getWindow(), getCompanyService(),
        getCatalogoDao(), getRecordService(), getPersonas());
    dialog.setFormTitle("Agregar Autotransporte");
    // A null argument opens the dialog for a new transporte. Only a true result leads to the
    // lookup by the id that the dialog reports.
    if (dialog.editTransporte(null)) {
      // Reads the new record through an e.id equality filter, so the row shows the stored values
      // rather than the dialog's.
      TransporteDto dto = getCatalogoDao().findTransporte(
          CollectionUtils.toList(FilterFactory.eq("e.id", dialog.getTransporteId())));
      getTable().getPojoModel().insertPojo(dto);
      refresh();
    }
  }

  @Override
  protected void onDoubleClick() {
    TransporteDto dto = getSelectedDto();
    AutotransporteDialog dialog = new AutotransporteDialog(getWindow(), getCompanyService(), getCatalogoDao(),
        getRecordService(), getPersonas());
    dialog.setFormTitle("Modificar Autotransporte");
    if (dialog.editTransporte(dto)) {
      // Reads the saved record again under the original id and swaps it into the existing row.
      dto = getCatalogoDao().findTransporte(
          toList(FilterFactory.eq("e.id", dto.getId())));
      getTable().getPojoModel().updatePojo(dto);
    }
  }

  @Override
  protected void deleteSelected() {
    // One confirmation covers every selected row. OK is accepted because OK_OPTION and YES_OPTION
    // are both 0.
    if (JOptionPane.showConfirmDialog(getWindow(),
        "¿Desea eliminar los transportes seleccionados?", "Confirmación", JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) return;
    // Each row is cancelled, removed and refreshed in turn. If a cancel throws partway, rows
    // already handled stay removed and later ones are left untouched.
    for (TransporteDto dto : getSelectedDtos()) {
      getRecordService().cancelTransporte(dto.getId());
      getTable().getPojoModel().deletePojo(dto);
      refreshData();
    }
  }

  @Override
  protected int countPojos(List<Filter> list) {
    // Gets the same filter list as loadPojos, so the page count matches the rows loaded.
    return getCatalogoDao().countTransportes(list);
  }

  @Override
  protected List<TransporteDto> loadPojos(List<Filter> list, List<Order> orders, int maxResults,
      int firstResult) {
    // Passes firstResult before maxResults, the reverse of this method's parameter order.
    return getCatalogoDao().findTransportes(list, orders, firstResult, maxResults);
  }
}
