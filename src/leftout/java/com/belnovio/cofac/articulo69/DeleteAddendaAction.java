/*
 * Action that deletes the template selected in the owning Addenda's combo, and is enabled only
 * while the combo has a selected item.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteAddendaAction extends DefaultAction {
    final Addenda owner;
    DeleteAddendaAction(Addenda owner){this.owner=owner;super();}

    public void init() {
        super.setEnabled(this.checkEnabled());
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Elimina la plantilla de addenda seleccionada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_delete.png"));
        // Recomputes the enabled state on each combo action event, which JComboBox fires when its
        // selection changes.
        owner.templateCombo.addActionListener(ev -> setEnabled(checkEnabled()));
    }
    @Override
    protected boolean checkEnabled() {
        return owner.templateCombo.getSelectedItem() != null;
    }
    protected void doAction(ActionEvent e) {
        owner.deleteTemplate();
    }
}
