/*
 * Runs the owning branch panel's postal code lookup each time the field loses focus.
 */
package com.belnovio.cofac.Con.config.forms;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class RefreshFocusListener extends FocusAdapter {
    final SucursalPanel owner;

    RefreshFocusListener(SucursalPanel owner) {
        this.owner = owner;
    }
    @Override
    public void focusLost(FocusEvent e) {
        owner.lookupCodigoPostal();
    }
}
