/*
 * Popup menu action that exports the stored FIEL KEY file through saveFile(false), which asks for
 * a destination, appends ".key" if missing and confirms any overwrite.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

class SaveKeyAction extends DefaultAction {
    final SatAccessPanel owner;

    SaveKeyAction(SatAccessPanel owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        putValue(NAME, "Guardar archivo KEY");
        putValue(SHORT_DESCRIPTION, "Guardar el archivo KEY en un directorio");
    }

    @Override
    protected void doAction(ActionEvent event) {
        owner.saveFile(false);
    }
}
