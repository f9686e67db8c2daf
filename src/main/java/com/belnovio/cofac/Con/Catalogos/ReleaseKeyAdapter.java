/*
 * Key listener that makes its ProductDesignDialog refresh the preview text on every key release.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ReleaseKeyAdapter extends KeyAdapter {

    final ProductDesignDialog owner;

    ReleaseKeyAdapter(ProductDesignDialog owner) {
        this.owner = owner;
    }

    @Override
    public void keyReleased(KeyEvent event) {
        owner.updatePreviewText();
    }
}
