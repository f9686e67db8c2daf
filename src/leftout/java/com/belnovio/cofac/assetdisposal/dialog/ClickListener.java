/*
 * Mouse listener that, on every click on its component, asks the owning DepreciacionActivoDialog
 * to run refreshInpc.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickListener extends MouseAdapter {
  final DepreciacionActivoDialog owner;
  ClickListener(DepreciacionActivoDialog owner) {
    this.owner = owner;
  }
  @Override
  public void mouseClicked(MouseEvent e) {
    owner.refreshInpc();
  }
}
