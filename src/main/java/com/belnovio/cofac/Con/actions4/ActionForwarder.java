/*
 * Forwards each action event to its panel's updateAuxFoliosFields, ignoring the event's contents.
 */
package com.belnovio.cofac.Con.actions4;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder implements ActionListener {
    /**
     * Set once at construction, so every event reaches this same panel.
     */
    final ContabilidadElectronicaPanel owner;

    ActionForwarder(ContabilidadElectronicaPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.updateAuxFoliosFields();
    }
}
