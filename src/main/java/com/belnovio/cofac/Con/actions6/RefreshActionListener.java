/*
 * Action listener that calls updateSimplificadoFields on the owning panel for every action event,
 * without reading the event.
 */
package com.belnovio.cofac.Con.actions6;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshActionListener implements ActionListener {
  final TaxRegimePanel owner;

  RefreshActionListener(TaxRegimePanel owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent ev) {
    this.owner.updateSimplificadoFields();
  }
}
