/*
 * Offers a licensed Swing action whose label describes delivering the savings fund with interest;
 * running it calls the controller's addDelivery(). The license comes from the controller's
 * context. On each observer notification, the action is enabled only while the controller's
 * session reports ready.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

class DeliveryAction extends LicensedAction implements Observer {

    final SavingsMovementReport controller;

    DeliveryAction(SavingsMovementReport controller) {
        // set before the superclass constructor runs
        this.controller = controller;
        // The controller must already be non-null and expose a context here, because its license
        // is read before the superclass constructor runs.
        super(controller.getContext().getLicense());
    }

    @Override
    protected void initialize() {
        putValue(NAME, "Realizar Entrega");
        putValue(SHORT_DESCRIPTION, "Realizar entrega de la caja de ahorro con sus intereses (si aplica)");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/star.png"));
    }

    @Override
    public boolean isEnabledAfterAction() {
        return controller.getSession().isReady();
    }

    @Override
    public void update(Observable o, Object arg) {
        // isEnabledAfterAction() is reused so that notifications and post-action checks apply the
        // same readiness rule.
        setEnabled(isEnabledAfterAction());
    }

    @Override
    public void perform(ActionEvent evt) {
        controller.addDelivery();
    }
}
