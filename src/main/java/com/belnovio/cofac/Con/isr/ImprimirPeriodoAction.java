/*
 * Swing action that opens the detail view of one IsrMonthPanelAction period through
 * BusinessActivityTaxPanel.openDetail. It is presented as the print button. It shares the
 * calculate action's panel and period objects only by receiving the same references at
 * construction.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Printing follows the same rule as calculating: it is available only while a company is
 * open.
 */
final class ImprimirPeriodoAction extends DefaultAction implements Observer {
    IsrMonthPanelAction calculo;
    final BusinessActivityTaxPanel panel;

    ImprimirPeriodoAction(final BusinessActivityTaxPanel x, final IsrMonthPanelAction a) {
        panel = x;
        calculo = a;
    }

    /**
     * Registering with the panel is what keeps the action updated; without this call the initial
     * enabled state would never change.
     */
    public void init() {
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue(NAME, "Imprimir");
        putValue(SHORT_DESCRIPTION, "Imprimir el cálculo para el periodo");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    }

    protected void doAction(ActionEvent e) {
        // Passes the period stored at construction; the ActionEvent is ignored.
        panel.openDetail(calculo);
    }

    @Override
    protected boolean checkEnabled() {
        return panel.getSession().hasCompanySelected();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
