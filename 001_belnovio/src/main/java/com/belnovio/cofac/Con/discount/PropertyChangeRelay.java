package com.belnovio.cofac.Con.discount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Every property change, whatever fired it, refreshes the owner.
 */
class PropertyChangeRelay implements PropertyChangeListener {final PolizaSelectorDialog owner;

PropertyChangeRelay(PolizaSelectorDialog paramPolizaSelectorDialog) { this.owner = paramPolizaSelectorDialog; }

@Override
public void propertyChange(PropertyChangeEvent paramPropertyChangeEvent) {
  this.owner.refresh();
} }
