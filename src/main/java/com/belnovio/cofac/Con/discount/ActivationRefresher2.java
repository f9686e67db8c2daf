/*
 * Window listener that, whenever its window is activated, asks the owning RealizarCobroDialog to
 * put focus back on its client field.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ActivationRefresher2 extends WindowAdapter {

    final RealizarCobroDialog owner;

    ActivationRefresher2(RealizarCobroDialog owner) {
        this.owner = owner;
    }

    @Override
    public void windowActivated(WindowEvent e) {
        owner.focusClienteField();
    }
}
