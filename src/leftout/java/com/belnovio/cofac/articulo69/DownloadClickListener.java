/*
 * Mouse listener that calls startGoogleOAuth on the owning MailAccountPanel for every click on the
 * component it is attached to.
 */
package com.belnovio.cofac.articulo69;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DownloadClickListener extends MouseAdapter {
  DownloadClickListener(MailAccountPanel owner) {
    this.owner = owner;
  }

  final MailAccountPanel owner;

  @Override
  public void mouseClicked(MouseEvent e) {
    owner.startGoogleOAuth();
  }
}
