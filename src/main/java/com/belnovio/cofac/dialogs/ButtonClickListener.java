/*
 * Turns any action event, such as a date picker committing its date, into a programmatic click of
 * the given button, so both paths run the same button action.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class ButtonClickListener implements ActionListener {

  final JButton button;
  final CfdiSearchDialog owner;

  ButtonClickListener(CfdiSearchDialog owner, JButton button) {
    this.owner = owner;
    this.button = button;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    button.doClick();
  }
}
