/*
 * Swing action on the counter sales screen that closes the current cash box by calling
 * closeCashBox. Its enabled state follows only the screen's edit permission. It is refreshed each
 * time the screen notifies this observer.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CloseCashAction extends LicensedAction implements Observer {
    final CounterSalesScreen owner;

    CloseCashAction(CounterSalesScreen owner) {
        // set before super() so the owner is available while the superclass is constructed
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    public void initialize() {
        // The state is set before registering, so it is valid even if no notification comes.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Cerrar Caja");
        putValue(Action.SHORT_DESCRIPTION, "Cerrar la caja en curso");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.closeCashBox();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Without edit permission the action stays disabled, so perform cannot be triggered from
        // its controls.
        return owner.getPermissions().canEdit();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
