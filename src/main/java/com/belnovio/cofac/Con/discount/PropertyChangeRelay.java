package com.belnovio.cofac.Con.discount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A double click in the poliza table accepts the owner dialog.
 */
class PropertyChangeRelay implements PropertyChangeListener {final PolizaSelectorDialog owner;

PropertyChangeRelay(PolizaSelectorDialog paramPolizaSelectorDialog) { this.owner = paramPolizaSelectorDialog; }

@Override
public void propertyChange(PropertyChangeEvent paramPropertyChangeEvent) {
  this.owner.clickAccept();
} }
