/*
 * Licensed action that registers one payment covering all selected payable accounts. It is enabled
 * only when access is granted and at least one row is selected, and never for a selection of
 * several rows that includes an account of origin "Nomina".
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

class UnicoPagoAction extends LicensedAction {
    final PayableAccountsPanel owner;

    UnicoPagoAction(PayableAccountsPanel panel) {
        super(panel.getContext().getLicense());
        this.owner = panel;
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Realizar Pago Único de las CxP");
        putValue(Action.SHORT_DESCRIPTION, "Realizar un solo pago de todos las cuentas seleccionadas");
        this.owner.getTable().getSelectionModel().addListSelectionListener(new UnicoPagoSelectionListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        if (this.owner.getAccess().isGranted() && this.owner.getTable().getSelectedRowCount() > 0) {
            // A single Nomina row is still allowed, because the check runs only when two or more
            // rows are selected; there, any Nomina row disables the action.
            if (this.owner.getTable().getSelectedRowCount() > 1) {
                // si seleccionó nómina, no permitir.
                List<CuentaPorPagarDto> list = owner.getSelectedDtos();
                for (CuentaPorPagarDto cuentaPorPagarDto : list) if ("Nomina".equals(cuentaPorPagarDto.getOrigen())) return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void perform(ActionEvent e) {
        this.owner.registerUnifiedPayment();
    }
}
