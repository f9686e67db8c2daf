/*
 * Swing action on the inventory movement panel that records a warehouse entry from a purchase CFDI
 * by calling addEntryFromPurchase. It is enabled only when the panel grants edit permission. It is
 * re-checked each time the panel notifies this observer.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PurchasesAction extends LicensedAction implements Observer {
    final InventoryMovementPanel owner;

    PurchasesAction(InventoryMovementPanel owner) {
        // set before super() so the owner is available while the superclass is constructed
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    protected void initialize() {
        // The state is computed before registering, so the action starts in a valid state.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Compras");
        putValue(Action.SHORT_DESCRIPTION, "Realizar entrada al almacen mediante un CFDI de compras");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // The selection is ignored, since the entry comes from a purchase document and not from
        // selected rows.
        return owner.getPermissions().canEdit();
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.addEntryFromPurchase();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
