/*
 * Mouse listener that calls abrirBuzonTributario on its ContabilidadElectronicaPanel.
 */
package com.belnovio.cofac.Con.actions4;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A click on the mailbox link opens the tax mailbox page.
 */
class MouseClickForwarder extends MouseAdapter {
    final ContabilidadElectronicaPanel owner;

    MouseClickForwarder(ContabilidadElectronicaPanel owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        owner.abrirBuzonTributario();
    }
}
