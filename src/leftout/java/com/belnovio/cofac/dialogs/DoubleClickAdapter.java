/*
 * Mouse listener that calls accept() on its ClientPickerDialog when a click arrives with a click
 * count of exactly two.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DoubleClickAdapter extends MouseAdapter {

  DoubleClickAdapter(ClientPickerDialog owner) {
    super();
    this.owner = owner;
  }

  final ClientPickerDialog owner;

  @Override
  public void mouseClicked(MouseEvent me) {
    if (me.getClickCount() == 2) {
      owner.accept();
    }
  }

}
