/*
 * Shows the product entry movements recorded for one cash box and lets the user add or remove
 * them. createContent queries the DAO once for movements of type "Entrada" on cashBoxId, newest
 * first, and hands them to movementTable; after that the table model is edited in place rather
 * than reloaded. The add action, on a button and F5, calls addMovements, which inserts each newly
 * captured movement at the top, while deleteMovement removes the selected row after the service
 * call succeeds. Every constructor argument except parent is also passed on to ProductEntryDialog.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.Con.dialogs.cartaporte.SatCatalogs;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialogo que muestra todos los movimientos de entrada por ventacaja, permite agregar y eliminar los registros.
 */
public class MovementInventoryDialog extends FormDialog {

  AppContext appServices;
  CatalogoDao movementDao;
  RecordService service;
  SatCatalogs ticketConfig;
  /**
   * Cash box whose movements are listed; it filters the initial query, is passed to the capture
   * dialog and goes to the service with each deleted movement.
   */
  int cashBoxId;
  boolean allowAdd;
  boolean allowEdit;
  boolean allowDelete;
  List<AlmacenProductoDto> almacenProductos;
  int rowLimit;

  /**
   * Created in createContent, so afterLayout, addMovements and deleteMovement rely on the content
   * having been built first.
   */
  PojoTable movementTable;

  /**
   * Crea el dialogo.
   * 
   * @param parent ventana padre.
   * @param appServices servicios de la aplicación.
   * @param movementDao referencia a componente de movimientos.
   * @param service referencia a servicio de datos.
   * @param ticketConfig configuración que se pasa al diálogo de captura.
   * @param cashBoxId identificador del registro de caja.
   * @param allowAdd opción que se pasa al diálogo de captura.
   * @param allowEdit opción que se pasa al diálogo de captura.
   * @param allowDelete opción que se pasa al diálogo de captura.
   * @param almacenProductos lista de productos de almacén.
   * @param rowLimit valor que se pasa al diálogo de captura.
   */
  public MovementInventoryDialog(final Window parent, final AppContext appServices,
    final CatalogoDao movementDao, final RecordService service, final SatCatalogs ticketConfig,
    final int cashBoxId, final boolean allowAdd,
    final boolean allowEdit, final boolean allowDelete, final List<AlmacenProductoDto> almacenProductos,
    final int rowLimit) {
    super(parent);
    this.appServices = appServices;
    this.movementDao = movementDao;
    this.service = service;
    this.ticketConfig = ticketConfig;
    this.cashBoxId = cashBoxId;
    this.allowAdd = allowAdd;
    this.allowEdit = allowEdit;
    this.allowDelete = allowDelete;
    this.almacenProductos = almacenProductos;
    this.rowLimit = rowLimit;
    setTitle("Inventario");
    setFormTitle("Ingreso de Productos");
    setFormDescription("Listado de los movimientos de ingreso al inventario");
  }

