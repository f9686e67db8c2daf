/*
 * License-gated action that creates an accounts-receivable record for the selected sales through
 * the owner's createReceivable. Its enabled state is refreshed on owner notifications and on the
 * "TABLE_ROW_SELECTION" property event.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public final class CreditAccountAction extends LicensedAction implements Observer {
    final RemisionTicketReport owner;

    CreditAccountAction(RemisionTicketReport facturaReport) {
        this.owner = facturaReport;
        super(facturaReport.getUpdateBase().getLicense());
    }

    @Override
    public void initialize() {
        this.setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        this.putValue(NAME, "Crear CxC");
        this.putValue(SHORT_DESCRIPTION, "Crear Cuenta por Cobrar de la venta a Crédito");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_pound.png"));
        owner.addListener("TABLE_ROW_SELECTION", new CreditAccountSelectionListener(this));
    }

    @Override
    protected void perform(ActionEvent event) {
        owner.createReceivable();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Enabled only when every selected sale qualifies: status "Vigente", no bank status yet,
        // and payment method "Crédito". The loop skips past qualifying rows and returns false at
        // the first row that fails any test, so two credit sales plus one cash sale disable the
        // action.
        if (owner.getSessionState().isAuthenticated() &&
                owner.getTable() != null &&
                owner.getTable().getSelectedRowCount() > 0) {
            for (VentaDto dto : owner.getSelectedDtos()) {
                // A non-null bank status excludes the sale even when the other two conditions
                // hold.
                if ("Vigente".equals(dto.getStatus()) && dto.getStatusBanco() == null && "Crédito".equals(dto.getMetodoPago())) {
                    continue;
                }
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
