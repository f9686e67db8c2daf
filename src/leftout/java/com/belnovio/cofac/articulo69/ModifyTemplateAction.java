/*
 * Toolbar action that edits the template chosen in the owner's templateCombo. init sets its label
 * and icon and ties its enabled state to that combo. Each click calls the owner's editTemplate.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ModifyTemplateAction extends DefaultAction {
    final Addenda owner;

    ModifyTemplateAction(Addenda owner) {
        super();
        this.owner = owner;
    }

    public void init() {
        // Sets the state once up front, since the listener below only reacts to later combo
        // events.
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Modificar");
        putValue(Action.SHORT_DESCRIPTION, "Modificar la plantilla de addenda seleccionada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
        // Every combo action event re-checks the selection, so the button turns off whenever the
        // selection is null.
        owner.templateCombo.addActionListener(e -> setEnabled(checkEnabled()));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.templateCombo.getSelectedItem() != null;
    }

    protected void doAction(ActionEvent e) {
        owner.editTemplate();
    }
}
