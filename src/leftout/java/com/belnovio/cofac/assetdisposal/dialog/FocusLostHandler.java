/*
 * Each time the component it is attached to loses focus, asks the PolizaPanel owner to run
 * updateNumero with true.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusLostHandler extends FocusAdapter {

    final PolizaPanel owner;

    FocusLostHandler(PolizaPanel owner) {
        this.owner = owner;
        super();
    }

    @Override
    public void focusLost(FocusEvent e) {
        owner.updateNumero(true);
    }

}
