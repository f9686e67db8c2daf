/*
 * Key listener that calls the owning MailAccountDialog's updatePreview on every key release,
 * whatever the key.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ReleaseKeyAdapter extends KeyAdapter {
  final MailAccountDialog owner;

  ReleaseKeyAdapter(MailAccountDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void keyReleased(KeyEvent e) {
    owner.updatePreview();
  }
}
