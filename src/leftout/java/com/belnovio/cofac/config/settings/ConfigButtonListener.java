/*
 * Action listener that asks the tax settings panel to run updateSimplificadoFields on each button
 * click, whichever source fired it.
 */
package com.belnovio.cofac.config.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfigButtonListener implements ActionListener {
    final TaxSettingsPanel owner;

    ConfigButtonListener(TaxSettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.updateSimplificadoFields();
    }
}
