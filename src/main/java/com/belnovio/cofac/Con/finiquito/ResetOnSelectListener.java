/*
 * Item listener that resets the perception panel only on SELECTED events, so the DESELECTED event
 * fired for the previous item does not cause a second reset.
 */
package com.belnovio.cofac.Con.finiquito;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ResetOnSelectListener implements ItemListener {
  final PercepcionConsultaPanel owner;

  ResetOnSelectListener(PercepcionConsultaPanel owner) {
    this.owner = owner;
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    if (e.getStateChange() == ItemEvent.SELECTED) {
      owner.reset();
    }
  }
}
