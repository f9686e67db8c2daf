/*
 * Forwards mouse clicks to the owning panel's onDoubleClick, but only when AWT reports a double
 * click.
 */
package com.belnovio.cofac.config.settings;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DoubleClickAdapter extends MouseAdapter {
    final ClickablePanel owner;

    DoubleClickAdapter(ClickablePanel owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent mouseEvent) {
        // An exact match, so single and triple clicks (counts 1 and 3) are ignored.
        if (mouseEvent.getClickCount() == 2) {
            owner.onDoubleClick();
        }
    }
}
