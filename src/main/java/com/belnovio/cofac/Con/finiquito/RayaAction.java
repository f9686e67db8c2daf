/*
 * Action that prints the raya list by registro patronal for the payroll panel. It is enabled with
 * an active session and exactly one selected row. It checks this again on panel notifications and
 * on row-selection changes.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class RayaAction extends DefaultAction implements Observer {
    final PayrollCalculationPanel controller;

    RayaAction(PayrollCalculationPanel controller) {
        this.controller = controller;
        super();
    }

    protected void init() {
        setEnabled(checkEnabled());

        controller.registerObserver(this);

        putValue(Action.NAME, "Raya");
        putValue(Action.SHORT_DESCRIPTION, "Generar lista de raya");
        putValue(Action.SMALL_ICON, ResourceUtils
                .getImage("com/famfamfam/silk/application_split.png"));

        controller.addListener("TABLE_ROW_SELECTION", new EnabledOnChangeListener12(this));
    }

    protected boolean checkEnabled() {
        // A null table disables the action instead of throwing; no selected rows, or two or more,
        // also disable it.
        return controller.getSession().isActive() && (controller.getTable() != null)
                && (controller.getTable().getSelectedRowCount() == 1);
    }

    @Override
    protected void doAction(ActionEvent e) {
        controller.printByRegistroPatronal();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
