/*
 * Responds to every property change event, whatever property or values it carries, by calling
 * cancelar on the owning ClienteDialog.
 */
package com.belnovio.cofac.ventas.dialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CustomerChangeListener implements PropertyChangeListener {
  final ClienteDialog owner;

  CustomerChangeListener(ClienteDialog owner) {
    this.owner = owner;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    owner.cancelar();
  }
}
