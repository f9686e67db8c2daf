/*
 * Sends only key-pressed events to the viewer's handleKey; the empty keyTyped and keyReleased
 * bodies drop the other two event kinds.
 */
package com.belnovio.cofac.ui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class KeyForwarder implements KeyListener {
    final PagedPanel viewer;

    KeyForwarder(PagedPanel viewer) {
        this.viewer = viewer;
    }

    @Override
    public void keyTyped(KeyEvent evt) {
    }

    @Override
    public void keyPressed(KeyEvent evt) {
        viewer.handleKey(evt);
    }

    @Override
    public void keyReleased(KeyEvent evt) {
    }
}
