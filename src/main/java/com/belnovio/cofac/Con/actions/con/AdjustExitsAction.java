/*
 * Offers a Swing action that starts a manual exit adjustment for costing by calling createReturns
 * on the inventory movement panel. Its enabled state depends on the panel's edit permission and on
 * the table selection. It is recomputed when the panel notifies this observer and when the row
 * selection settles.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class AdjustExitsAction extends LicensedAction implements Observer {
    final InventoryMovementPanel owner;

    AdjustExitsAction(InventoryMovementPanel owner) {
        // set before super() so the owner is available while the superclass is constructed
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    protected void initialize() {
        // The first state is set before any listener is attached, so the action is consistent even
        // if no event ever arrives.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Ajuste Salidas");
        putValue(SHORT_DESCRIPTION, "Realizar manualmente ajuste de salidas para costeo");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/bug_edit.png"));
        owner.getTable().getSelectionModel().addListSelectionListener(e -> {
            // Events still adjusting are skipped, so the state is recomputed once per finished
            // selection change and not on every drag step.
            if (!e.getValueIsAdjusting()) {
                setEnabled(isEnabledAfterAction());
            }
        });
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // An empty selection keeps the action disabled even for users who may edit.
        return owner.getPermissions().canEdit() && owner.getTable().getSelectedRowCount() > 0;
    }

    @Override
    public void perform(ActionEvent e) {
        owner.createReturns();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
