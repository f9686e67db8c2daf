/*
 * Focus listener that makes the owning CartaPorteLocationDialog handle a postal code change each
 * time the component it is attached to loses focus, whether or not the text was edited.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusLostAdapter extends FocusAdapter {
    final CartaPorteLocationDialog owner;

    FocusLostAdapter(final CartaPorteLocationDialog owner) {
        this.owner = owner;
    }

    @Override
    public void focusLost(final FocusEvent e) {
        owner.onCodigoPostalChanged();
    }
}
