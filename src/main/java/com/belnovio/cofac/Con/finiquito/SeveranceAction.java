/*
 * Enables a severance calculation command only while the FiniquitoNominaView's calculation model
 * reports a selected company. init registers the action as an observer of the view, and each
 * notification reruns checkEnabled. Performing the action hands all of the work to the view's
 * calculateSeverance.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Picks an active employee and calculates his severance (finiquito/liquidación).
 */
final class SeveranceAction extends DefaultAction implements Observer {
    final FiniquitoNominaView panel;

    SeveranceAction(FiniquitoNominaView panel) {
        // The field is written before the explicit super() call, so code that the superclass
        // constructor reaches already sees the view.
        this.panel = panel;
        super();
    }

    protected void init() {
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue(Action.NAME, "Calcular Finiquito");
        putValue(Action.SHORT_DESCRIPTION, "Realiza el cálculo de finiquito/liquidación del empleado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/accessories-calculator.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return panel.getCalculoModel().isEmpresaSelected();
    }

    protected void doAction(ActionEvent evt) {
        panel.calculateSeverance();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
