/*
 * Swing action whose init sets the label, tooltip and small icon. When fired, it passes the click
 * to the owning PersonaSelectDialog through importFromSat and keeps no state besides that owner.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class AddClientAction extends DefaultAction {

    final PersonaSelectDialog owner;

    AddClientAction(PersonaSelectDialog treeSelectorDialog) {
        this.owner = treeSelectorDialog;
    }

    @Override
    protected void init() {
        putValue(NAME, "Agregar/Seleccionar Cliente con su Constancia de Situación Fiscal");
        putValue(SHORT_DESCRIPTION, "Agregar/Seleccionar cliente");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/qr.png"));
    }

    @Override
    protected void doAction(ActionEvent evt) {
        // The event is not inspected. Every trigger, whether from a button or a menu, ends in the
        // same owner call.
        owner.importFromSat();
    }

}
