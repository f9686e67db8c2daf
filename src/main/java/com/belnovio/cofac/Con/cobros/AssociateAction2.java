/*
 * Lets the user associate one payment made by the company with one CFDI payment row in the owner's
 * reconciliation panel, and leaves the work itself to owner.asociarPago. The enabled state is set
 * once in init and then recomputed by listeners on both tables' selection models, so a change in
 * either table can enable or disable it.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Asocia un pago realizado por la empresa con un pago emitido en un CFDI
 */
class AssociateAction2 extends DefaultAction {
    final ConciliacionRecibidosPanel owner;

    AssociateAction2(final ConciliacionRecibidosPanel owner) {
        this.owner = owner;
    }

    protected void init() {
        putValue(Action.NAME, "Asociar");
        putValue(Action.SHORT_DESCRIPTION, "Realizar asociaci\u00f3n o conciliaci\u00f3n entre el pago realizado por la empresa y un pago emitido en un CFDI");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/database_refresh.png"));
        // Computed before the listeners are attached, so the button starts right for whatever is
        // already selected.
        setEnabled(checkEnabled());
        owner.tablaPagosRealizados.getSelectionModel().addListSelectionListener(new SeleccionHabilitarListener(this));
        owner.tablaCfdiPago.getSelectionModel().addListSelectionListener(new AdjustingCheckEnabledListener(this));
    }

    protected boolean checkEnabled() {
        if (owner.tablaPagosRealizados.getSelectedRowCount() == 1 && owner.tablaCfdiPago.getSelectedRowCount() == 1) {
            CobroPagoConciliador pago = (CobroPagoConciliador) owner.tablaPagosRealizados.getSelectedPojo();
            CobroPagoConciliador cfdiPago = (CobroPagoConciliador) owner.tablaCfdiPago.getSelectedPojo();
            // Example: one unassociated payment and one unassociated CFDI payment with equal
            // beneficiaries gives true; two rows in either table, or different beneficiaries,
            // gives false.
            return !pago.isAsociado() &&
                    !cfdiPago.isAsociado() &&
                    pago.getBeneficiario().equals(cfdiPago.getBeneficiario());
        }
        return false;
    }

    public void doAction(final ActionEvent e) {
        owner.asociarPago();
    }
}
