/*
 * Calls reloadSatCatalog on the owning ConceptoNominaDialog only for SELECTED events, so a change
 * that also fires DESELECTED triggers a single reload.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemChangeListener implements ItemListener {
  final ConceptoNominaDialog owner;

  ItemChangeListener(ConceptoNominaDialog v) {
    this.owner = v;
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    if(e.getStateChange() == ItemEvent.SELECTED) {
      owner.reloadSatCatalog();
    }
  }
}
