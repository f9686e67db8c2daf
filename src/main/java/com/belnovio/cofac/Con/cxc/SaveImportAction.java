/*
 * Save button action for ImportSettingsPanel that calls savePdvImportSettings. It has no state
 * apart from its owner, and all the persisting is done by that panel.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class SaveImportAction extends DefaultAction {

    SaveImportAction(ImportSettingsPanel owner1) {
        // owner is set before super() because the base constructor may already run init()
        owner = owner1;
        super();
    }

    @Override
    public void init() {
        putValue(NAME, "Guardar");
        putValue(SHORT_DESCRIPTION, "Guarda la acción para realizar la importación automática de ventas desde otro PDV");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    /**
     * The event is not passed on, so savePdvImportSettings runs the same way however the button
     * was triggered, with or without modifier keys.
     */
    protected void doAction(ActionEvent evt) {
        owner.savePdvImportSettings();
    }

    final ImportSettingsPanel owner;
}
