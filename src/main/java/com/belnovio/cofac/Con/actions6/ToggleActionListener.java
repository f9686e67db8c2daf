/*
 * Forwards any action event from the component it is attached to into the TaxRegimePanel's
 * updateIncorporacionFields, ignoring the event itself.
 */
package com.belnovio.cofac.Con.actions6;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToggleActionListener implements ActionListener {

  final TaxRegimePanel owner;

  ToggleActionListener(final TaxRegimePanel owner1) {
    owner = owner1;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    owner.updateIncorporacionFields();
  }
}
