/*
 * Action listener that ignores the event details and calls updateAuxCuentasNumberFields on its
 * ContabilidadElectronicaPanel each time the source fires.
 */
package com.belnovio.cofac.Con.actions4;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConActionForwarder implements ActionListener {
    final ContabilidadElectronicaPanel owner;

    ConActionForwarder(ContabilidadElectronicaPanel contabilidadElectronicaPanel) {
        owner = contabilidadElectronicaPanel;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        owner.updateAuxCuentasNumberFields();
    }
}
