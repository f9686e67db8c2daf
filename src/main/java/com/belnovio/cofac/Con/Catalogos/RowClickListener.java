/*
 * When a mouse event has a click count of exactly 1, asks the owning QuoteDialog to choose a
 * signature file, passing its image and size labels. Other click counts are ignored.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RowClickListener extends MouseAdapter {
    RowClickListener(QuoteDialog owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        if (event.getClickCount() == 1) {
            owner.chooseSignatureFile(owner.imageLabel, owner.sizeLabel);
        }
    }

    final QuoteDialog owner;
}
