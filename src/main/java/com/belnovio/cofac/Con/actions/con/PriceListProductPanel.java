/*
 * Paged catalogue whose rows are the products priced in one price list. A list selector in the
 * toolbar adds a listaprecio_id filter to the search filters; while the selector is empty, the
 * count is zero and no rows load. reloadData refills the selector first, trying to keep the
 * current list, and then reloads the table. The add and modify dialogs reselect the list they
 * saved. Toolbar actions call back into the package-private methods here to add lists, add items
 * and set prices on the selected rows.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.actions.DeleteAction;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.dialogs2.AmountCaptureDialog;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioDto;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioProductoDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ventas.dialogs.PriceListDialog;
import com.belnovio.cofac.ventas.dialogs.PriceListItemDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Catalogue of the price lists of the point of sale and the price of each product in them. The
 * table shows the products of the list chosen in the selector; choosing another list reloads it.
 */
public class PriceListProductPanel extends PojoPagedPanel<ListaPrecioProductoDto> {

  /**
   * The chosen price list, which is null until one is selected. Every query method checks it
   * before calling the service.
   */
  AutoCompletePanel<ListaPrecioDto> priceListSelector;

  public PriceListProductPanel() {
    super(false, true);
  }

  @Override
  public String getTitle() {
    return "Punto de Venta » Listas de Precios";
  }

  @Override
  public String getDescription() {
    return "Listas de precios y el precio de venta de cada producto en ellas";
  }

  @Override
  protected boolean hasDoubleClickAction() {
    return false;
  }

