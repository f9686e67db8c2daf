package com.belnovio.cofac.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ActivationListener extends WindowAdapter {

    final MercanciaCartaPorteDialog owner;

    ActivationListener(MercanciaCartaPorteDialog owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void windowActivated(WindowEvent e) {
        // Every window activation puts the focus back on the product search of the owner dialog.
        this.owner.focusProductoSat();
    }
}
