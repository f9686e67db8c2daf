/*
 * Mouse listener that opens the privacy page in the desktop browser whenever it is clicked.
 */
package com.belnovio.cofac.Con.actions;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

class PrivacyLinkListener extends MouseAdapter {

  PrivacyLinkListener(AboutPanel panel) {

    this.panel = panel;
  }

  public void mouseClicked(MouseEvent e) {

    try {
      Desktop.getDesktop().browse(new URI("https://www.vendor.example/privacidad"));
    } catch (Exception ex) {

      // Any failure, such as a platform without desktop browsing, is rethrown unchecked on the
      // event thread.
      throw new RuntimeException(ex);
    }
  }

  final AboutPanel panel;
}
