/*
 * Licensed action that runs the issued-income panel's bulk payment routine. It is enabled only
 * while the session is active, a table exists and every selected row is a voucher of type
 * "nomina". Each TABLE_ROW_SELECTION event the panel fires re-runs that check.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.global.LicenciaDto;

import java.awt.event.ActionEvent;
import java.util.Iterator;

class BulkPaymentAction
    extends LicensedAction
{
    final IngresosEmitidosPanel owner;

    BulkPaymentAction(IngresosEmitidosPanel owner, LicenciaDto license) {
        this.owner = owner;
        super(license);
    }

    @Override
    protected void initialize() {
        putValue(NAME, "Realizar Pagos Masivamente");
        putValue(SHORT_DESCRIPTION, "Realiza el pago con las cantidades que indicadas en el CFDI");

        owner.addListener("TABLE_ROW_SELECTION", new ActionEnabler(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // No session, a null table or an empty selection disables the action before any row is
        // inspected.
        if(!owner.getSession().isActive() || owner.getTable() == null || owner.getTable().getSelectedRowCount() <= 0) {
            return false;
        }
        final Iterator r = owner.getSelectedDtos().iterator();
        while(r.hasNext()) {
            final IngresoDto dto = (IngresoDto) r.next();
            // One row of any other type disables the whole action, and putting the literal first
            // makes a null type compare as false instead of throwing.
            if(!"nomina".equals(dto.getTipoComprobante()))  {
                return false;
            }
        }
        return true;

    }

    @Override
    public void perform(ActionEvent e) {
        owner.pagosMasivos();
    }

}
