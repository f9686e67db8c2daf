/*
 * Clears the panel's logo on a single click only, so a double click, whose click count is 2 or
 * more, does nothing.
 */
package com.belnovio.cofac.config.settings;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Extends MouseAdapter so that only the click callback needs an override.
 */
class ClickListener extends MouseAdapter {
    final TaxDataPanel panel;
    ClickListener(TaxDataPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    public void mouseClicked(MouseEvent me) {
        if (me.getClickCount() == 1) {
            panel.clearLogo();
        }
    }
}
