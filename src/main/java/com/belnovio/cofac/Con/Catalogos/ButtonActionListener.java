/*
 * Refreshes the AuxiliaryMovementsDialog's enabled state whenever a button it is registered on
 * fires, whatever the event is.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ButtonActionListener implements ActionListener {

  final AuxiliaryMovementsDialog owner;

  ButtonActionListener(AuxiliaryMovementsDialog dialog) {
    this.owner = dialog;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    this.owner.updateEnabledState();
  }
}
