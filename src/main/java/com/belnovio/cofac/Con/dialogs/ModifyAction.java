/*
 * "Modificar" button for a ListSelectorDialog. It starts disabled, follows the list's selection,
 * and hands editing to the dialog, which applies its item editor to the chosen item and replaces
 * it in the list.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class ModifyAction extends DefaultAction{

    final ListSelectorDialog dialog;

    ModifyAction(ListSelectorDialog dialog){
        this.dialog = dialog;
    }

    @Override
    protected void init(){
        putValue(NAME, "Modificar");
        putValue(SHORT_DESCRIPTION, "Modificar el registro seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/pencil.png"));
        setEnabled(false);

        // Intermediate events fired while the user is still dragging the selection are ignored.
        // Only the settled selection updates the button.
        dialog.list.addListSelectionListener(event -> {
            if(!event.getValueIsAdjusting()){
                setEnabled(checkEnabled());
            }
        });
    }

    @Override
    protected boolean checkEnabled(){
        // Exactly one selected index is required, so no selection disables the button.
        return dialog.list.getSelectedIndices().length == 1;
    }

    @Override
    protected void doAction(ActionEvent e){
        // editSelectedItem reads the selected row, so this relies on the enablement rule above.
        dialog.editSelectedItem();
    }
}
