/*
 * Toolbar action that edits the selected attribute row of an AttributeTablePanel. init sets the
 * tooltip and icon and subscribes to the table's selection model, so owner.table must exist before
 * init runs. The action stays enabled only while exactly one row is selected, and doAction hands
 * the edit to the panel's modifySelected.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ModifyAttributeAction extends DefaultAction {
    
    final AttributeTablePanel owner;

    ModifyAttributeAction(AttributeTablePanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME,"");
        putValue(SHORT_DESCRIPTION, "Modificar el atributo seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
        
        owner.table.getSelectionModel()
                .addListSelectionListener(e -> {
                    if (!e.getValueIsAdjusting())
                        setEnabled(checkEnabled());
                });
    }

    @Override
    protected boolean checkEnabled() {
        return owner.table.getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent e) {
        owner.modifySelected();
    }
}
