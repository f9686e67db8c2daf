/*
 * A focus listener that calls onRfcChanged on its AsimiladoDialog owner whenever the watched
 * component loses focus.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class RecalcularFocusAdapter extends FocusAdapter {
    final AsimiladoDialog owner;

    RecalcularFocusAdapter(AsimiladoDialog owner) {
        this.owner = owner;
    }

    @Override
    public void focusLost(FocusEvent e) {
        owner.onRfcChanged();
    }
}
