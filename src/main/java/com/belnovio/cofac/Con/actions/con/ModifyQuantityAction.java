/*
 * Restaurant action that edits the selected sale line through editarLinea. It is enabled only when
 * exactly one row is selected and that row is not a comment. EnabledChangeListener3 rechecks this
 * on every TABLE_ROW_SELECTION event after initialize sets the first value.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ModifyQuantityAction extends LicensedAction {

  final RestaurantSalesPanel screen;

  ModifyQuantityAction(final RestaurantSalesPanel screen) {
    this.screen = screen;
    super(screen.getUpdateBase().getLicense());
  }

  @Override
  public void initialize() {
    this.setEnabled(isEnabledAfterAction());
    putValue(Action.NAME, "Modificar");
    putValue(Action.SHORT_DESCRIPTION, "Modifica la cantidad de venta del producto seleccionado");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/plugin.png"));
    this.screen.addListener("TABLE_ROW_SELECTION", new EnabledChangeListener3(this));
  }

  @Override
  protected void perform(ActionEvent e) {
    screen.editarLinea();
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // A missing table or a selection count other than one, such as zero or three rows, leaves the
    // action disabled.
    if (this.screen.getProductosTable() != null && this.screen.getProductosTable().getSelectedRowCount() == 1) {
      final ProductoVentaInfoSupportDto producto =
          (ProductoVentaInfoSupportDto) this.screen.getProductosTable().getSelectedPojo();
      // A single selected comment row gives false; any other single product row gives true.
      return !producto.isComentario();
    }
    return false;
  }
}
