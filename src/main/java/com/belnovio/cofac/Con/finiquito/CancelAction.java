/*
 * Action that cancels the severance of the selected employees in the payroll settlement view,
 * returning them to 'Alta' status as its description states. It re-checks its enabled state when
 * the view notifies its observers and when the table row selection changes, using the same
 * readiness check both times.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import com.belnovio.cofac.ui.LicensedAction;

final class CancelAction extends LicensedAction implements Observer {
    CancelAction(FiniquitoNominaView panel) {
        this.panel = panel;
        super(panel.getContext().getLicense());
    }

    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        panel.registerObserver(this);
        putValue(NAME, "Cancelar");
        putValue(SHORT_DESCRIPTION, "Cancelar el finiquito del empleado y lo regresa al status 'Alta'");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/process-stop.png"));
        panel.addListener("TABLE_ROW_SELECTION", new EnableStateListener(this));
    }

    /**
     * Enabled only when the calculation model is ready and at least one row is selected. A null
     * table means disabled.
     */
    protected boolean isEnabledAfterAction() {
        return panel.getCalculoModel().isReady() && panel.getTable() != null && panel.getTable().getSelectedRowCount() > 0;
    }

    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }

    protected void perform(ActionEvent e) {
        panel.cancelBaja();
    }

    final FiniquitoNominaView panel;
}
