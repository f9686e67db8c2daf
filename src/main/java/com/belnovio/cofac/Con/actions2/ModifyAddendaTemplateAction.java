/*
 * Toolbar action that edits the addenda template chosen in the owning panel's combo, and is
 * enabled only while the combo has a selection.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ModifyAddendaTemplateAction extends DefaultAction {

    final AddendaPanel owner;

    ModifyAddendaTemplateAction(AddendaPanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Modificar");
        putValue(SHORT_DESCRIPTION, "Modificar la plantilla de addenda seleccionada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
        // Re-evaluates on each combo action so the button follows the current choice.
        owner.addendaCombo.addActionListener(l -> setEnabled(checkEnabled()));
    }

    @Override
    protected boolean checkEnabled() {
        // A null selected item, such as an empty combo, disables the action.
        return owner.addendaCombo.getSelectedItem() != null;
    }

    protected void doAction(ActionEvent e) {
        owner.editAddenda();
    }
}
