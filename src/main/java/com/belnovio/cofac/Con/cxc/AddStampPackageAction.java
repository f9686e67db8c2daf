/*
 * Action labeled Agregar Paquete with a key icon that passes the triggering event itself to
 * StampsPanel.registerPackage. The other actions here either drop the event or pass only modifier
 * flags.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AddStampPackageAction extends DefaultAction {

    AddStampPackageAction(StampsPanel owner1) {
        // Assigned before super(), so owner is set even if the base constructor reaches init or
        // doAction.
        owner = owner1;
        super();
    }

    @Override
    public void init() {
        putValue(NAME, "Agregar Paquete");
        putValue(SHORT_DESCRIPTION, "Cargar paquete de timbres");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_key.png"));
    }

    protected void doAction(ActionEvent evt) {
        owner.registerPackage(evt);
    }

    final StampsPanel owner;
}
