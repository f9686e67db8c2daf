/*
 * Forwards every mouse click on the component it is attached to
 * SatBulkImportPanel.openCompanySelector, ignoring the event's details.
 */
package com.belnovio.cofac.Con.actions2;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PanelClickAdapter extends MouseAdapter {

  final SatBulkImportPanel panel;

  PanelClickAdapter(SatBulkImportPanel panel) {
    super();
    this.panel = panel;
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    panel.openCompanySelector();
  }
}
