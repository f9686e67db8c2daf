/*
 * Base for actions on an ExchangeReturnDialog that are enabled only while its venta field is
 * non-null. init sets the state and re-checks it on every "venta" property change.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;

abstract class VentaDependentAction extends DefaultAction {
  final ExchangeReturnDialog owner;
  
  VentaDependentAction(final ExchangeReturnDialog owner) {
    this.owner = owner;
  }
  
  public void init() {
    setEnabled(checkEnabled());
    
    owner.addPropertyChangeListener("venta", event -> setEnabled(checkEnabled())); //$NON-NLS-1$
  }
  
  @Override
  protected boolean checkEnabled() {
    return owner.venta != null;
  }
}
