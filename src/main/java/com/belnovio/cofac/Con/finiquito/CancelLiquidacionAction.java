/*
 * Cancel action for a single row of IndemnizacionView that calls the panel's
 * cancelIndemnizacion(). It is enabled only with a company selected and exactly one table row
 * selected. That state is refreshed in two ways: panel observer notifications through update(),
 * and the TABLE_ROW_SELECTION listener added in initialize().
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CancelLiquidacionAction extends LicensedAction implements Observer {
    final IndemnizacionView panel;

    CancelLiquidacionAction(IndemnizacionView panel) {
        this.panel = panel;
        super(panel.getLicenseHolder().getLicense());
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        panel.registerObserver(this);
        putValue(Action.NAME, "Cancelar");
        putValue(Action.SHORT_DESCRIPTION,"Cancelar  la liquidación del empleado y lo regresa al status 'Alta'");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/process-stop.png"));
        panel.addListener("TABLE_ROW_SELECTION", new EnabledOnSelectionListener2(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // getTable() is null-checked first and && short-circuits, so the row count is read only
        // from an existing table; two selected rows give a count of 2 and disable the action.
        return panel.getCalculoModel().isEmpresaSelected() && panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1;
    }

    @Override
    protected void perform(ActionEvent evt) {
        panel.cancelIndemnizacion();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
