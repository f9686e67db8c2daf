/*
 * Edit action for a PersonaSelectDialog's persona list. A listener registered in init keeps it
 * enabled only while the list has a selected index, and when fired it calls the owner's
 * editCustomer.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class EditAction extends DefaultAction {

    final PersonaSelectDialog owner;

    EditAction(PersonaSelectDialog personaSelectDialog) {
        this.owner = personaSelectDialog;
    }

    protected void init() {
        // This sets the initial state, because a selection listener reports only later selection
        // changes.
        setEnabled(checkEnabled());
        putValue(NAME, "Editar");
        putValue(SHORT_DESCRIPTION, "Modificar información del contribuyente seleccionado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        owner.personaList.addListSelectionListener(new ListSelectionEnabler(this));
    }

    protected boolean checkEnabled() {
        // getSelectedIndex is -1 when nothing is selected, so an empty list also disables the
        // action.
        return owner.personaList.getSelectedIndex() >= 0;
    }

    protected void doAction(ActionEvent evt) {
        owner.editCustomer();
    }

}
