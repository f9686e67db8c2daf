/*
 * Swing action labelled "Imprimir" that opens the payment form for the period held by the given
 * month panel. init must run after construction to set the initial enabled state, register with
 * the calculation panel as an observer and set the label and icon.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PrintAction2 extends DefaultAction implements Observer {
    /**
     * Period handed to openPaymentForm each time the action fires.
     */
    MonthPanel calculo;
    final IepsCalculoPanel panel;

    PrintAction2(IepsCalculoPanel panel, MonthPanel calculo) {
        this.panel = panel;
        this.calculo=calculo;
    }

    public void init() {
        setEnabled(checkEnabled());
        panel.registerObserver(this);

        putValue(Action.NAME, "Imprimir");
        putValue(Action.SHORT_DESCRIPTION, "Imprimir el cálculo para el periodo");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    }

    protected void doAction(ActionEvent evt) {
        panel.openPaymentForm(calculo);
    }

    @Override
    protected boolean checkEnabled() {
        // Depends only on context readiness, so printing is allowed even before any calculation
        // result exists.
        return panel.getContext().isReady();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Re-evaluated on every notification from the calculation panel.
        setEnabled(checkEnabled());
    }

}
