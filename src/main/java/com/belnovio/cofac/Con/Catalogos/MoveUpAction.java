/*
 * Up-arrow action that asks the attribute group dialog to move the selected attribute one place
 * up. It is enabled only when exactly one attribute is selected in the dialog's list.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.event.ListSelectionEvent;

final class MoveUpAction extends DefaultAction {
    final AttributeGroupDialog owner;

    MoveUpAction(AttributeGroupDialog owner) {
        // Assigned before super(), so owner is set before any superclass constructor code runs.
        this.owner = owner;
        super();
    }

    @Override
    protected void init() {
        this.setEnabled(this.checkEnabled());
        putValue(SHORT_DESCRIPTION, "Subir posición del atributo");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_up.png"));
        owner.attributeList
                .getSelectionModel()
                .addListSelectionListener(
                        (ListSelectionEvent e) -> {
                            // Adjusting events arrive while a selection is still changing; only
                            // the final event re-evaluates the enabled state.
                            if (!e.getValueIsAdjusting()) {
                                this.setEnabled(this.checkEnabled());
                            }
                        });
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.moveUp();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.attributeList.getSelectedIndices().length == 1;
    }
}
