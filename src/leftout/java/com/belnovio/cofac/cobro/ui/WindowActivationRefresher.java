/*
 * Calls focusConcept on its PaymentCaptureDialog owner every time that window is activated,
 * including when focus returns to it from another window.
 */
package com.belnovio.cofac.cobro.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowActivationRefresher extends WindowAdapter {

    final PaymentCaptureDialog owner;

    WindowActivationRefresher(final PaymentCaptureDialog owner) {
        this.owner = owner;
    }

    @Override
    public void windowActivated(final WindowEvent e) {
        owner.focusConcept();
    }
}
