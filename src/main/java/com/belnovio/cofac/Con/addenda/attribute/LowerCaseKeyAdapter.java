/*
 * Key listener that rewrites each typed character to its lowercase form through setKeyChar, before
 * later handlers process the event.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class LowerCaseKeyAdapter extends KeyAdapter {
    final MailAccountDialog owner;

    LowerCaseKeyAdapter(MailAccountDialog owner) {
        this.owner = owner;
    }

    @Override
    public void keyTyped(KeyEvent e) {
        e.setKeyChar(Character.toLowerCase(e.getKeyChar()));
    }
}
