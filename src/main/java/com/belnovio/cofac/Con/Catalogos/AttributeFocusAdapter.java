/*
 * Focus listener that asks the owning OperadorDialog to validate the RFC each time the component
 * it is attached to loses focus.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class AttributeFocusAdapter extends FocusAdapter {
    final OperadorDialog owner;

    AttributeFocusAdapter(final OperadorDialog owner) {
        this.owner = owner;
    }

    @Override
    public void focusLost(final FocusEvent e) {
        owner.validateRfc();
    }
}
