package com.belnovio.cofac.ventas.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.belnovio.cofac.util2.SwingHelper;

/**
 * A Swing action that, when fired, calls SwingHelper.moveRowDown on the owner's productosTable;
 * the event itself is not read.
 */
class ReloadAction3 extends AbstractAction {

    ReloadAction3(OrdenServicioForm owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SwingHelper.moveRowDown(owner.productosTable);
    }

    final OrdenServicioForm owner;
}
