/*
 * Recalculates the dialog's IVA amount on every key release, so the amount follows each keystroke.
 */
package com.belnovio.cofac.cobro.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ReleaseKeyAdapter extends KeyAdapter {

    final CobroFormDialog dialog;

    ReleaseKeyAdapter(CobroFormDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        this.dialog.recalcIvaMonto();
    }
}