  @Override
  protected PojoTable<ListaPrecioProductoDto> createTable() {
    // Export fields name the query columns with the same p. and e. prefixes that createFilters and
    // getFilters use.
    PojoTable<ListaPrecioProductoDto> table = new PojoTable<>(ListaPrecioProductoDto.class, new PojoColumn[] {
        new ColumnBuilder("productoCodigo", "Código").setExportFields("p.codigo"),
        new ColumnBuilder("productoCodigoInterno", "Código Interno").setExportFields("p.codigointerno"),
        new ColumnBuilder("productoDescripcion", "Descripción").setExportFields("p.descripcion"),
        new ColumnBuilder("productoUnidad", "Unidad").setExportFields("p.unidad"),
        new ColumnBuilder("productoFamilia", "Familia").setExportFields("p.familia"),
        new DefaultPojoColumn("productoIncluyeImpuestos", "Incluye Imp.", "El precio del producto ya incluye impuestos"),
        new ColumnBuilder("costoVenta", "Precio", "Precio de venta en la lista",
            CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("e.costoventa")
    }, false, true);
    // Rows alternate white and light grey, whatever their content.
    table.setCellColorer(new AlternatingRowColorer(this, Color.white, new Color(240, 240, 240)));
    return table;
  }

  @Override
  protected JPanel createButtonPanel(JPanel p) {
    PojoColumn[] columns = { new DefaultPojoColumn("nombre", "Nombre").setSize("250") };
    // Created with an empty item list; loadPriceLists fills it in place later.
    priceListSelector = new AutoCompletePanel<>(ListaPrecioDto.class, new ArrayList<>(), columns, ListaPrecioDto::getNombre);
    // Each list shows its own products, from the first page.
    priceListSelector.addPropertyChangeListener("elemento", event -> reset());

    JPanel toolbar = new JPanel(new MigLayout("insets 0"));
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
    toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    toolbar.add(GuiUtils.createSimpleLabel("Lista de Precios"));
    toolbar.add(priceListSelector, "w 250!");
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarListaPrecioAction(this))));
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyPriceListAction(this))));
    toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddPriceListItemAction(this))));
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditPriceAction(this))));
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
    // The content component is cast to JSplitPane, so this panel's content must be a split pane.
    // MigLayout's "push, r" moves the toggle to the right end of the toolbar.
    toolbar.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(),
        getTablePanel(), getSearchPanel()))), "push, r");
    return toolbar;
  }

  @Override
  protected List<FilterPropertyWrapper> createFilters() {
    List<FilterPropertyWrapper> filters = new ArrayList<>();
    filters.add(new FilterPropertyWrapper("Código", new TextFilterProperty("p.codigo", this)));
    filters.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("p.descripcion", this)));
    filters.add(new FilterPropertyWrapper("Familia", new TextFilterProperty("p.familia", this)));
    return filters;
  }

  /**
   * The search filters plus the chosen list.
   */
  @Override
  protected List<Filter> getFilters() {
    List<Filter> filters = super.getFilters();
    // Covers a parent that returns no list, so the price-list filter can still be added.
    if (filters == null) {
      filters = new ArrayList<>();
    }
    if (priceListSelector.getValue() != null) {
      // For example, with list id 7 chosen, the query gets e.listaprecio_id = 7 on top of the
      // typed search filters.
      filters.add(FilterFactory.eq("e.listaprecio_id", priceListSelector.getValue().getId()));
    }
    return filters;
  }

  @Override
  protected int countPojos(List<Filter> filters) {
    // With no list chosen, nothing can match, so no count query is sent.
    if (priceListSelector.getValue() == null) {
      return 0;
    }
    return getCatalogoDao().countListasPrecioProducto(filters);
  }

  /**
   * The service takes the page size before the start, the reverse of this method's parameters.
   */
  @Override
  protected List<ListaPrecioProductoDto> loadPojos(List<Filter> filters, List<Order> orders, int offset, int count) {
    // Returns an empty, immutable list without calling the service.
    if (priceListSelector.getValue() == null) {
      return Collections.emptyList();
    }
    return getCatalogoDao().findListasPrecioProducto(filters, orders, count, offset);
  }

  /**
   * Reloads the lists, keeping the chosen one when it still exists, and then the table.
   */
  @Override
  protected void reloadData() {
    // Passes 0 when nothing is chosen, so only a list whose id is 0 could be reselected. The
    // selector is refilled before the table query, so getFilters reads the reselected list.
    loadPriceLists(priceListSelector.getValue() == null ? 0 : priceListSelector.getValue().getId());
    super.reloadData();
  }

  private void loadPriceLists(int selectedId) {
    // With no active session, the selector is emptied instead of being queried. Lists come sorted
    // by name, and -1 is passed for both paging arguments.
    List<ListaPrecioDto> lists = getSession().isActive()
        ? getCatalogoDao().findListasPrecio(null, CollectionUtils.toList(Order.asc("e.nombre")), -1, -1)
        : Collections.emptyList();
    // The selector's own item list is cleared and refilled in place rather than replaced.
    priceListSelector.getItems().clear();
    priceListSelector.getItems().addAll(lists);
    ListaPrecioDto selected = null;
    // Matches by id. If ids repeat, the last match wins; if none matches, selected stays null.
    for (ListaPrecioDto list : lists) {
      if (list.getId() == selectedId) {
        selected = list;
      }
    }
    // Passes null when the previous list is no longer among the loaded ones.
    priceListSelector.select(selected, true);
  }

  final void agregarLista() {
    PriceListDialog dialog = new PriceListDialog(getWindow(), getRecordService());
    // Passing null opens the dialog for a new list. Only a true result refreshes the selector and
    // selects the list by the id the dialog reports.
    if (dialog.loadDto(null)) {
      loadPriceLists(dialog.getId());
    }
  }

  /**
   * Modifies the chosen list; the modify action calls it under this name.
   */
  final void modifyPriceList() {
    PriceListDialog dialog = new PriceListDialog(getWindow(), getRecordService());
    // Passes the chosen list, which is null when none is selected, and then reselects by the id
    // the dialog returns.
    if (dialog.loadDto(priceListSelector.getValue())) {
      loadPriceLists(dialog.getId());
    }
  }

  /**
   * Adds a product with its price to the chosen list; the add action calls it under this name.
   */
  final void addPriceListItem() {
    PriceListItemDialog dialog = new PriceListItemDialog(getWindow(), getRecordService(), getCatalogoDao(),
        priceListSelector.getValue());
    // Only a true result resets the table, so the new item shows up from the first page.
    if (dialog.clearForm()) {
      reset();
    }
  }

  /**
   * Gives the selected products one new price.
   */
  final void modificarPrecios() {
    AmountCaptureDialog dialog = new AmountCaptureDialog(getWindow(), "Precio para la Lista", 10, 6,
        FormatUtils.MillionFormatSixDigits, false, false, true);
    List<ListaPrecioProductoDto> selected = getSelectedDtos();
    // When exactly one row is selected, its current price is prefilled; otherwise the dialog
    // starts at zero. With no selection, the loop below does nothing.
    if (!dialog.showWithAmount(selected.size() == 1 ? selected.get(0).getCostoVenta() : BigDecimal.ZERO)) {
      return;
    }
    for (ListaPrecioProductoDto dto : selected) {
      dto.setCostoVenta(dialog.getAmount());
      getRecordService().deleteListaPrecioProducto(dto);
    }
    // Repaints instead of reloading, because the DTOs shown in the table were changed in place.
    getTable().repaint();
  }

  @Override
  protected void onBeforeDelete(ListaPrecioProductoDto dto) {
    // Runs before the row is removed and deactivates the item on the service by its id.
    getRecordService().deactivateListaPrecioProducto(dto.getId());
  }

  @Override
  protected String getDeleteConfirmMessage() {
    return "¿Desea quitar el producto de la lista de precios?";
  }
}
