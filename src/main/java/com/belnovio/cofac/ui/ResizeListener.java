/*
 * Only componentResized is overridden, so moves, shows and hides fall through to the adapter's
 * empty methods while resizes reach handleResize on the viewer.
 */
package com.belnovio.cofac.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Forwards component resize events to the viewer.
 */
class ResizeListener extends ComponentAdapter {
    ResizeListener(PagedPanel viewer){
        this.viewer = viewer;
    }

    final PagedPanel viewer;

    @Override
    public void componentResized(ComponentEvent e) {
        viewer.handleResize(e);
    }
}
