/*
 * Action that opens the details of one payroll calculation on the panel. It is enabled only with
 * an active session and exactly one selected table row. It checks this rule again both when the
 * panel notifies its observers and through a listener registered under the TABLE_ROW_SELECTION
 * key.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ConsultarCalculoAction extends DefaultAction implements Observer {
    final PayrollCalculationPanel controller;

    ConsultarCalculoAction(PayrollCalculationPanel controller) {
        this.controller = controller;
        super();
    }

    protected void init() {
        setEnabled(checkEnabled());

        controller.registerObserver(this);

        putValue(Action.NAME, "Consultar");
        putValue(Action.SHORT_DESCRIPTION, "Consultar el cálculo de nómina");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/edit-select-all.png"));

        controller.addListener("TABLE_ROW_SELECTION", new EnabledOnChangeListener10(this));
    }

    protected boolean checkEnabled() {
        // The null check on the table comes before the row count, so a missing table disables the
        // action instead of throwing; no rows, or two or more, also disable it.
        return controller.getSession().isActive() && (controller.getTable() != null)
                && (controller.getTable().getSelectedRowCount() == 1);
    }

    @Override
    protected void doAction(ActionEvent e) {
        controller.showCalculoDetails();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
