/*
 * Swing action on the counter sales screen that throws away the sale in progress by calling
 * discardSale. Its enabled state depends only on the screen's edit permission. The state is
 * re-checked on each observer notification from the screen.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DeleteSaleAction extends LicensedAction implements Observer {
    final CounterSalesScreen owner;

    DeleteSaleAction(CounterSalesScreen owner) {
        // set before super() so the owner is available while the superclass is constructed
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        // Registering lets later permission changes on the screen reach update.
        owner.registerObserver(this);
        // F12 is display text here; this class binds no key.
        putValue(Action.NAME, "F12 - Eliminar Venta");
        putValue(Action.SHORT_DESCRIPTION, "Elimina la venta en proceso");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/remove.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.discardSale(true);
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // No check is made here that a sale is actually in progress.
        return owner.getPermissions().canEdit();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
