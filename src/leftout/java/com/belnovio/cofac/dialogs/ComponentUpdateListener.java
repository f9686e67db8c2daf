/*
 * Forwards every user-input update from a watched component to the owning CfdiPaymentDialog, which
 * then runs recalculateSaldo; the component argument is ignored.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.UserInputListener;

import javax.swing.JComponent;

class ComponentUpdateListener implements UserInputListener {

    final CfdiPaymentDialog owner;

    ComponentUpdateListener(CfdiPaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void update(JComponent c) {
        owner.recalculateSaldo();
    }

}
