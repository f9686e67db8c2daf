/*
 * Cancel action for the annual payroll calculation panel. It is enabled only while the panel's
 * calculation model reports a selected company, re-checks that in update() on every notification
 * from the panel it observes, and when performed hands off to the panel's
 * cancelAnnualCalculation().
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CancelAnnualCalcAction extends LicensedAction implements Observer {
    final AnnualPayrollCalculationPanel panel;

    CancelAnnualCalcAction(AnnualPayrollCalculationPanel panel) {
        this.panel = panel;
        // The field is assigned before super(...), so any overridden method reached from the
        // superclass constructor, such as initialize() or isEnabledAfterAction(), already sees a
        // non-null panel.
        super(panel.getLicenseHolder().getLicense());
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        panel.registerObserver(this);
        putValue(Action.NAME, "Cancelar");
        putValue(Action.SHORT_DESCRIPTION,"Cancelar el cálculo anual");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/process-stop.png"));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return panel.getCalculoModel().isEmpresaSelected();
    }

    @Override
    protected void perform(ActionEvent evt) {
        panel.cancelAnnualCalculation();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
