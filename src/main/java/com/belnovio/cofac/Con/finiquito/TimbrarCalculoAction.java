/*
 * Enables stamping only while the controller's session is active and its table has at least one
 * selected row. The action observes the controller and also listens for its TABLE_ROW_SELECTION
 * event, so both session changes and selection changes rerun checkEnabled. Performing it calls
 * timbrarCalculo.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Stamps the payroll CFDIs of the selected calculations.
 */
final class TimbrarCalculoAction extends DefaultAction implements Observer {
    final PayrollCalculationPanel controller;

    TimbrarCalculoAction(PayrollCalculationPanel controller) {
        this.controller = controller;
        super();
    }

    protected void init() {
        setEnabled(checkEnabled());

        controller.registerObserver(this);

        putValue(Action.NAME, "Timbrar");
        putValue(Action.SHORT_DESCRIPTION, "Realizar el timbrado de los CFDI's de la nómina");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/award_star_gold_1.png"));

        controller.addListener("TABLE_ROW_SELECTION", evt -> setEnabled(checkEnabled()));
    }

    protected boolean checkEnabled() {
        // The table is checked for null before getSelectedRowCount, so an action created before
        // the table exists stays disabled instead of failing.
        return controller.getSession().isActive() && (controller.getTable() != null)
                && (controller.getTable().getSelectedRowCount() > 0);
    }

    @Override
    protected void doAction(ActionEvent e) {
        controller.timbrarCalculo();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