  @Override
  protected JComponent createContent() {
    // Loaded once: filters are ventacaja_id equal to cashBoxId and tipo equal to "Entrada",
    // ordered by fecha descending, so the newest movement is row 0.
    final List<ProductoMovimientoDto> movimientos = movementDao.findMovimientosProducto(
      CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.ventacaja_id", Integer.valueOf(cashBoxId)),
        FilterFactory.eq("e.tipo", "Entrada")}),
      CollectionUtils.toList(new Order[] {Order.desc("e.fecha")}), -1, -1);
    // The order of adding fixes the column indexes used below: 0 Hora, 1 Producto, 2 Caducidad, 3
    // Costo, 4 Cantidad, 5 Observaciones.
    final List<PojoColumn> columns = new ArrayList<PojoColumn>();
    columns.add(new DefaultPojoColumn("fecha", "Hora", "Hora del movimiento",
      CellRendererFactory.of(FormatUtils.HourMinuteFormat)));
    columns.add(new DefaultPojoColumn("productoDescripcion", "Producto",
      "Descripción del producto"));
    columns.add(new DefaultPojoColumn("caducidad", "Caducidad",
      "Fecha de caducidad del producto cuando es perecedero",
      CellRendererFactory.of(FormatUtils.SimpleDateFormat)));
    columns.add(new DefaultPojoColumn("costo", "Costo",
      "Costo unitario con el que ingresa el producto",
      CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
    columns.add(new DefaultPojoColumn("cantidad", "Cantidad",
      "Cantidad de unidades que ingresan al almacén",
      CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
    columns.add(new DefaultPojoColumn("observaciones", "Observaciones",
      "Comentarios adicionales sobre el movimiento"));
    movementTable = new PojoTable(ProductoMovimientoDto.class,
      columns.toArray(new PojoColumn[columns.size()]), false, false);
    // Sorting stays off so view rows equal model rows: the newest-first order survives, inserts at
    // index 0 land on top, and deleteMovement can pass the selected view row straight to getPojo.
    movementTable.setSortingType(PojoTable.SORTING_DISABLED);
    movementTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The small preferred viewport leaves the size to the layout, whose table cell is fixed at 700
    // pixels wide and 400 high.
    movementTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
    // The DAO result is the table's only data source; later inserts and deletes edit the model
    // instead of running the query again.
    movementTable.getPojoModel().setDataSource(new LocalListPojoDataSource<ProductoMovimientoDto>(movimientos));
    final Color color = new Color(0xA9E2F3);
    // Every unselected cell gets this fixed background with black text; selected cells are left
    // alone by MovementRowColorer.
    movementTable.setCellColorer(new MovementRowColorer(this, color));

    final JScrollPane scrollPane = new JScrollPane(movementTable);
    // Must follow the JScrollPane creation: only then is the table's parent the viewport, whose
    // empty area below the rows is painted white; before that getParent would be null.
    movementTable.getParent().setBackground(Color.white);
    // Columns 0, 2, 3, 4 and 5 are pinned by equal min, preferred and max widths (60+80+80+100+150
    // = 470 pixels); column 1, Producto, is left free and takes what remains of the 700-pixel
    // cell.
    movementTable.getColumnModel().getColumn(0).setMinWidth(60);
    movementTable.getColumnModel().getColumn(0).setPreferredWidth(60);
    movementTable.getColumnModel().getColumn(0).setMaxWidth(60);

    movementTable.getColumnModel().getColumn(2).setMinWidth(80);
    movementTable.getColumnModel().getColumn(2).setPreferredWidth(80);
    movementTable.getColumnModel().getColumn(2).setMaxWidth(80);

    movementTable.getColumnModel().getColumn(3).setMinWidth(80);
    movementTable.getColumnModel().getColumn(3).setPreferredWidth(80);
    movementTable.getColumnModel().getColumn(3).setMaxWidth(80);

    movementTable.getColumnModel().getColumn(4).setMinWidth(100);
    movementTable.getColumnModel().getColumn(4).setPreferredWidth(100);
    movementTable.getColumnModel().getColumn(4).setMaxWidth(100);

    movementTable.getColumnModel().getColumn(5).setMinWidth(150);
    movementTable.getColumnModel().getColumn(5).setPreferredWidth(150);
    movementTable.getColumnModel().getColumn(5).setMaxWidth(150);

    // One instance of each action serves both its button and its key binding below.
    final AddMovementAction addAction = new AddMovementAction(this);
    final DeleteMovementAction deleteAction = new DeleteMovementAction(this);

    // Row one holds the two buttons, row two the scroll pane spanning all columns at a fixed 400
    // pixels high, and row three the centred close panel.
    final JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[]3[700!]", "[]10[400!]15[]"));
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(addAction)));
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(deleteAction)), "wrap");
    panel.add(scrollPane, "span, grow");
    panel.add(createCloseOnlyPanel(), "span, al c");

    final KeyStroke ksAdd = KeyStroke.getKeyStroke("pressed F5");
    final KeyStroke ksDelete = KeyStroke.getKeyStroke("pressed F7");
    // WHEN_IN_FOCUSED_WINDOW lets F5 and F7 fire from any component in the dialog, not only the
    // table; the names "Agregar" and "Eliminar" link each InputMap entry to its ActionMap entry.
    movementTable.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ksAdd, "Agregar");
    movementTable.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ksDelete, "Eliminar");
    movementTable.getActionMap().put("Agregar", addAction);
    movementTable.getActionMap().put("Eliminar", deleteAction);
    return panel;
  }

  @Override
  public void afterLayout() {
    // Guarded because JTable.setRowSelectionInterval(0, 0) throws IllegalArgumentException on an
    // empty table; with rows, the newest one is preselected and the table takes focus.
    if (movementTable.getRowCount() > 0) {
      movementTable.setRowSelectionInterval(0, 0);
      movementTable.requestFocus();
    }
  }

  /**
   * Reuses one ProductEntryDialog for a series of entries: each time reset() returns true, the
   * movement it reports is read back from the DAO by id and put at the top of the table, selected
   * and scrolled into view; the loop ends on the first false.
   */
  final void addMovements() {
    final ProductEntryDialog dialog = new ProductEntryDialog(this, appServices, movementDao, service,
      ticketConfig, cashBoxId, allowAdd, almacenProductos, rowLimit, false, allowEdit, allowDelete);

    while (dialog.reset()) {
      final int movementId = dialog.getMovementId();
      // The row is fetched through movementDao by its id rather than built locally, so it holds
      // what the DAO returns for that movement.
      final ProductoMovimientoDto dto = movementDao.findMovimientoProducto(
        CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.id", Integer.valueOf(movementId))}));
      // Index 0 keeps the newest-first order of the initial query.
      movementTable.getPojoModel().insertPojo(dto, 0);
      movementTable.setRowSelectionInterval(0, 0);
      // Scrolls back to the top so the new row is visible even if the user had scrolled down.
      movementTable.scrollRectToVisible(new Rectangle(movementTable.getCellRect(0, 0, true)));
    }
  }

  /**
   * Removes the selected movement after an OK/Cancel prompt; cancelling or closing the prompt
   * leaves the service and the table untouched.
   */
  final void deleteMovement() {
    final int viewRow = movementTable.getSelectedRow();
    final ProductoMovimientoDto movimiento = (ProductoMovimientoDto) movementTable.getPojoModel().getPojo(viewRow);
    final int confirm = JOptionPane.showConfirmDialog(this,
      "¿Desea eliminar el movimiento de entrada seleccionado?", "Confirmación",
      JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
    if (confirm == JOptionPane.OK_OPTION) {
      // The service call comes before the model change, so if it throws, the row stays in the
      // table.
      service.setAlmacenStock(movimiento.getId(), cashBoxId);
      movementTable.getPojoModel().deletePojo(viewRow);
      // The selection is cleared rather than moved to a neighbour, so another delete needs the
      // user to pick a row first.
      movementTable.clearSelection();
      movementTable.requestFocus();
    }
  }
}
