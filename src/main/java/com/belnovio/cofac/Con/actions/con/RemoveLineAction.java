/*
 * Action that removes the selected product from the restaurant sale list through the panel's
 * quitarProducto. The enabled state is set at init and recomputed on "TABLE_ROW_SELECTION" events.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveLineAction
    extends DefaultAction {
  RemoveLineAction(RestaurantSalesPanel panel) {
    this.panel = panel;
    super();
  }
  public void init() {
    setEnabled(checkEnabled());
    putValue(Action.NAME,
             "Quitar Linea");
    putValue(Action.SHORT_DESCRIPTION,
             "Quita de la lista de venta el producto seleccionado");
    putValue(Action.SMALL_ICON,
             ResourceUtils.getImage("com/famfamfam/silk/delete.png"));
    panel.addListener("TABLE_ROW_SELECTION",
                      new CheckEnabledRowListener(this));
  }
  protected void doAction(ActionEvent e) {
    panel.quitarProducto();
  }
  @Override
  protected boolean checkEnabled() {
    // Requires exactly one selected row. The selected pojo is cast to ProductoVentaInfoSupportDto,
    // so the table must hold that type.
    if(panel.getProductosTable() != null &&
       panel.getProductosTable().getSelectedRowCount() == 1){
      final ProductoVentaInfoSupportDto selectedPojo = (ProductoVentaInfoSupportDto) panel.getProductosTable().getSelectedPojo();
      // Lines that carry subproduct JSON or are marked as comments keep the action disabled; only
      // lines with neither qualify.
      return selectedPojo.getSubproductoJson() == null && !selectedPojo.isComentario();
    }
    else{
      return false;
    }
  }
  final RestaurantSalesPanel panel;
}
