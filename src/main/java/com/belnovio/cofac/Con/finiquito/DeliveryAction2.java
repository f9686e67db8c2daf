/*
 * Menu action that starts a savings-fund delivery on SavingsFundMovementsPanel and is enabled
 * whenever the panel's session is ready. The constructor passes the session's license to
 * LicensedAction. update recomputes the enabled state from the same readiness check, and perform
 * hands the work to the panel's addDelivery.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

class DeliveryAction2 extends LicensedAction implements Observer {

    final SavingsFundMovementsPanel controller;

    DeliveryAction2(SavingsFundMovementsPanel ux) {
        super(ux.getSession().getLicense());
        this.controller = ux;
    }

    @Override
    protected void initialize() {
        putValue(NAME,"Realizar Entrega");
        putValue(SHORT_DESCRIPTION,"Realizar entrega del fondo de ahorro con sus intereses (si aplica)");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/star.png"));
    }

    @Override
    public boolean isEnabledAfterAction() {
        return controller.getSession().isReady();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }

    @Override
    public void perform(ActionEvent e) {
        controller.addDelivery();
    }

}
