/*
 * Licensed action that stamps the payroll calculation through timbrarCalculo. It is enabled with
 * an active session and at least one selected row. It checks this again on panel notifications and
 * on row-selection changes, through the listener added in initialize.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class TimbrarAction2 extends LicensedAction implements Observer {
    final PayrollCalculationPanel controller;

    TimbrarAction2(PayrollCalculationPanel controller) {
        this.controller = controller;

        super(controller.getApplication().getLicense());
    }

    protected void initialize() {
        setEnabled(isEnabledAfterAction());

        controller.registerObserver(this);

        putValue(Action.NAME, "Timbrar");
        putValue(Action.SHORT_DESCRIPTION, "Realizar el timbrado de la nómina");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/award_star_gold_1.png"));

        controller.addListener("TABLE_ROW_SELECTION", new AvailabilityListener(this));
    }

    protected boolean isEnabledAfterAction() {
        // A multi-row selection keeps it enabled; only an empty selection, an inactive session or
        // a missing table disable it.
        return controller.getSession().isActive() && (controller.getTable() != null)
                && (controller.getTable().getSelectedRowCount() > 0);
    }

    protected void perform(ActionEvent e) {
        controller.timbrarCalculo();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
