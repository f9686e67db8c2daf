/*
 * Icon-only action for a depreciation row that links the month's expense to a manually recorded
 * one by calling the dialog's selectPago with that row.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.Action;

class LinkExpenseAction extends DefaultAction {

    DepreciationRowPanel row;

    final DepreciacionActivoDialog panel;

    LinkExpenseAction(final DepreciacionActivoDialog panel, final DepreciationRowPanel row) {
        super(false);
        this.panel = panel;
        this.row = row;
        init();
    }

    protected void init() {
        this.putValue(Action.NAME, "");
        this.putValue(Action.SHORT_DESCRIPTION, "Asocia el egreso del mes con uno realizado manualmente");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_link.png"));
        this.setEnabled(checkEnabled());
        // The enabled state is recomputed whenever the row fires a "pago" property change, so code
        // that links or unlinks a payment must fire that event for the button to follow.
        this.row.addPropertyChangeListener("pago", (final PropertyChangeEvent e) -> setEnabled(checkEnabled()));
    }

    @Override
    public void doAction(final ActionEvent e) {
        panel.selectPago(row);
    }

    /**
     * Enabled only when the row has a fiscal depreciation and no linked payment, that is pagoId 0.
     * For a positive pagoId this is the opposite of UnlinkExpenseAction.
     */
    @Override
    protected boolean checkEnabled() {
        return (row.depreciation.getDepreciacionFiscal() != null && row.depreciation.getPagoId() == 0);
    }
}
