/*
 * Action that prints the payroll CFDIs through the panel's imprimirCfdis. It is enabled with an
 * active session and one or more selected rows, and checks this again on panel notifications and
 * on row-selection changes.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ImprimirAction extends DefaultAction implements Observer {
    final PayrollCalculationPanel controller;

    ImprimirAction(PayrollCalculationPanel controller) {
        this.controller = controller;
        super();
    }

    protected void init() {
        setEnabled(checkEnabled());

        controller.registerObserver(this);

        putValue(Action.NAME, "Imprimir");
        putValue(Action.SHORT_DESCRIPTION, "Imprimir todos los CFDI's de la nómina");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));

        controller.addListener("TABLE_ROW_SELECTION", new EnabledOnChangeListener8(this));
    }

    protected boolean checkEnabled() {
        // The table null check must come first because getSelectedRowCount is called on the table;
        // with several rows selected the action stays enabled.
        return controller.getSession().isActive() && (controller.getTable() != null)
                && (controller.getTable().getSelectedRowCount() > 0);
    }

    @Override
    protected void doAction(ActionEvent e) {

        controller.imprimirCfdis();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
