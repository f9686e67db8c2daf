package com.belnovio.cofac.Con.addenda.attribute;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TextCopyKeyAdapter extends KeyAdapter {
  final MailAccountDialog2 owner;

  TextCopyKeyAdapter(MailAccountDialog2 owner) {
    this.owner = owner;
    super();
  }

  /**
   * Every key release overwrites userField with accountField's text, which discards any separate
   * edit made in userField.
   */
  @Override
  public void keyReleased(KeyEvent e) {
    owner.userField.setText(owner.accountField.getText());
  }
}
