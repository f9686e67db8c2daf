/*
 * Action labelled "F4 Reestablecer" that asks its ExchangeReturnDialog to clear all return
 * quantities. From VentaDependentAction it inherits being enabled only while the dialog holds a
 * venta. The labels are set before super.init so that init can set the enabled state.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ReestablecerAction extends VentaDependentAction {
  final ExchangeReturnDialog owner3;
  
  ReestablecerAction(final ExchangeReturnDialog owner) {
    super(owner);
    this.owner3 = owner;
  }
  
  @Override
  public void init() {
    putValue(NAME, "F4 Reestablecer");
    putValue(SHORT_DESCRIPTION, "Deja todos los productos en cero para devoluci\u00f3n");
    putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/edit-undo.png"));
    
    super.init();
  }
  
  @Override
  protected void doAction(final ActionEvent event) {
    owner3.clearReturns();
  }
}
