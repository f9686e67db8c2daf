/*
 * Mouse listener that, for the first click of a click sequence, asks ImageFilePanel to select a
 * file and says whether Control was held.
 */
package com.belnovio.cofac.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ControlClickListener extends MouseAdapter {

    final ImageFilePanel owner;

    ControlClickListener(ImageFilePanel owner) {
        this.owner = owner;
    }

    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 1) {
            ImageFilePanel.selectFile(owner, e.isControlDown());
        }
    }
}
