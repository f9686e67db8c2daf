/*
 * On every property change event it is registered for, asks the owning TransferMovementsDialog to
 * reload its origin movements; the event contents are ignored.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RefreshOnChangeListener implements PropertyChangeListener {
  final TransferMovementsDialog owner;
  RefreshOnChangeListener(TransferMovementsDialog owner) {
    this.owner = owner;
  }
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    owner.refreshOriginMovements();
  }
}
