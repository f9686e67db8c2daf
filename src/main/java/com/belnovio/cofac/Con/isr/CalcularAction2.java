/*
 * Toolbar action that runs the annual ISR direct calculation on an AnnualTaxPanel, and it is built
 * with the panel's license through LicensedAction. initialize sets its label, tooltip and icon and
 * its starting enabled state, then registers it as an observer of the panel. After that, each
 * notification from the panel re-reads the controller's readiness to enable or disable it.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CalcularAction2 extends LicensedAction implements Observer {
    final AnnualTaxPanel panel;

    CalcularAction2(AnnualTaxPanel panel) {
        super(panel.getAppContext().getLicense());
        this.panel = panel;
    }

    @Override
    public void initialize() {
        this.setEnabled(this.isEnabledAfterAction());
        this.panel.registerObserver(this);
        this.putValue(Action.NAME, "Calcular");
        this.putValue(Action.SHORT_DESCRIPTION, "Realizar el cálculo anual del ISR");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator.png"));
    }

    @Override
    protected void perform(ActionEvent evt) {
        this.panel.loadCalculoDirectoAnual();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return this.panel.getController().isReady();
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(this.isEnabledAfterAction());
    }
}
