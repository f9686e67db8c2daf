/*
 * Action that calls owner.editEntity. Its enabled state is set at init and rechecked when the
 * dialog's "ine" property changes or the entity table selection changes.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class EditEntityAction extends DefaultAction {

    final CfdiDialog owner;

    protected EditEntityAction(CfdiDialog owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Editar");
        putValue(Action.SHORT_DESCRIPTION, "Editar entidad");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));

        owner.addPropertyChangeListener("ine", new EnableOnChangeListener(this));
        owner.entityTable.getSelectionModel().addListSelectionListener(new SelectionEnablerD(this));
    }

    protected void doAction(ActionEvent e) {

        owner.editEntity();

    }

    @Override
    protected boolean checkEnabled() {
        // Needs both the dialog's selectionCheck ticked and exactly one entity row selected;
        // unticking the box disables it whatever the selection.
        return owner.selectionCheck.isSelected() && owner.entityTable.getSelectedRowCount() == 1;
    }
}
