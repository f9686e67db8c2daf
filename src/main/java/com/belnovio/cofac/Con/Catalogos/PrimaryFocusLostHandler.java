/*
 * Reloads the colonia list of DomicilioFiscalPanel each time the watched field loses focus,
 * whether or not its text changed.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class PrimaryFocusLostHandler extends FocusAdapter {

    final DomicilioFiscalPanel parent;

    PrimaryFocusLostHandler(DomicilioFiscalPanel parent) {
        this.parent = parent;
    }

    @Override
    public void focusLost(FocusEvent e) {
        this.parent.reloadColonias();
    }
}
