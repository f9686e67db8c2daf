/*
 * Forwards mouse presses to the viewer's handlePress and releases to handleRelease; clicks and
 * motion fall to MouseAdapter's empty defaults.
 */
package com.belnovio.cofac.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PressReleaseAdapter extends MouseAdapter {
    final PagedPanel viewer;

    PressReleaseAdapter(PagedPanel viewer) {
        this.viewer = viewer;
    }

    @Override
    public void mousePressed(MouseEvent evt) {
        viewer.handlePress(evt);
    }

    @Override
    public void mouseReleased(MouseEvent evt) {
        viewer.handleRelease(evt);
    }
}
