/*
 * Window listener that, each time its window is activated, asks the owning PaymentCaptureDialog5
 * to put focus on its client field.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowActivationRefresher extends WindowAdapter {

    final PaymentCaptureDialog5 owner;

    WindowActivationRefresher(PaymentCaptureDialog5 owner) {
        this.owner = owner;
    }

    @Override
    public void windowActivated(WindowEvent e) {
        owner.focusClient();
    }
}
