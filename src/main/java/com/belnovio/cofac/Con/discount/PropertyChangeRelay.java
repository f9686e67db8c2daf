package com.belnovio.cofac.Con.discount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A double click in the poliza table accepts the owner dialog.
 */
class PropertyChangeRelay implements PropertyChangeListener {final PolizaSelectorDialog owner;

PropertyChangeRelay(PolizaSelectorDialog owner) { this.owner = owner; }

@Override
public void propertyChange(PropertyChangeEvent evt) {
  this.owner.clickAccept();
} }
