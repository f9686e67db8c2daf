/*
 * Whenever the watched component loses focus, this calls loadUsesForRfc() on the owning
 * ClientSupplierDialog.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusLostHandler extends FocusAdapter{
    final ClientSupplierDialog owner;

    FocusLostHandler(ClientSupplierDialog owner) {
        this.owner = owner;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // This runs on every focus loss, even if the text did not change.
        owner.loadUsesForRfc();
    }
}
