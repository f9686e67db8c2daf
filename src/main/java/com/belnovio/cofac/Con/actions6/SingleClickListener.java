/*
 * Mouse listener for a FiscalDataPanel that runs chooseLogo through the panel's runSafely when the
 * click count is exactly 1. On a double click the second event carries count 2, so it does not
 * open the chooser again.
 */
package com.belnovio.cofac.Con.actions6;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A single click on the logo area lets the user pick a new logo image.
 */
class SingleClickListener extends MouseAdapter {
    final FiscalDataPanel owner;

    SingleClickListener(FiscalDataPanel owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 1) {
            owner.runSafely(() -> owner.chooseLogo());
        }
    }
}
