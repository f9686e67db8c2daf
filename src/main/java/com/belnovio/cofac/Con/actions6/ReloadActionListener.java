/*
 * Action listener that forwards every action event to onCheckBoxChanged on the owning taxes panel,
 * without reading the event.
 */
package com.belnovio.cofac.Con.actions6;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReloadActionListener implements ActionListener {
  final ImpuestosFoliosPanel owner;

  ReloadActionListener(ImpuestosFoliosPanel owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent ev) {
    this.owner.onCheckBoxChanged();
  }
}
