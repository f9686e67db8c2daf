/*
 * Offers a mass payment of payable accounts, calling owner.registerMassPayments. It is enabled
 * only for an active session with at least two selected rows, none of which is an egreso CFDI,
 * already Pagada, or of Nomina origin.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

class BulkPayPayableAction extends LicensedAction {
    final PayableAccountsPanel owner;

    BulkPayPayableAction(final PayableAccountsPanel owner) {
        super(owner.getContext().getLicense());
        this.owner = owner;
    }

    protected void initialize() {
        putValue(NAME, "Realizar Pago por CxP Masivamente");
        putValue(SHORT_DESCRIPTION, "Realizar un pago por cada cuenta seleccionada");
        owner.getTable().getSelectionModel().addListSelectionListener(new PagosEnableListener(this));
    }

    protected boolean isEnabledAfterAction() {
        if (owner.getSession().isActive() && owner.getTable().getSelectedRowCount() > 1) {
            // si alguna de las cuentas seleccionadas es por egreso, ya esta pagada o es por nomina no permite pagar
            for (CuentaPorPagarDto item : owner.getSelectedDtos()) {
                // The constants sit on the left, so a null type, status or origin counts as no
                // match instead of throwing. One blocked row, for example one Pagada among three,
                // disables the whole action.
                if ("egreso".equals(item.getCfdiTipoComprobante()) ||
                        "Pagada".equals(item.getStatus()) ||
                        "Nomina".equals(item.getOrigen())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public void perform(final ActionEvent e) {
        owner.registerMassPayments();
    }
}
