/*
 * Key listener that refreshes the owning ProductForm's preview text after each key release, so the
 * preview follows the typing one keystroke at a time.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class AddressKeyAdapter extends KeyAdapter {
    final ProductForm owner;

    AddressKeyAdapter(final ProductForm owner) {
        this.owner = owner;
    }

    @Override
    public void keyReleased(final KeyEvent e) {
        owner.updatePreviewText();
    }
}
