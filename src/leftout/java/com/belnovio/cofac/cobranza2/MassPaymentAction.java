/*
 * Pays each selected account payable separately through the panel's pagarMasivo. It requires an
 * editable session and at least two selected rows. No selected row may have CFDI type "egreso",
 * status "Pagada" or origin "Nomina".
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.update.LicenseInfo;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class MassPaymentAction extends BaseAction {
    final CuentaPorPagarPanel owner;


    MassPaymentAction(CuentaPorPagarPanel owner, LicenseInfo license) {
        super(license);
        this.owner = owner;
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Realizar Pago por CxP Masivamente");
        putValue(Action.SHORT_DESCRIPTION, "Realizar un pago por cada cuenta seleccionada");
        owner.getTable().getSelectionModel().addListSelectionListener(new MassPaymentSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        if(!owner.getSession().isEditable()) return false;
        // With zero or one selected row the action is disabled, so a selection of 1 returns false.
        if(owner.getTable().getSelectedRowCount()<=1) return false;
        for (CuentaPorPagarDto dto : owner.getSelectedDtos()) {
            // A single offending row disables the whole batch, for example one "Pagada" account
            // among five.
            if("egreso".equals(dto.getCfdiTipoComprobante()) || "Pagada".equals(dto.getStatus()) || "Nomina".equals(dto.getOrigen()))
                return false;
        }
        return true;
    }


    @Override
    public void doAction(ActionEvent e) {
        owner.pagarMasivo();
    }
}
