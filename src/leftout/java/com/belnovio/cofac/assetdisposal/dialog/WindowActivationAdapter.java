/*
 * Calls the PagoDialog's refresh each time the window this adapter is attached to becomes active,
 * for example when the user comes back to it from another window.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowActivationAdapter extends WindowAdapter {

    final PagoDialog form;

    WindowActivationAdapter(final PagoDialog form) {
        this.form = form;
    }

    @Override
    public void windowActivated(final WindowEvent ev) {
        form.refresh();
    }
}
