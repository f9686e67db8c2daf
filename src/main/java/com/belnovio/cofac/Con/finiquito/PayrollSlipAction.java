/*
 * Action that asks the view to open a report for the selected rows. init sets the first enabled
 * state, registers with the view as an observer, and adds a listener under the
 * "TABLE_ROW_SELECTION" key, so both view notifications and selection changes re-run the check.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Shows the payroll list (lista de raya) of the selected severance calculations.
 */
final class PayrollSlipAction extends DefaultAction implements Observer {
    final FiniquitoNominaView panel;

    PayrollSlipAction(FiniquitoNominaView panel) {
        this.panel = panel;
        super();
    }

    protected void init() {
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue(Action.NAME, "Raya");
        putValue(Action.SHORT_DESCRIPTION, "Generar lista de raya");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_split.png"));
        panel.addListener("TABLE_ROW_SELECTION", new ActionEnabledListener4(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Example: with a company selected but no rows selected, the count is 0 and the action is
        // disabled. The null test comes before the row count, so a missing table yields false.
        return panel.getCalculoModel().isEmpresaSelected() && panel.getTable() != null && panel.getTable().getSelectedRowCount() > 0;
    }

    protected void doAction(ActionEvent evt) {
        panel.openReport();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
