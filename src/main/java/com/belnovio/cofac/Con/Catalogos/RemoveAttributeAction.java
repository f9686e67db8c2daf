/*
 * Icon-only action for AttributeGroupDialog that removes the selected attribute from the group
 * list; it is enabled only while exactly one list index is selected.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class RemoveAttributeAction extends DefaultAction {
    final AttributeGroupDialog owner;

    RemoveAttributeAction(final AttributeGroupDialog owner) {
        this.owner = owner;
    }

    protected void init() {
        setEnabled(checkEnabled());
        putValue(SHORT_DESCRIPTION, "Quitar atributo del grupo");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/delete.png"));
        // Enablement is rechecked only after a selection change settles, because events raised
        // while getValueIsAdjusting is true are skipped.
        owner.attributeList.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    protected void doAction(final ActionEvent e) {
        owner.removeAttribute();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.attributeList.getSelectedIndices().length == 1;
    }
}
