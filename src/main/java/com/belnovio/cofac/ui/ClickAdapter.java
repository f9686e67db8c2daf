/*
 * Passes each mouse click it receives on to the viewer's handleClick, leaving press, release and
 * motion events unhandled.
 */
package com.belnovio.cofac.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickAdapter extends MouseAdapter {
    final PagedPanel viewer;

    ClickAdapter(PagedPanel viewer) {
        this.viewer = viewer;
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
        viewer.handleClick(evt);
    }
}
