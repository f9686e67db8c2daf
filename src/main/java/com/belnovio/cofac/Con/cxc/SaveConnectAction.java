package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class SaveConnectAction extends DefaultAction {

    SaveConnectAction(ConectaServicesPanel owner1) {
        owner = owner1;
        super();
    }

    @Override
    public void init() {
        putValue(NAME, "Guardar");
        putValue(SHORT_DESCRIPTION, "Guardar los cambios");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    /**
     * owner.saveSettings is what writes the checkbox flag and shows the restart notice. This
     * action only triggers it.
     */
    protected void doAction(ActionEvent evt) {
        owner.saveSettings();
    }

    final ConectaServicesPanel owner;
}
