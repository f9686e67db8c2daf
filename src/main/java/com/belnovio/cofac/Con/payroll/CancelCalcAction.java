/*
 * Action labelled Cancelar that hands cancellation of the selected vigentes rows to the owner
 * dialog's cancelSelected. init reads the owner's tabs and vigentes table and attaches listeners
 * to them, so it must run only after the owner has built both.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class CancelCalcAction extends DefaultAction {
    final PayrollCfdiDialog owner;

    CancelCalcAction(PayrollCfdiDialog owner) {
        this.owner = owner;
    }

    /**
     * Enabled only on tab 0 with at least one vigentes row selected. The tab and selection
     * listeners keep this current.
     */
    protected void init() {
        this.putValue(Action.NAME, "Cancelar");
        this.putValue(Action.SHORT_DESCRIPTION, "Realiza la cancelación del cálculo y el CFDI si ya fué timbrado");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/process-stop.png"));

        setEnabled(checkEnabled());
        owner.getTabs().addChangeListener(new TabStateChangeListener(this));
        owner.getVigentesTable().getSelectionModel().addListSelectionListener(new CancelCalcSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Tab 0 is the vigentes tab. If rows stay selected there while another tab is showing,
        // this still returns false.
        return owner.getTabs().getSelectedIndex() == 0 && owner.getVigentesTable().getSelectedRowCount() > 0;
    }

    protected void doAction(ActionEvent event) {
        owner.cancelSelected();
    }
}
