/*
 * Listener on the four folio-report radios that makes the panel recompute which of its two number
 * fields, order or procedure, can be edited.
 */
package com.belnovio.cofac.Con.actions4;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AuxFoliosListener implements ActionListener {
    final ContabilidadElectronicaPanel panel;


    AuxFoliosListener(ContabilidadElectronicaPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.updateAuxFoliosNumberFields();
    }
}
