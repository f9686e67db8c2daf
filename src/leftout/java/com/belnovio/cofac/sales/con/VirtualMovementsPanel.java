/*
 * Report panel listing virtual outbound inventory movements. It filters by day, by period, or to
 * pending rows whose consumed quantity is still below the requested quantity. The radio buttons,
 * the date picker and both combos call reloadTable, which calls the base panel's reset. Filters,
 * counts and rows come from the getFilters, countRows and fetchRows overrides. Rows are sorted by
 * date descending and colored by VirtualMovementColorer. consumeVirtualMovement consumes the
 * selected movement on the server and then updates or removes its row.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.base.filter.FilterEntry;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoVirtualDto;
import com.belnovio.cofac.helpers.CofacHelper;
import com.belnovio.cofac.helpers.ErrorHelper;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.util.CofacUtils;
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

public class VirtualMovementsPanel extends BaseReportPanel<ProductoMovimientoVirtualDto>
    implements ActionListener, ItemListener, PropertyChangeListener {

  public VirtualMovementsPanel() {
    super(false, true);
  }

  @Override
  public String getTitle() {
    return "Punto de Venta » Movimientos Virtuales";
  }

  @Override
  public String getDescription() {
    return "Movimientos virtuales de salida creados cuando no hay existencia, se cancelarán al ingresar productos";
  }

  @Override
  protected boolean isPaginated() {
    // Returns false so the base report does not page the results.
    return false;
  }

  /**
   * Filter controls built in createFilterPanel. getFilters reads them, so they must exist before
   * any reload.
   */
  ButtonGroup filterGroup;
  JRadioButton dayRadio;
  JXDatePicker datePicker;
  JRadioButton periodRadio;
  JComboBox startCombo;
  JComboBox endCombo;
  JRadioButton pendingOnlyRadio;

  @Override
  protected JPanel createFilterPanel(JPanel container) {
    // All three radios share filterGroup, so only one filter mode is active at a time.
    // Pending-only is selected at start.
    filterGroup = new ButtonGroup();
    // dia
    dayRadio = GuiUtils.createRadioButton("Filtrar por Día");
    datePicker =
        GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new java.util.Date());
    // periodo
    periodRadio = GuiUtils.createRadioButton("Filtrar por Periodo");
    startCombo = GuiUtils.createComboBox();
    endCombo = GuiUtils.createComboBox();
    // pendientes
    pendingOnlyRadio = GuiUtils.createRadioButton("Solo Pendientes");

    // When startCombo is at index 0, itemStateChanged resets endCombo to index 0 and disables it.
    CofacUtils.fillYearCombo(startCombo, true);
    CofacUtils.fillPeriodCombo(endCombo, true);

    // layout
    JPanel rowPanel = new JPanel(new MigLayout("insets 0", "[]5[60!]2[60!]2[]"));
    rowPanel.add(dayRadio);
    rowPanel.add(periodRadio, "span 2");
    rowPanel.add(pendingOnlyRadio, "wrap");
    rowPanel.add(datePicker, "growx");
    rowPanel.add(startCombo, "growx");
    rowPanel.add(endCombo, "span, growx");
    // Six columns: add button, separator, filter rows, separator, reload button and split toggle.
    // The push gap keeps the toggle at the right edge.
    JPanel toolbar = new JPanel(new MigLayout("insets 0", "[]3[]3[]3[]3[]push[]"));
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
    toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
    toolbar.add(rowPanel);
    toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReloadAction(this))));
    toolbar.add(GuiUtils.reporteForm(new JToggleButton(
        new SplitPaneToggleAction(this, (JSplitPane) getSplitPane(), getFilterPanel(), getTablePanel())
    )));
    // buttons for filter
    filterGroup.add(dayRadio);
    filterGroup.add(periodRadio);
    filterGroup.add(pendingOnlyRadio);
    // The default mode is set before updateFilterEnablement disables the date picker and both
    // combos. Listeners are attached only after this initial state is in place.
    pendingOnlyRadio.setSelected(true);
    updateFilterEnablement();
    // listeners
    datePicker.addPropertyChangeListener("date", this);
    dayRadio.addActionListener(this);
    periodRadio.addActionListener(this);
    pendingOnlyRadio.addActionListener(this);
    startCombo.addItemListener(this);
    endCombo.addItemListener(this);

    return toolbar;
  }

  @Override
  public void propertyChange(PropertyChangeEvent e) {
    // Registered only for the date picker's date property.
    reloadTable();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Called by any of the three radios. It first syncs which controls are enabled, then
    // re-queries with the new mode.
    updateFilterEnablement();
    reloadTable();
  }

  private void updateFilterEnablement() {
    if (dayRadio.isSelected()) {
      datePicker.setEnabled(true);
      startCombo.setEnabled(false);
      endCombo.setEnabled(false);
    } else if (periodRadio.isSelected()) {
      datePicker.setEnabled(false);
      startCombo.setEnabled(true);
      endCombo.setEnabled(true);
    } else {
      datePicker.setEnabled(false);
      startCombo.setEnabled(false);
      endCombo.setEnabled(false);
    }
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    // A combo change fires both a DESELECTED and a SELECTED event. Handling only SELECTED reloads
    // once per change.
    if (e.getStateChange() == ItemEvent.SELECTED) {
      if (e.getSource() == startCombo) {
        // Index 0 of the start combo turns the end combo off. Its listener is removed while it is
        // reset to index 0, so the reset does not start a second reload, and is then added back.
        if (startCombo.getSelectedIndex() == 0) {
          endCombo.removeItemListener(this);
          endCombo.setSelectedIndex(0);
          endCombo.setEnabled(false);
          endCombo.addItemListener(this);
        } else if (!endCombo.isEnabled()) {
          endCombo.setEnabled(true);
        }
      }
      reloadTable();
    }
  }

  /**
   * Reload errors are printed and shown in an error dialog instead of reaching the Swing listener.
   */
  private void reloadTable() {
    try {
      reset();
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(
          getWindow(), ErrorHelper.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE
      );
    }
  }

  @Override
  protected PojoTable createTable() {
    // When this feature is enabled, an Id column is placed first and every later column shifts by
    // one.
    boolean showId = getService().isFeatureEnabled("__832__");
    List<PojoColumn> columns = new ArrayList<>();
    if (showId) {
      columns.add(new DefaultPojoColumn("id", "Id"));
    }
    columns.add(new DefaultPojoColumn("fecha", "Fecha", "Fecha del movimiento",
        FormatUtils.FullDateTimeFormat
    ));
    columns.add(new DefaultPojoColumn("persona", "Persona",
        "Persona que generó el movimiento"));
    // Keyed columns use the same field names as the text filters, for example p.codigo and
    // p.descripcion.
    columns.add(new KeyedPojoColumn("productoCodigo", "Código",
        "Código del producto").setKeys("p.codigo"));
    columns.add(new KeyedPojoColumn("productoDescripcion", "Producto",
        "Descripción del producto").setKeys("p.descripcion"));
    columns.add(new KeyedPojoColumn("entidadDescripcion", "Atributos",
        "Atributos indicados para el producto").setKeys("ent.descripcion"));
    columns.add(
        new KeyedPojoColumn("productoCategoria", "Categoria", "Categoria").setKeys("cat.nombre"));
    columns.add(new KeyedPojoColumn("productoSeccion",
        "Sección", "Sección del producto").setKeys("p.seccion"));
    columns.add(new KeyedPojoColumn("productoFamilia",
        "Familia", "Familia del producto").setKeys("p.familia"));
    columns.add(new KeyedPojoColumn("almacen",
        "Almacen", "Código de almacen").setKeys("al.clave"));
    columns.add(new DefaultPojoColumn("costo", "Costo",
        "Costo al que se vendió el producto sin existencia",
        FormatUtils.MillionFormatSixDigits
    ));
    columns.add(new DefaultPojoColumn("cantidad", "Cantidad",
        "Cantidad solicitada no existente",
        FormatUtils.MillionFormatSixDigits));
    columns.add(new DefaultPojoColumn("consumido", "Ingresado",
        "Indica la cantidad que ya dejó de ser virtual y se convirtió en salida por que ya ingresaron producto",
        FormatUtils.MillionFormatSixDigits));
    columns.add(new DefaultPojoColumn("observaciones", "Observaciones"));
    PojoTable table = new PojoTable(ProductoMovimientoVirtualDto.class,
        columns.stream().toArray(PojoColumn[]::new), true, true);
    // Sorts by fecha descending. That is column 1 when the Id column is present, otherwise column
    // 0.
    table.getPojoModel().addSort(showId ? 1 : 0, PojoTableModel.SORT_DIR.DESC);
    Color lightColor = new Color(0xffff99);
    Color dueColor = new Color(0xccffcc);
    Color accentColor = new Color(0x66ff66);
    table.setCellColorer(new VirtualMovementColorer(this, table, dueColor, accentColor, lightColor));
    return table;
  }

  @Override
  protected List<FilterEntry> createFilters() {
    List<FilterEntry> list = new ArrayList<>();
    list.add(new FilterEntry("Código", new TextFilterProperty("p.codigo", this)));
    list.add(new FilterEntry("Descripción", new TextFilterProperty("p.descripcion", this)));
    list.add(new FilterEntry("Sección", new TextFilterProperty("p.seccion", this)));
    list.add(new FilterEntry("Familia", new TextFilterProperty("p.familia", this)));
    list.add(new FilterEntry("Observaciones", new TextFilterProperty("e.observaciones", this)));
    return list;
  }

  @Override
  public List<Filter> getFilters() {
    // Starts from the base panel's filters, which may be null, and appends exactly one filter for
    // the selected mode.
    List<Filter> list = super.getFilters();
    if (list == null) {
      list = new ArrayList<>();
    }
    // dia
    if (dayRadio.isSelected()) {
      java.util.Date date = datePicker.getDate();
      // An empty date picker is set to today. Its listener is detached meanwhile so that setting
      // the date does not start a nested reload.
      if (date == null) {
        date = new java.util.Date();
        datePicker.removePropertyChangeListener("date", this);
        datePicker.setDate(date);
        datePicker.addPropertyChangeListener("date", this);
      }
      // Day mode covers the whole chosen day, from its trimmed start to its end as given by
      // DateUtils.
      list.add(FilterFactory.between("e.fecha",
          DateUtils.trimDate(date),
          DateUtils.dateEndDay(date)));
    } else if (periodRadio.isSelected()) {
      CofacHelper.addFilter(list, CofacUtils.buildFilter(startCombo, endCombo, "e.fecha"));
    } else {
      // Pending mode compares two fields and keeps rows where consumido is below cantidad. For
      // example, cantidad 5 with consumido 3 stays listed, while 5 with 5 does not.
      list.add(FilterFactory.ltOp("e.consumido", "e.cantidad"));
    }
    return list;
  }

  @Override
  protected int countRows(List<Filter> filters) {
    return getService().count(filters);
  }

  @Override
  protected List<ProductoMovimientoVirtualDto> fetchRows(List<Filter> filters,
      List<Order> orders, int limit, int offset) {
    // The service takes offset before limit, the reverse of this method's parameter order.
    return getService().fetch(filters, orders, offset, limit);
  }

  final void consumeVirtualMovement() {
    // Nothing is done unless the user confirms with OK.
    if (JOptionPane.showConfirmDialog(
        getWindow(),
        "¿Continuar con el proceso para consumir el movimiento virtual?",
        "Confirmación",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE
    ) != JOptionPane.OK_OPTION) {
      return;
    }

    ProductoMovimientoVirtualDto dto = getSelectedPojo();
    // The server returns the quantity consumed in this call, which is added to the row's earlier
    // consumido, for example 2 + 3 = 5.
    BigDecimal consumed = getEmpresaService().consume(dto.getId());
    dto.setConsumido(NumericUtils.bgAdd(dto.getConsumido(), consumed));
    // In pending-only mode a fully consumed row (for example cantidad 5 and consumido 5) no longer
    // matches the filter, so it is removed locally without a reload. In other modes the row is
    // redrawn.
    if (pendingOnlyRadio.isSelected() && NumericUtils.eq(dto.getCantidad(), dto.getConsumido())) {
      getTable().getPojoModel().deletePojo(dto);
    } else {
      getTable().getPojoModel().updatePojo(dto);
    }
  }
}
