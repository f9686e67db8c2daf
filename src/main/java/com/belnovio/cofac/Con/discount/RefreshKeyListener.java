/*
 * Recalculates the IVA amount on its owning PaymentCaptureDialog5 each time a key is released in
 * the component it listens to.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class RefreshKeyListener extends KeyAdapter {
    final PaymentCaptureDialog5 owner;

    RefreshKeyListener(PaymentCaptureDialog5 owner) {
        this.owner = owner;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        owner.computeIvaAmount();
    }
}
