/*
 * Shows a paged Swing catalog of quoters with name, email, phone, signature and disabled columns,
 * filterable by name. Counting and page loading go to the catalog DAO. Adding and editing open a
 * QuoteDialog. On success the record is read again by id from the DAO, and its row is inserted or
 * replaced in the table model. Deleting and removing a signature both ask for confirmation, call
 * the persistence service with the selected id, then change the row locally. The button panel
 * wires the shared reset, refresh, row-observing and selection actions, the signature-removal
 * action and a filter-pane toggle.
 */
package com.belnovio.cofac.Con.actions5;

import static com.belnovio.cofac.util2.FilterBuilders.byId;
import static com.belnovio.common.util.GuiUtils.createButton;
import static com.belnovio.common.util.GuiUtils.reporteForm;

import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizadorDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.RefreshAction;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.RowObservingAction;
import com.belnovio.cofac.Con.actions.RowSelectionAction;
import com.belnovio.cofac.Con.Catalogos.QuoteDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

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

public class CotizadorCatalog extends PojoPagedPanel<CotizadorDto> {
  public CotizadorCatalog() {
    super(false, true);
  }

  // The quoters are read through the query facade and written through the business facade.

  RecordService getPersistence() {
    return getRecordService();
  }

  @Override
  public String getTitle() {
    return "Empresa » Catálogo de Cotizadores";
  }

  @Override
  public String getDescription() {
    return "Listado de todas las personas que realizarán cotizaciones a los clientes";
  }

  @Override
  protected JPanel createButtonPanel(JPanel panel) {
    JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
    buttonPanel.add(reporteForm(createButton(new ResetAction(this))));
    // growy stretches the separator to the full height of the button row, with five pixels of gap
    // on each side.
    buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "gapleft 5, gapright 5, growy");
    buttonPanel.add(reporteForm(createButton(new RefreshAction(this))));
    buttonPanel.add(reporteForm(createButton(new RowObservingAction(this))));
    buttonPanel.add(reporteForm(createButton(new RowSelectionAction(this))));
    buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "gapleft 5, gapright 5, growy");
    // This action calls removeSignature on this catalog and stays enabled only for a single
    // selected row that has a signature.
    buttonPanel.add(reporteForm(createButton(new RemoveSignatureAction(this))));
    // The empty label takes up the remaining width, which pushes the filter toggle to the right
    // edge of the panel.
    buttonPanel.add(new JLabel(), "width 100%");
    // The content component must be a JSplitPane here, or the cast throws ClassCastException while
    // the panel is being built.
    buttonPanel.add(reporteForm(new JToggleButton(new NavigatorFilterAction(this,
        (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))));
    return buttonPanel;
  }

  @Override
  protected PojoTable createTable() {
    return new PojoTable(CotizadorDto.class, new PojoColumn[]{
        new DefaultPojoColumn("nombre", "Nombre"),
        new DefaultPojoColumn("correo", "Correo"),
        new DefaultPojoColumn("telefono", "Teléfono"),
        new DefaultPojoColumn("conFirma", "Firma", "Indica si la firma ya fué capturada"),
        new DefaultPojoColumn("deshabilitado", "Deshabilitado")
    }, true, true);
  }

  @Override
  protected List<FilterPropertyWrapper> createFilters() {
    List<FilterPropertyWrapper> list = new ArrayList<>();
    list.add(new FilterPropertyWrapper("Nombre",
        new TextFilterProperty("e.nombre", this)));
    return list;
  }

  @Override
  public void onAdd() {
    QuoteDialog dialog = new QuoteDialog(getWindow(), getCatalogoDao(), getPersistence(), getAccessService());
    dialog.setFormTitle("Agregar Cotizador");
    // Passing null opens the dialog with no existing quoter. Only a true result leads to the DAO
    // lookup by the id that the dialog reports for the new record.
    if (dialog.loadQuote(null)) {
      int quoteId = dialog.getQuoteId();
      // The new row is built from a fresh DAO read by id, not from what the dialog holds.
      CotizadorDto dto = getCatalogoDao().findCotizador(byId(quoteId));
      getTable().getPojoModel().insertPojo(dto);
      refresh();
    }
  }

  @Override
  protected void onDoubleClick() {
    CotizadorDto dto = getSelectedDto();
    QuoteDialog dialog = new QuoteDialog(getWindow(), getCatalogoDao(), getPersistence(), getAccessService());
    dialog.setFormTitle("Modificar Cotizador");
    if (dialog.loadQuote(dto)) {
      // The edited row is replaced with the stored record read again under the same id, so the
      // table shows what was saved.
      dto = getCatalogoDao().findCotizador(byId(dto.getId()));
      getTable().getPojoModel().updatePojo(dto);
    }
  }

  @Override
  protected void deleteSelected() {
    CotizadorDto dto = getSelectedDto();
    // The dialog offers OK and Cancel, and the result is compared with YES_OPTION. In Swing
    // OK_OPTION and YES_OPTION are both 0, so pressing OK continues.
    if (JOptionPane.showConfirmDialog(getWindow(), "Desea eliminar el cotizador seleccionado",
        "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
      return;
    // If this service call throws, the row removal and refresh below are skipped and the table is
    // left as it was.
    getPersistence().printCotizacion(dto.getId());
    getTable().getPojoModel().deletePojo(dto);
    refreshData();
  }

  @Override
  protected int countPojos(List<Filter> list) {
    // Takes the same filter list as loadPojos, so the total used for paging matches the rows that
    // get loaded.
    return getCatalogoDao().countCotizadores(list);
  }

  @Override
  protected List<CotizadorDto> loadPojos(List<Filter> list, List<Order> orders, int maxResults,
      int firstResult) {
    // Passes firstResult before maxResults, the reverse of the order in which this method receives
    // them.
    return getCatalogoDao().findCotizadores(list, orders, firstResult, maxResults);
  }

  // Removes the stored signature of the selected cotizador
  final void removeSignature() {
    // Reads the selected row without a null check. It relies on the action's checkEnabled, which
    // requires exactly one selected row with a signature.
    CotizadorDto dto = getSelectedDto();
    if (JOptionPane.showConfirmDialog(getWindow(), "Desea eliminar la firma del cotizador seleccionado",
        "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
      return;
    getPersistence().printOrdenServicio(dto.getId());
    // Clears the signature fields on the local DTO instead of reloading it. With firmaId at 0, the
    // action's firmaId > 0 test now fails, so it disables for this row.
    dto.setFirmaId(0); dto.setFirma(null);
    getTable().getPojoModel().updatePojo(dto);
  }
}
