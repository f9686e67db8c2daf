/*
 * Forwards every action event, ignoring its contents, to the ContabilidadElectronicaPanel's
 * updatePolizasFields so those fields refresh whenever the source fires.
 */
package com.belnovio.cofac.Con.actions4;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConActionForwarderB implements ActionListener {
    final ContabilidadElectronicaPanel owner;

    ConActionForwarderB(ContabilidadElectronicaPanel contabilidadElectronicaPanel) {
        owner = contabilidadElectronicaPanel;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        owner.updatePolizasFields();
    }
}
