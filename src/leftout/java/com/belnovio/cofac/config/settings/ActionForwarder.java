/*
 * Sends every action event it receives to the target panel's updateArrendamientoFields, without
 * reading the event itself.
 */
package com.belnovio.cofac.config.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder implements ActionListener {
    final TaxSettingsPanel target;
    ActionForwarder(TaxSettingsPanel target) {
        this.target = target;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        target.updateArrendamientoFields();
    }
}
