package com.belnovio.cofac.dialogs2;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Any mouse click on the component starts the owner's download, whatever the click count.
 */
class MouseClickListener extends MouseAdapter {
  final DownloadPdfAction owner;

  MouseClickListener(DownloadPdfAction owner) {
    this.owner = owner;
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    owner.download();
  }
}
