/*
 * Edits one supplier movement line by tying it to a company product and converting supplier units
 * into company units. cargarMovimiento calls buildLayout, copies the movement into the form and
 * shows it. The user finds the product by code, internal code or description, then types a
 * conversion factor. Each factor edit reaches update, which derives quantity and unit cost from
 * the movement's own quantity and cost. On accept, onConfirm checks product, quantity, expiry date
 * and warehouse, then writes the results back into the same movement object.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.support.ProductoMovimientoPartidaEgresoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.ui.LeadingZeroTextField;
import com.belnovio.cofac.util2.NamedObjectFactory;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.action.UserInputListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

public class EditarMovimientoDialog extends FormDialog implements UserInputListener {
  /**
   * Used only by buscarProducto to run its product queries.
   */
  CatalogoDao servicio;
  /**
   * Source of the warehouse combo items; onConfirm casts the selected item's wrapped object back
   * to AlmacenProductoDto, so the list must hold that type.
   */
  List<AlmacenProductoDto> almacenes;
  /**
   * Only passed to the LeadingZeroTextField constructor of the search field.
   */
  boolean editable;
  JTextField unidadProveedorField;
  BigDecimalTextField cantidadProveedorField;
  LeadingZeroTextField codigoBusquedaField;
  BigDecimalTextField factorField;
  BigDecimalTextField cantidadField;
  BigDecimalTextField costoField;
  JTextField unidadField;
  JTextField codigoField;
  JTextField descripcionField;
  JComboBox<NamedObject> almacenCombo;
  JXDatePicker caducidadPicker;
  JTextField observacionesField;
  /**
   * Set by cargarMovimiento, read by update for the supplier quantity and cost, and changed in
   * place by onConfirm; update must not run before it is set.
   */
  ProductoMovimientoPartidaEgresoDto movimiento;
  /**
   * Starts as the movement's own product, which may be null, and is replaced only by a successful
   * search; onConfirm refuses to finish while it is null.
   */
  ProductoDto productoSeleccionado;
  
  public EditarMovimientoDialog(final Window owner, final CatalogoDao servicio, final List<AlmacenProductoDto> almacenes, final boolean editable) {
    super(owner);
    this.servicio = servicio;
    this.almacenes = almacenes;
    this.editable = editable;
    setTitle("Modificar Movimiento"); //$NON-NLS-1$
  }
  
  @Override
  protected JComponent createContent() {
    unidadProveedorField = GuiUtils.createTextField();
    cantidadProveedorField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    codigoBusquedaField = new LeadingZeroTextField(editable);
    factorField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    cantidadField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    costoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    unidadField = GuiUtils.createTextField();
    codigoField = GuiUtils.createTextField();
    descripcionField = GuiUtils.createTextField();
    caducidadPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
    almacenCombo = GuiUtils.createComboBox(NamedObjectFactory.almacenProductoNamedObjects(almacenes));
    observacionesField = GuiUtils.createTextField();
    
    // Three columns: right-aligned labels, a fixed 120 px input column and a fixed 400 px column
    // for help text or wide fields.
    final JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[120!]3[400!]")); //$NON-NLS-1$ //$NON-NLS-2$
    
    panel.add(GuiUtils.createSimpleLabel("Unidad Proveedor"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
    panel.add(GuiUtils.setReadOnly(unidadProveedorField), "growx, wrap"); //$NON-NLS-1$
    
    panel.add(GuiUtils.createSimpleLabel("Cantidad Proveedor"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
    panel.add(GuiUtils.setReadOnly(cantidadProveedorField), "growx, wrap 15"); //$NON-NLS-1$
    
    panel.add(GuiUtils.createSimpleLabel("Buscar Producto"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
    panel.add(codigoBusquedaField, "growx"); //$NON-NLS-1$
    panel.add(GuiUtils.createSimpleLabel("Buscar producto por c\u00f3digo o descripci\u00f3n"), "wrap"); //$NON-NLS-1$ //$NON-NLS-2$
    
    panel.add(GuiUtils.createBoldLabel("Factor de Conversi\u00f3n (*)"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
    panel.add(factorField, "growx"); //$NON-NLS-1$
    panel.add(GuiUtils.createSimpleLabel("Factor para convertir unidades del proveedor en unidades de la empresa"), "wrap"); //$NON-NLS-1$ //$NON-NLS-2$
    
    panel.add(GuiUtils.createBoldLabel("Cantidad (*)"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
    // Quantity and cost are read-only because update derives them from the factor; the user
    // changes them only by editing the factor.
    panel.add(GuiUtils.setReadOnly(cantidadField), "growx"); //$NON-NLS-1$
    panel.add(GuiUtils.createSimpleLabel("N\u00famero de unidades que ingresar\u00e1n al sistema"), "wrap"); //$NON-NLS-1$ //$NON-NLS-2$
    
    panel.add(GuiUtils.createBoldLabel("Costo (*)"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
    panel.add(GuiUtils.setReadOnly(costoField), "growx"); //$NON-NLS-1$
    panel.add(GuiUtils.createSimpleLabel("Costo unitario del producto a la conversi\u00f3n"), "wrap"); //$NON-NLS-1$ //$NON-NLS-2$
    
    panel.add(GuiUtils.createBoldLabel("Unidad (*)"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
    panel.add(GuiUtils.setReadOnly(unidadField), "growx, wrap"); //$NON-NLS-1$
    
    panel.add(GuiUtils.createBoldLabel("C\u00f3digo (*)"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
    panel.add(GuiUtils.setReadOnly(codigoField), "growx, wrap"); //$NON-NLS-1$
    
    panel.add(GuiUtils.createBoldLabel("Descripci\u00f3n (*)"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
    panel.add(GuiUtils.setReadOnly(descripcionField), "span, growx, wrap"); //$NON-NLS-1$
    
    panel.add(GuiUtils.createSimpleLabel("Caducidad"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
    panel.add(caducidadPicker, "growx"); //$NON-NLS-1$
    panel.add(GuiUtils.createSimpleLabel("Requerido cuando el producto es perecedero"), "wrap"); //$NON-NLS-1$ //$NON-NLS-2$
    
    panel.add(GuiUtils.createBoldLabel("Almac\u00e9n (*)"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
    panel.add(almacenCombo, "span, w 250!, wrap"); //$NON-NLS-1$
    
    panel.add(GuiUtils.createSimpleLabel("Observaciones"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
    panel.add(observacionesField, "span, growx, wrap 15"); //$NON-NLS-1$
    
    panel.add(createAcceptCancelPanel(), "span, al c"); //$NON-NLS-1$
    
    // Enter moves search, factor, expiry date, notes, then the accept button, skipping the
    // read-only fields.
    bindEnterNavigation(codigoBusquedaField, factorField);
    bindEnterNavigation(factorField, caducidadPicker);
    bindEnterNavigation(caducidadPicker, observacionesField);
    // The picker's editor is bound as well, because typing focus sits in that inner text field and
    // not in the picker itself.
    bindEnterNavigation(caducidadPicker.getEditor(), observacionesField);
    bindEnterNavigation(observacionesField, getAcceptButton());
    
    // Enter in the search field is mapped to an action built with this dialog, put into the
    // field's own input and action maps.
    codigoBusquedaField.getInputMap().put(KeyStroke.getKeyStroke("pressed ENTER"), "buscar_producto"); //$NON-NLS-1$ //$NON-NLS-2$
    codigoBusquedaField.getActionMap().put("buscar_producto", new SafeRunAction(this)); //$NON-NLS-1$
    
    return panel;
  }
  
  /**
   * Resolves the search text to one product and fills the product fields. The field
   * productoSeleccionado changes only at the end, after a product is found.
   */
  final void buscarProducto() {
    final String searchText = codigoBusquedaField.getText().trim();
    
    // Texts of two characters or fewer after trimming are not searched; for example "12" is
    // ignored and "123" is searched. The text is reselected so it can be retyped.
    if (searchText.length() <= 2) {
      codigoBusquedaField.selectAll();
      codigoBusquedaField.requestFocus();
      return;
    }
    
    // Busca por código, luego por código interno y al final por descripción
    List<ProductoDto> busqueda = servicio.findProductos(CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.codigo", searchText), //$NON-NLS-1$
        FilterFactory.eq("e.deshabilitado", Boolean.FALSE)}), null, -1, -1); //$NON-NLS-1$
    
    // This local shadows the field, so a cancelled picker or a failed search leaves the previous
    // product in place.
    ProductoDto productoSeleccionado = null;
    
    if (busqueda.size() == 0) {
      // Several exact code matches, or several internal code matches, never open the picker. The
      // first one is taken, and for internal code the first in code order.
      busqueda = servicio.findProductos(CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.codigointerno", searchText), //$NON-NLS-1$
          FilterFactory.eq("e.deshabilitado", Boolean.FALSE)}), //$NON-NLS-1$
          CollectionUtils.toList(new Order[] {Order.asc("e.codigo")}), -1, -1); //$NON-NLS-1$
      
      if (busqueda.size() == 0) {
        busqueda = servicio.findProductos(CollectionUtils.toList(new Filter[] {FilterFactory.con("e.descripcion", searchText), //$NON-NLS-1$
            FilterFactory.eq("e.deshabilitado", Boolean.FALSE)}), //$NON-NLS-1$
            CollectionUtils.toList(new Order[] {Order.asc("e.descripcion")}), -1, -1); //$NON-NLS-1$
        
        // A single description hit is taken directly. Several are left for the picker. None leads
        // to the exception below.
        if (busqueda.size() == 1) {
          productoSeleccionado = busqueda.get(0);
        }
      } else {
        productoSeleccionado = busqueda.get(0);
      }
    } else {
      productoSeleccionado = busqueda.get(0);
    }
    
    // Reached only when the description search returned two or more products.
    if (productoSeleccionado == null && busqueda.size() > 1) {
      final PojoColumn[] columnas = new PojoColumn[] {
          new DefaultPojoColumn("unidad", "Unidad"), //$NON-NLS-1$ //$NON-NLS-2$
          new DefaultPojoColumn("codigo", "C\u00f3digo"), //$NON-NLS-1$ //$NON-NLS-2$
          new DefaultPojoColumn("descripcion", "Descripci\u00f3n") //$NON-NLS-1$ //$NON-NLS-2$
      };
      
      final FilterableTableDialog<ProductoDto> dlg = new FilterableTableDialog<ProductoDto>(this, null, ProductoDto.class, columnas);
      dlg.setTitle("Seleccionar"); //$NON-NLS-1$
      dlg.setFormTitle("La b\u00fasqueda arroj\u00f3 varios resultados"); //$NON-NLS-1$
      dlg.setFormDescription("Seleccione un resultado"); //$NON-NLS-1$
      dlg.buildLayout();
      dlg.setSize(600, 400);
      
      // The unit and code columns get fixed widths, so the description column takes the rest of
      // the 600 px dialog.
      dlg.getTable().getColumnModel().getColumn(0).setMinWidth(80);
      dlg.getTable().getColumnModel().getColumn(0).setPreferredWidth(80);
      dlg.getTable().getColumnModel().getColumn(0).setMaxWidth(80);
      
      dlg.getTable().getColumnModel().getColumn(1).setMinWidth(120);
      dlg.getTable().getColumnModel().getColumn(1).setPreferredWidth(120);
      dlg.getTable().getColumnModel().getColumn(1).setMaxWidth(120);
      
      // Cancelling the picker returns quietly, with no exception and no field changed.
      if (dlg.showWithItems(busqueda)) {
        productoSeleccionado = dlg.getSelectedPojo();
      } else {
        return;
      }
    }
    
    if (productoSeleccionado == null) {
      codigoBusquedaField.selectAll();
      codigoBusquedaField.requestFocus();
      // The text is selected and focused before throwing, so the user can correct it straight
      // away.
      throw new RuntimeException("No se encontr\u00f3 ningun producto"); //$NON-NLS-1$
    }
    
    codigoBusquedaField.setText(null);
    factorField.requestFocus();
    this.productoSeleccionado = productoSeleccionado;
    unidadField.setText(this.productoSeleccionado.getUnidad());
    codigoField.setText(this.productoSeleccionado.getCodigo());
    descripcionField.setText(this.productoSeleccionado.getDescripcion());
    // For a non-perishable product the date is also cleared, so it never keeps an expiry date left
    // from a product chosen before.
    if (this.productoSeleccionado.isPerecedero()) {
      caducidadPicker.setEnabled(true);
    } else {
      caducidadPicker.setDate(null);
      caducidadPicker.setEnabled(false);
    }
  }
  
  // Recalcula la cantidad y el costo unitario con el factor de conversión
  @Override
  public void update(final JComponent sender) {
    // Called as the factor field's input listener. Example: supplier quantity 2 and factor 12 give
    // cantidad 24.000000; supplier cost 120 divided by 12 gives costo 10.000000. Both are rounded
    // to 6 decimals.
    final BigDecimal factor = NumericUtils.safeBg(factorField.getValue());
    final BigDecimal cantidad = NumericUtils.bgRound(NumericUtils.bgMuliply(factor, movimiento.getCantidad()), 6);
    cantidadField.setValue(cantidad);
    // A factor of zero or less sets cost to zero instead of dividing.
    costoField.setValue(NumericUtils.gtZero(factor)
        ? NumericUtils.bgRound(NumericUtils.bgDivide(movimiento.getCosto(), factor), 6) : NumericUtils.ZERO);
  }
  
  public boolean cargarMovimiento(final ProductoMovimientoPartidaEgresoDto m) {
    buildLayout();
    // stripToEmpty keeps a null supplier code from appearing in the title.
    setFormTitle("Producto del Proveedor: " + StringUtils.stripToEmpty(m.getCodigo())); //$NON-NLS-1$
    setFormDescription("Descripci\u00f3n: " + m.getDescripcion()); //$NON-NLS-1$
    movimiento = m;
    productoSeleccionado = m.getProducto();
    
    // The listener is detached while the fields are filled, so loading the stored factor cannot
    // run update over the stored quantity and cost.
    factorField.removeUserInputListener(this);
    
    unidadProveedorField.setText(m.getUnidad());
    cantidadProveedorField.setValue(m.getCantidad());
    codigoBusquedaField.setText(null);
    factorField.setValue(m.getFactor());
    // The stored product quantity and cost are shown as saved, not recomputed from the factor.
    cantidadField.setValue(m.getProductoCantidad());
    costoField.setValue(m.getProductoCosto());
    unidadField.setText(m.getProductoUnidad());
    codigoField.setText(m.getProductoCodigo());
    descripcionField.setText(m.getProductoDescripcion());
    caducidadPicker.setDate(m.getProductoCaducidad());
    observacionesField.setText(m.getObservaciones());
    
    // An id of zero or less means no warehouse, and the selection is cleared. Otherwise the first
    // item with the same id is selected.
    if (m.getAlmacenId() > 0) {
      for (int i = 0; i < almacenCombo.getItemCount(); i++) {
        if (almacenCombo.getItemAt(i).getId() == m.getAlmacenId()) {
          almacenCombo.setSelectedIndex(i);
          break;
        }
      }
    } else {
      almacenCombo.setSelectedIndex(-1);
    }
    
    // A null product leaves the date picker disabled, though the stored date was still loaded into
    // it.
    if (productoSeleccionado != null && productoSeleccionado.isPerecedero()) {
      caducidadPicker.setEnabled(true);
    } else {
      caducidadPicker.setEnabled(false);
    }
    
    // Removing the listener first keeps a single registration even when the dialog is loaded
    // again.
    factorField.addUserInputListener(this);
    
    codigoBusquedaField.requestFocus();
    // Returns whatever showDialog reports once the dialog is closed.
    return showDialog();
  }
  
  @Override
  protected void onConfirm() {
    // The checks run in order: product, quantity, expiry date for perishables, then warehouse. The
    // first failure throws, and nothing is written to the movement.
    if (productoSeleccionado == null) {
      throw new RuntimeException("Seleccione un producto"); //$NON-NLS-1$
    }
    
    // This is the quantity update derived from the factor, not the supplier quantity.
    final BigDecimal cantidad = NumericUtils.safeBg(cantidadField.getValue());
    
    if (NumericUtils.lteZero(cantidad)) {
      throw new RuntimeException("La cantidad debe ser mayor que cero"); //$NON-NLS-1$
    } else if (productoSeleccionado.isPerecedero() && caducidadPicker.getDate() == null) {
      throw new RuntimeException("El producto es perecedero, indique una fecha de caducidad"); //$NON-NLS-1$
    }
    
    @SuppressWarnings("unchecked")
    final NamedObject ent = (NamedObject) almacenCombo.getSelectedItem();
    if (ent == null) {
      throw new RuntimeException("Seleccione un almac\u00e9n"); //$NON-NLS-1$
    }
    
    // The passed-in movement is changed in place, so the caller holding it sees the new values
    // without any return value.
    movimiento.setProductoCantidad(cantidad);
    movimiento.setProductoCosto(NumericUtils.safeBg(costoField.getValue()));
    movimiento.setProductoId(productoSeleccionado.getId());
    movimiento.setProductoUnidad(productoSeleccionado.getUnidad());
    movimiento.setProductoCodigo(productoSeleccionado.getCodigo());
    movimiento.setProductoDescripcion(productoSeleccionado.getDescripcion());
    movimiento.setProducto(productoSeleccionado);
    movimiento.setFactor(factorField.getValue());
    movimiento.setProductoCaducidad(caducidadPicker.getDate());
    movimiento.setAlmacenId(ent.getId());
    // The warehouse text is the clave of the AlmacenProductoDto wrapped in the selected combo
    // item.
    movimiento.setAlmacen(((AlmacenProductoDto) ent.getObject()).getClave());
    movimiento.setObservaciones(observacionesField.getText());
  }
}
