/*
 * Mouse listener that calls the owner's editSelected on a double click; single clicks and other
 * click counts are ignored.
 */
package com.belnovio.cofac.articulo69;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DoubleClickAdapter extends MouseAdapter {
  final PeriodoNominaService owner;

  DoubleClickAdapter(final PeriodoNominaService owner) {
    this.owner = owner;
  }

  @Override
  public void mouseClicked(final MouseEvent e) {
    if (e.getClickCount() == 2) {
      owner.editSelected();
    }
  }
}
