/*
 * Forwards each action event to its panel's updateCatalogoFields, ignoring the event's contents.
 */
package com.belnovio.cofac.Con.actions4;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder2 implements ActionListener {
    /**
     * Set once at construction, so every event reaches this same panel.
     */
    final ContabilidadElectronicaPanel owner;

    ActionForwarder2(ContabilidadElectronicaPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.updateCatalogoFields();
    }
}
