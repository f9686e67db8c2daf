/*
 * A paged report of sold product movements still owed to customers. It has three mutually
 * exclusive filter modes: a single day, a year and month period, or pending only, which is the
 * default. The panel listens to its own radios, picker and combos. Any change updates which
 * controls are enabled and calls reset(), which queries again through getFilters(), countPojos()
 * and loadPojos(). DeliverAction calls back into deliverPending(), which records a delivery on the
 * selected row and then removes or updates that row in the table.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoVirtualDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.ventas.dialogs.DeliverPendingDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class PendingDeliveryReport extends
    PojoPagedPanel<ProductoMovimientoVirtualDto> implements ActionListener, ItemListener,
    PropertyChangeListener {

  /**
   * The button group keeps exactly one of the three mode radios selected, and getFilters() checks
   * them in order: day, then period, otherwise pending only.
   */
  ButtonGroup radioGroup;
  JRadioButton filterDayRadio;
  JXDatePicker dayPicker;
  JRadioButton filterPeriodRadio;
  /**
   * startCombo holds years and endCombo holds month periods. FormUtils.buildFilter turns the pair
   * into a filter on e.fecha, and selecting index 0 in startCombo locks endCombo at its index 0.
   */
  JComboBox startCombo, endCombo;
  JRadioButton pendingOnlyRadio;

  public PendingDeliveryReport() {
    super(false, true);
  }

  @Override
  public String getTitle() {
    return "Punto de Venta » Producto Vendido por Entregar";
  }

  @Override
  public String getDescription() {
    return "Listado de productos vendidos que estan pendientes de ser entregados al cliente";
  }

  @Override
  protected boolean hasDoubleClickAction() {
    return false;
  }

  @Override
  protected JPanel createButtonPanel(JPanel other) {
    radioGroup = new ButtonGroup();
    filterDayRadio = GuiUtils.createRadioButton("Filtrar por Día");
    dayPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
    filterPeriodRadio = GuiUtils.createRadioButton("Filtrar por Periodo");
    startCombo = GuiUtils.createComboBox();
    endCombo = GuiUtils.createComboBox();
    pendingOnlyRadio = GuiUtils.createRadioButton("Solo Pendientes");

    FormUtils.fillYears(startCombo, true);
    FormUtils.fillMonthPeriods(endCombo, true);

    // The first row holds the three radios. The second row places the picker under the day radio
    // and the two fixed-width combos under the period radio, which spans their two columns.
    JPanel datePanel = new JPanel(new MigLayout("insets 0", "[]5[60!]2[60!]2[]"));
    datePanel.add(filterDayRadio);
    datePanel.add(filterPeriodRadio, "span 2");
    datePanel.add(pendingOnlyRadio, "wrap");
    datePanel.add(dayPicker, "growx");
    datePanel.add(startCombo, "growx");
    datePanel.add(endCombo, "span, growx");

    JPanel formPanel = new JPanel(new MigLayout("insets 0", "[]5[]5[]5[]5[]push[]"));
    formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
    formPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
    formPanel.add(datePanel);
    formPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
    // The action receives this report, reads its table and permissions, and calls deliverPending()
    // when performed.
    formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeliverAction(this))));
    // The toggle gets the content component cast to JSplitPane, together with the table and search
    // panels it works with.
    formPanel.add(GuiUtils.reporteForm(new JToggleButton(
        new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(),
            getSearchPanel()))));

    radioGroup.add(filterDayRadio);
    radioGroup.add(filterPeriodRadio);
    radioGroup.add(pendingOnlyRadio);

    // Set before updateFilterControls() so the enabled state of picker and combos matches the default
    // mode from the start.
    pendingOnlyRadio.setSelected(true);
    updateFilterControls();

    // Listeners are attached only after the default mode is set, so building the panel triggers no
    // reload. This panel is the single listener for picker dates, radio clicks and combo
    // selections.
    dayPicker.addPropertyChangeListener("date", this);
    filterDayRadio.addActionListener(this);
    filterPeriodRadio.addActionListener(this);
    pendingOnlyRadio.addActionListener(this);
    startCombo.addItemListener(this);
    endCombo.addItemListener(this);

    return formPanel;
  }


  @Override
  public void propertyChange(PropertyChangeEvent arg0) {
    // This is registered only for the picker's date property, so it fires when the day changes.
    onFilterChanged();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Action events here come from the three radios; the enabled controls are switched to the new
    // mode, then the data reloads under it.
    updateFilterControls();
    onFilterChanged();
  }

  private void updateFilterControls() {
    // Only the inputs read by the selected mode are enabled: the picker for day mode, both combos
    // for period mode, and none for pending only.
    if (filterDayRadio.isSelected()) {
      dayPicker.setEnabled(true);
      startCombo.setEnabled(false);
      endCombo.setEnabled(false);
    } else if (filterPeriodRadio.isSelected()) {
      dayPicker.setEnabled(false);
      startCombo.setEnabled(true);
      endCombo.setEnabled(true);
    } else {
      dayPicker.setEnabled(false);
      startCombo.setEnabled(false);
      endCombo.setEnabled(false);
    }
  }

  @Override
  public void itemStateChanged(ItemEvent arg0) {
    // A combo change fires a DESELECTED event and then a SELECTED one; handling only SELECTED
    // gives a single reload per change.
    if (arg0.getStateChange() == ItemEvent.SELECTED) {
      if (arg0.getSource() == startCombo) {
        // The listener is removed around setSelectedIndex so the forced reset of endCombo does not
        // trigger a second reload; the single reload happens below.
        if (startCombo.getSelectedIndex() == 0) {
          endCombo.removeItemListener(this);
          endCombo.setSelectedIndex(0);
          endCombo.setEnabled(false);
          endCombo.addItemListener(this);
        } else if (!endCombo.isEnabled()) {
          endCombo.setEnabled(true);
        }
      }

      onFilterChanged();
    }
  }

  /**
   * Errors from reset() are printed and shown in an error dialog instead of propagating out of the
   * Swing listener.
   */
  private void onFilterChanged() {
    try {
      reset();
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(e),
          "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  @Override
  protected PojoTable createTable() {
    List<PojoColumn> cols = new ArrayList<PojoColumn>();

    // The Id column exists only with "Mostrar ID's" on, which shifts every later column index by one.
    if (isShowIds())
      cols.add(new DefaultPojoColumn("id", "Id"));

    cols.add(new DefaultPojoColumn("fecha", "Fecha", "Fecha del movimiento",
        CellRendererFactory.of(FormatUtils.FullDateTimeFormat)));
    cols.add(new DefaultPojoColumn("observaciones", "Origen",
        "Proceso que generó el movimiento de producto por entregar"));
    cols.add(new DefaultPojoColumn("persona", "Persona", "Persona que generó el movimiento"));
    // ColumnBuilder columns carry export field names that use the same aliases as the query
    // filters, for example p.codigo.
    cols.add(new ColumnBuilder("productoCodigo", "Código", "Código del producto")
        .setExportFields("p.codigo"));
    cols.add(new ColumnBuilder("productoDescripcion", "Producto", "Descripción del producto")
        .setExportFields("p.descripcion"));
    cols.add(new ColumnBuilder("entidadDescripcion", "Atributos",
        "Atributos indicados para el producto").setExportFields("ent.descripcion"));
    cols.add(new ColumnBuilder("productoCategoria", "Categoria", "Categoria")
        .setExportFields("cat.nombre"));
    cols.add(new ColumnBuilder("productoSeccion", "Sección", "Sección del producto")
        .setExportFields("p.seccion"));
    cols.add(new ColumnBuilder("productoFamilia", "Familia", "Familia del producto")
        .setExportFields("p.familia"));
    cols.add(new ColumnBuilder("almacen", "Almacen", "Código de almacen")
        .setExportFields("al.clave"));
    cols.add(new DefaultPojoColumn("costo", "Costo",
        "Costo al que se vendió el producto sin existencia",
        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
    cols.add(new DefaultPojoColumn("cantidad", "Cantidad", "Cantidad solicitada no existente",
        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
    cols.add(new DefaultPojoColumn("entregado", "Entregado",
        "Cantidad de producto que ya le fué entregada al cliente",
        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
    cols.add(new DefaultPojoColumn("devuelto", "Devuelto",
        "Cantidad de producto que se canceló por devolución al cliente",
        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));

    final PojoTable table = new PojoTable(ProductoMovimientoVirtualDto.class,
        cols.stream().toArray(PojoColumn[]::new), true, true);
    // The sort is descending on fecha, so the newest movements come first; fecha sits at index 1
    // or 0 depending on the Id column.
    table.getPojoModel().addSort(isShowIds() ? 1 : 0, PojoTableModel.SORT_DIR.DESC);

    // Color(int) reads only the low 24 bits as RGB with full opacity, so the leading 00 byte has
    // no effect.
    final Color evenRowColor = new Color(0x00CCFFCC);
    final Color oddRowColor = new Color(0x0066FF66);
    final Color diffRowColor = new Color(0x00FFFF99);
    table.setCellColorer(new DeliveryRowColorer(this, table, evenRowColor, oddRowColor, diffRowColor));
    return table;
  }

  @Override
  protected List<FilterPropertyWrapper> createFilters() {
    // Each search-panel filter pairs a label shown to the user with the aliased query field it
    // matches as text.
    final List<FilterPropertyWrapper> dict = new ArrayList<FilterPropertyWrapper>();

    dict.add(new FilterPropertyWrapper("Origen", new TextFilterProperty("e.observaciones", this)));
    dict.add(new FilterPropertyWrapper("Código", new TextFilterProperty("p.codigo", this)));
    dict.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("p.descripcion", this)));
    dict.add(new FilterPropertyWrapper("Sección", new TextFilterProperty("p.seccion", this)));
    dict.add(new FilterPropertyWrapper("Familia", new TextFilterProperty("p.familia", this)));

    return dict;
  }

  @Override
  public List<Filter> getFilters() {
    // The parent's filters come first. A null result is replaced by an empty list, so the mode
    // condition can always be appended.
    List<Filter> filters = super.getFilters();

    if (filters == null) {
      filters = new ArrayList<Filter>();
    }

    if (filterDayRadio.isSelected()) {
      Date d = dayPicker.getDate();

      // A cleared picker falls back to now. The listener is detached while the date is written
      // back, so filling the picker does not start a second reset from inside the query.
      if (d == null) {
        d = new Date();
        dayPicker.removePropertyChangeListener("date", this);
        dayPicker.setDate(d);
        dayPicker.addPropertyChangeListener("date", this);
      }

      // The range runs from DateUtils.trimDate(d) to DateUtils.dateEndDay(d) of the same day,
      // using e.fecha as the field.
      filters.add(FilterFactory.bw("e.fecha", DateUtils.trimDate(d), DateUtils.dateEndDay(d)));
    } else if (filterPeriodRadio.isSelected()) {
      // buildFilter may return null, and addIfNotNull then leaves the list unchanged, so period
      // mode adds no date limit in that case.
      CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(startCombo, endCombo, "e.fecha"));
    } else {
      // only movements whose quantity has not been fully consumed yet
      filters.add(FilterFactory.ltOp("e.consumido", "e.cantidad"));
    }

    return filters;
  }

  @Override
  protected int countPojos(final List<Filter> filters) {
    // The count uses the same filters as loadPojos so that paging totals agree with the rows
    // loaded.
    return getCatalogoDao().countMovimientosVirtuales(filters);
  }

  @Override
  protected List<ProductoMovimientoVirtualDto> loadPojos(final List<Filter> filters,
      final List<Order> orders, int firstResult, int maxResults) {
    // The DAO takes maxResults before firstResult, the reverse of this method's parameter order.
    return getCatalogoDao().findMovimientosVirtuales(filters, orders, maxResults, firstResult);
  }

  /**
   * The method expects a selected row, which DeliverAction ensures by enabling only with exactly
   * one. Nothing changes unless showDialog() returns true.
   */
  final void deliverPending() {
    ProductoMovimientoVirtualDto dto = getSelectedDto();

    DeliverPendingDialog dlg =
        new DeliverPendingDialog(getWindow(), getCatalogoDao(), getInventoryService(), dto);

    if (dlg.showDialog()) {
      // The delivered quantity is added to both entregado and consumido, so pending-only mode,
      // which filters on e.consumido < e.cantidad, sees the delivery.
      BigDecimal mov = dlg.getQuantityToDeliver();
     dto.setEntregado(
          CfdiReportUtils.sumAmounts(dto.getEntregado(), mov));
      dto.setConsumido(
          CfdiReportUtils.sumAmounts(dto.getConsumido(), mov));

      // For example, with cantidad 10, consumido 6 and a delivery of 4, consumido becomes 10. The
      // row no longer matches pending-only mode, so it is deleted and refreshData() is called. In
      // the other modes, or with quantity still owed, the row is updated in place.
      if (pendingOnlyRadio.isSelected()
          && NumericUtils.eq(dto.getCantidad(), dto.getConsumido())) {
        getTable().getPojoModel().deletePojo(dto);
        refreshData();
      } else
        getTable().getPojoModel().updatePojo(dto);
    }

  }
}
