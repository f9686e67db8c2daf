/*
 * Toolbar action that asks its AddendaPanel owner to delete the addenda template selected in the
 * owner's addendaCombo. Because init reads owner.addendaCombo, the owner must create that combo
 * before this action is initialized.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteAddendaAction extends DefaultAction {

    final AddendaPanel owner;

    DeleteAddendaAction(AddendaPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Elimina la plantilla de addenda seleccionada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_delete.png"));

        // Enablement is checked again on every combo action event, so the action stays enabled
        // only while the combo has a selected item.
        owner.addendaCombo.addActionListener(e -> setEnabled(checkEnabled()));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.addendaCombo.getSelectedItem() != null;
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        owner.deleteAddenda();
    }

}
