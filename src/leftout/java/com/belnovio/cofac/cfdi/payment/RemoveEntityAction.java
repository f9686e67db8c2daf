/*
 * Action that calls panel.removeEntity. Its enabled state is set at init and rechecked when the
 * dialog's "ine" property changes or the entity table selection changes.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class RemoveEntityAction extends DefaultAction {

    final CfdiDialog panel;

    protected RemoveEntityAction(CfdiDialog panel) {
        this.panel = panel;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Quitar");
        putValue(Action.SHORT_DESCRIPTION, "Quitar entidad");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));

        panel.addPropertyChangeListener("ine", new PropertyEnabler(this));
        panel.entityTable.getSelectionModel().addListSelectionListener(new ActionEnablerListener(this));
    }

    protected void doAction(ActionEvent e) {
        panel.removeEntity();
    }

    @Override
    protected boolean checkEnabled() {
        // Unlike editing, any number of selected rows, one or more, enables removal, but only
        // while selectionCheck is ticked.
        return panel.selectionCheck.isSelected() && panel.entityTable.getSelectedRowCount() > 0;
    }
}
