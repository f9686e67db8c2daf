/*
 * Toolbar action that cancels the selected settlement by calling the view's cancelSettlement. It
 * recomputes its enabled state in two ways: as an Observer of the view, and through a listener on
 * the view's "TABLE_ROW_SELECTION" event. Both paths run the same permission-and-selection check.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CancelSettlementAction extends BaseAction
        implements Observer {
    final SettlementCalcView panel;

    CancelSettlementAction(SettlementCalcView panel) {
        super(panel.getSecurity().getRootAction());
        this.panel = panel;
    }

    @Override
    protected void init() {
        // The state is computed before the observer and listener are registered, so it starts
        // correct even if no notification ever arrives.
        setEnabled(checkEnabled());
        panel.addObserver(this);
        putValue(Action.NAME, "Cancelar");
        putValue(Action.SHORT_DESCRIPTION, "Cancelar el finiquito del empleado y lo regresa al status 'Alta'");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/process-stop.png"));
        panel.addListener("TABLE_ROW_SELECTION", new CancelEnabledListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Enabled only with edit permission and at least one selected row; thanks to
        // short-circuiting, a null table disables it instead of throwing.
        return panel.getPermissions().canEdit() &&
                panel.getTable() != null &&
                panel.getTable().getSelectedRowCount() > 0;
    }

    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

    @Override
    protected void doAction(ActionEvent e) {
        panel.cancelSettlement();
    }
}
