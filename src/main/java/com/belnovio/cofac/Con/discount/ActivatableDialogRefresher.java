/*
 * Window listener that, each time its window is activated, asks the owning PaymentCaptureDialog to
 * put focus on its concept field.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ActivatableDialogRefresher extends WindowAdapter {

    final PaymentCaptureDialog owner;

    ActivatableDialogRefresher(PaymentCaptureDialog owner) {
        this.owner = owner;
    }

    @Override
    public void windowActivated(WindowEvent e) {
        owner.focusConcepto();
    }
}
