/*
 * Copies the owning EmailAccountDialog's account text into its user field on every key release, so
 * the two fields match while typing.
 */
package com.belnovio.cofac.settings.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TextMirrorKeyListener extends KeyAdapter {

    final EmailAccountDialog owner;

    TextMirrorKeyListener(EmailAccountDialog owner) {
        this.owner = owner;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        owner.userField.setText(owner.accountField.getText());
    }
}
