/*
 * Toolbar action that asks its AddendaPanel owner to export the selected addenda definition to a
 * text file. Its init reads owner.addendaCombo, so the owner must create the combo before this
 * action is initialized.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ExportAddendaAction extends DefaultAction {

    final AddendaPanel owner;

    ExportAddendaAction(AddendaPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Exportar");
        putValue(Action.SHORT_DESCRIPTION, "Exporta la definición de la addenda a un archivo de texto");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));

        // Each combo action event checks the selection again, so export is enabled only while an
        // addenda is selected.
        owner.addendaCombo.addActionListener(e -> setEnabled(checkEnabled()));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.addendaCombo.getSelectedItem() != null;
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        owner.exportAddenda();
    }

}
