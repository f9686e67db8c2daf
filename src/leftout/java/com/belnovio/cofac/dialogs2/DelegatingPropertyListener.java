/*
 * Relays every property change it receives, ignoring the event's name and values, to onDateChanged
 * on the SearchInvoiceDialog given at construction.
 */
package com.belnovio.cofac.dialogs2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DelegatingPropertyListener implements PropertyChangeListener {

  final SearchInvoiceDialog owner;

  DelegatingPropertyListener(SearchInvoiceDialog owner) {
    this.owner = owner;
  }

  @Override
  public void propertyChange(PropertyChangeEvent pce) {
    owner.onDateChanged();
  }
}
