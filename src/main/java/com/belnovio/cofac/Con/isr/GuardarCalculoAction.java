/*
 * Saves the ISN calculation's declared base and paid tax through the owner's saveCalculation. It
 * is enabled only while licensed and while the owner has a calculation. initialize sets this, and
 * both Observer updates and the owner's "CALCULO_REALIZADO" event re-check it.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Saves the current calculation.
 *
 */
final class GuardarCalculoAction extends LicensedAction implements Observer {

    final IsnCalculationPanel owner;

    GuardarCalculoAction(IsnCalculationPanel owner) {
        // The license passed to the base constructor comes from the owner's session.
        super(owner.getSession().getLicense());
        this.owner = owner;
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        // Without this listener, the button would stay disabled after a calculation until an
        // observer notification arrived.
        owner.addListener("CALCULO_REALIZADO", event -> setEnabled(isEnabledAfterAction()));
        putValue(Action.NAME, "Guardar");
        putValue(Action.SHORT_DESCRIPTION, "Guardar la información de base declarada e impuesto pagado en el cálculo");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.saveCalculation();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return(owner.getLicenseHolder().isLicensed() && owner.hasCalculation());
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
