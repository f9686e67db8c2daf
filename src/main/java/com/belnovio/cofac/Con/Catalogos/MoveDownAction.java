/*
 * Action that asks the owning AttributeGroupDialog to move an attribute down; it is enabled only
 * while exactly one entry of attributeList is selected.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.event.ListSelectionEvent;

final class MoveDownAction extends DefaultAction {

    final AttributeGroupDialog owner;

    MoveDownAction(AttributeGroupDialog owner) {
        this.owner = owner;
    }

    /**
     * Sets the initial enabled state and registers a listener that recomputes it after each
     * settled selection change, so owner.attributeList must exist when init runs.
     */
    protected void init() {
        setEnabled(checkEnabled());
        putValue(Action.SHORT_DESCRIPTION, "Bajar posición del atributo");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_down.png"));
        owner.attributeList.getSelectionModel().addListSelectionListener((final ListSelectionEvent event) -> {
            if (!event.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    protected void doAction(final ActionEvent event) {
        owner.moveDown();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.attributeList.getSelectedIndices().length == 1;
    }

}
