/*
 * Generates or deletes the ISN calculation on an IsnCalculationPanel, and it is built with the
 * panel's license through LicensedAction. initialize sets the label, tooltip and icon and the
 * starting enabled state, then registers the action as a panel observer. Each notification after
 * that re-checks the controller's readiness.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class IsnGenerateAction extends LicensedAction implements Observer {
    final IsnCalculationPanel panel;

    IsnGenerateAction(IsnCalculationPanel panel) {
        super(panel.getAppContext().getLicense());
        this.panel = panel;
    }

    @Override
    public void initialize() {
        this.setEnabled(this.isEnabledAfterAction());
        this.panel.registerObserver(this);
        this.putValue(Action.NAME, "Generar");
        this.putValue(Action.SHORT_DESCRIPTION, "Realizar cálculo del ISN");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        // Ctrl+click deletes the calculation instead of generating it
        if ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
            this.panel.deleteCalculation();
        } else {
            this.panel.calculate();
        }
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
