/*
 * Offers payment of the selected payable accounts one by one through
 * owner.registerIndividualPayments, and is enabled for an active session with one or more selected
 * rows.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

class PayPayableAction extends LicensedAction {
    final PayableAccountsPanel owner;

    PayPayableAction(final PayableAccountsPanel owner) {
        super(owner.getContext().getLicense());
        this.owner = owner;
    }

    protected void initialize() {
        putValue(NAME, "Realizar Pago por CxP");
        putValue(SHORT_DESCRIPTION, "Realizar un pago por cada cuenta seleccionada");
        owner.getTable().getSelectionModel().addListSelectionListener(new PayableSelectionListener(this));
    }

    protected boolean isEnabledAfterAction() {
        // Unlike BulkPayPayableAction, a single row is enough and Nomina-origin accounts are not
        // excluded; only egreso CFDIs and accounts already Pagada block it, and the comparisons
        // are null-safe.
        if (owner.getSession().isActive() && owner.getTable().getSelectedRowCount() > 0) {
            // si alguna de las cuentas seleccionadas es por egreso o ya esta pagada no permite pagar
            for (CuentaPorPagarDto item : owner.getSelectedDtos()) {
                if ("egreso".equals(item.getCfdiTipoComprobante()) || "Pagada".equals(item.getStatus())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public void perform(final ActionEvent e) {
        owner.registerIndividualPayments();
    }
}
