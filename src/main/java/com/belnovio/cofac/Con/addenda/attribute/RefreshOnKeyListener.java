/*
 * Calls MailAccountDialog.updatePreview on every key release, so the preview follows each
 * keystroke in the field it is attached to.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Refreshes the "se envía como" preview as the account is typed.
 */
class RefreshOnKeyListener extends KeyAdapter {
  final MailAccountDialog owner;

  RefreshOnKeyListener(MailAccountDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void keyReleased(KeyEvent e) {
    owner.updatePreview();
  }
}
