/*
 * Swing action that asks the owning IepsCalculoPanel to calculate the month held in calculo. Its
 * enabled state depends on whether the panel's session has a company selected. That state is
 * computed once in initialize and again on each Observer update the panel delivers once the action
 * has registered itself.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import com.belnovio.cofac.ui.LicensedAction;

/**
 * License-gated calculate action for the panel. It is enabled only while a company is
 * open.
 */
final class CalcularImpuestosAction extends LicensedAction implements Observer {
    MonthPanel calculo;
    final IepsCalculoPanel owner;

    /**
     * The license goes to the superclass, and the panel and month are only stored here, so nothing
     * reads the session until initialize runs.
     */
    CalcularImpuestosAction(final IepsCalculoPanel x_, final MonthPanel a, LicenciaDto license) {
        super(license);
        this.owner = x_;
        this.calculo = a;
    }

    @Override
    public void initialize() {
        // Enabled is set before registering, so the action starts in the correct state even if the
        // panel never notifies.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(NAME, "Calcular");
        putValue(SHORT_DESCRIPTION, "Realizar el cálculo para el periodo");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.calculateMonth(calculo);
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return owner.getSession().hasCompanySelected();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
