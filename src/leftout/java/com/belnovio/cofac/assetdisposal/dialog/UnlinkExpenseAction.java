/*
 * Icon-only action for a depreciation row that removes its linked payment by calling the dialog's
 * deletePago, enabled only while the row has a payment.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.Action;

class UnlinkExpenseAction extends DefaultAction {

    DepreciationRowPanel row;

    final DepreciacionActivoDialog panel;

    UnlinkExpenseAction(final DepreciacionActivoDialog panel, final DepreciationRowPanel row) {
        super(false);
        this.panel = panel;
        this.row = row;
        init();
    }

    protected void init() {
        this.putValue(Action.NAME, "");
        this.putValue(Action.SHORT_DESCRIPTION, "Eliminar egreso de la depreciación fiscal");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        this.setEnabled(checkEnabled());
        // Listens to the same "pago" property as LinkExpenseAction, so one event updates both
        // buttons of the row together.
        this.row.addPropertyChangeListener("pago", (final PropertyChangeEvent e) -> setEnabled(checkEnabled()));
    }

    @Override
    public void doAction(final ActionEvent e) {
        panel.deletePago(row);
    }

    /**
     * A pagoId above zero means a payment is linked, and 0 or a negative id leaves the button
     * disabled. Unlike linking, no fiscal depreciation is required.
     */
    @Override
    protected boolean checkEnabled() {
        return row.depreciation.getPagoId() > 0;
    }
}
