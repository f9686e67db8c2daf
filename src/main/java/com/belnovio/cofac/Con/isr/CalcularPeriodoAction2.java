/*
 * Toolbar action that asks the owning panel to calculate the bimester for the
 * CalculoImpuestosFields it was built with. It is enabled only while the owner's license holder
 * reports a license. That check runs once in initialize and again on each Observer update, so a
 * change in license state refreshes the button.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CalcularPeriodoAction2 extends LicensedAction implements Observer {

    final IncorporacionFiscalPanel owner;
    CalculoImpuestosFields periodo;

    CalcularPeriodoAction2(IncorporacionFiscalPanel owner, CalculoImpuestosFields periodo, LicenciaDto licencia) {
        super(licencia);
        this.owner = owner;
        this.periodo = periodo;
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Calcular");
        putValue(Action.SHORT_DESCRIPTION, "Realizar el cálculo para el periodo");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        // The periodo given at construction is forwarded unchanged, so each instance stays tied to
        // one period's fields.
        owner.calculateBimester(periodo);
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return (owner.getLicenseHolder().isLicensed());
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
