/*
 * Restaurant-screen action that opens attribute selection for the product chosen in the products
 * table. It is enabled only when exactly one row is selected and that row has no subproducts in
 * either form. Initialize sets this state once, then an EnabledChangeListener recomputes it on
 * every TABLE_ROW_SELECTION event.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AttributesAction extends LicensedAction {

  final RestaurantSalesPanel screen;

  AttributesAction(final RestaurantSalesPanel screen) {
    this.screen = screen;
    super(screen.getUpdateBase().getLicense());
  }

  @Override
  public void initialize() {
    this.setEnabled(isEnabledAfterAction());
    putValue(Action.NAME, "Atributos");
    putValue(Action.SHORT_DESCRIPTION, "Asignar atributos al producto seleccionado");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/tag_blue.png"));
    this.screen.addListener("TABLE_ROW_SELECTION", new EnabledChangeListener(this));
  }

  @Override
  protected void perform(ActionEvent e) {
    screen.seleccionarAtributos();
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // A missing table, no selection or several selected rows all fall through to false; for
    // example two selected rows give a count of 2 and disable the action.
    if (this.screen.getProductosTable() != null && this.screen.getProductosTable().getSelectedRowCount() == 1) {
      final ProductoVentaInfoSupportDto producto =
          (ProductoVentaInfoSupportDto) this.screen.getProductosTable().getSelectedPojo();
      // Both fields must be null, so a row holding subproduct JSON or a subproduct list keeps the
      // action disabled.
      return producto.getSubproductoJson() == null && producto.getSubproductos() == null;
    }
    return false;
  }
}
