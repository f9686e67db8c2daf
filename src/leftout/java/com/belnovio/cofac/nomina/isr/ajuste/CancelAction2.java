/*
 * Swing action that cancels through the owning PayrollCfdiDialog's cancelStamps. It is enabled
 * only while the dialog's first tab is selected and at least one row of its vigentes table is
 * selected. init keeps that state current by attaching listeners to the tabs and to the table's
 * selection model.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class CancelAction2 extends DefaultAction {

    final PayrollCfdiDialog dialog;

    CancelAction2(PayrollCfdiDialog dialog) {
        // Assigned before super() so the dialog is already set while the superclass constructor runs
        this.dialog = dialog;
        super();
    }

    /**
     * Registers listeners that hold this action and reads dialog, so dialog must already be
     * assigned when init runs.
     */
    protected void init() {
        putValue(Action.NAME, "Cancelar");
        putValue(Action.SHORT_DESCRIPTION, "Realiza la cancelación del cálculo y el CFDI si ya fué timbrado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/process-stop.png"));
        setEnabled(checkEnabled());
        dialog.getTabs().addChangeListener(new CancelEnabledChangeListener(CancelAction2.this));
        dialog.getVigentesTable().getSelectionModel().addListSelectionListener(new CancelSelectionListener(CancelAction2.this));
    }

    @Override
    protected boolean checkEnabled() {
        // Example: with tab index 1 selected it is disabled whatever the selection; on tab 0 with
        // no rows selected it is also disabled.
        return dialog.getTabs().getSelectedIndex() == 0 && dialog.getVigentesTable().getSelectedRowCount() > 0;
    }

    protected void doAction(ActionEvent e) {
        dialog.cancelStamps();
    }
}
