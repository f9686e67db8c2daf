/*
 * Mouse listener that calls buyLicence on the about panel for any click.
 */
package com.belnovio.cofac.Con.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClearSelectionListener extends MouseAdapter {

  ClearSelectionListener(AboutPanel panel) {

    this.panel = panel;
  }

  public void mouseClicked(MouseEvent e) {

    panel.buyLicence();
  }

  final AboutPanel panel;
}
