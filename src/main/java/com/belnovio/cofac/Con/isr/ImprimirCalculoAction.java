/*
 * Swing action bound to one MonthCalculoRow of CalculoIshPanel. When triggered, it passes that row
 * to the panel's abrirListadoCfdi. It is labelled and iconed as a print action, and its enabled
 * state follows the session's company selection through the panel's observer notifications.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Prints the calculation for a period and is enabled only while a company is
 * open.
 */
final class ImprimirCalculoAction extends DefaultAction implements Observer {
    MonthCalculoRow calculo;
    final CalculoIshPanel owner;

    ImprimirCalculoAction(final CalculoIshPanel x_, final MonthCalculoRow a) {
        owner = x_;
        calculo = a;
    }

    /**
     * Sets the enabled state first, then subscribes, so later company changes announced by the
     * panel toggle the button.
     */
    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Imprimir");
        putValue(SHORT_DESCRIPTION, "Imprimir el cálculo para el periodo");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    }

    protected void doAction(ActionEvent e) {
        // Hands the stored row to the panel unchanged; the event itself is not used.
        owner.abrirListadoCfdi(calculo);
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getSession().hasCompanySelected();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
