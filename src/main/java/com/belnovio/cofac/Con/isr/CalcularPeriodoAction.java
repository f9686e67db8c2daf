/*
 * Swing action that recalculates one IsrMonthPanelAction month through
 * BusinessActivityTaxPanel.recalculateMonth. It takes the same steps as the other calculate
 * action: the license goes to LicensedAction, the enabled state comes from the session's company
 * check, and registering with the panel makes every notification re-run that check.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import com.belnovio.cofac.ui.LicensedAction;

/**
 * Enabled only while a company is open. It is re-checked whenever the
 * panel notifies its observers.
 */
final class CalcularPeriodoAction extends LicensedAction implements Observer {
    IsrMonthPanelAction calculo;
    final BusinessActivityTaxPanel panel;

    /**
     * Only stores the panel and month; the panel's session is first queried in initialize.
     */
    CalcularPeriodoAction(final BusinessActivityTaxPanel x_, final IsrMonthPanelAction a, LicenciaDto license) {
        super(license);
        this.panel = x_;
        this.calculo = a;
    }

    @Override
    public void initialize() {
        // The enabled state is computed before the observer is registered, so it is correct even
        // before the first notification.
        setEnabled(isEnabledAfterAction());
        panel.registerObserver(this);
        putValue(NAME, "Calcular");
        putValue(SHORT_DESCRIPTION, "Realizar el cálculo para el periodo");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        // The same calculo object is passed on each trigger; it is only assigned in the
        // constructor.
        panel.recalculateMonth(calculo);
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return panel.getSession().hasCompanySelected();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
