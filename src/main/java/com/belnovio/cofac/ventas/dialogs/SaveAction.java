/*
 * Action labeled Guardar that calls guardar on the owning ClienteDialog when performed. init sets
 * only its name, tooltip and disk icon and leaves the enabled state untouched.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class SaveAction extends DefaultAction {

    final ClienteDialog owner;

    SaveAction(ClienteDialog owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        putValue(NAME, "Guardar");
        putValue(SHORT_DESCRIPTION, "Guarda los cambios hechos al cliente");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        this.owner.guardar();
    }
}
