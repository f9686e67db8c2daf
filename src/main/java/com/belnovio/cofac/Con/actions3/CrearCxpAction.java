/*
 * Licensed action that asks the received-CFDI panel to create payables for the selected rows. Its
 * enabled state is recomputed from two sources: observer notifications from the panel, and
 * TABLE_ROW_SELECTION events delivered through CrearCxpSelectionListener.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class CrearCxpAction extends LicensedAction implements Observer {

    CrearCxpAction(ComprobantesRecibidosPanel owner) {
        super(owner.getContext().getLicense());
        this.owner = owner;
    }
    final ComprobantesRecibidosPanel owner;

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Crear CxP");

        putValue(Action.SHORT_DESCRIPTION, "Crear Cuenta por Pagar del CFDI");

        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_yen.png"));
        // The listener is registered here, so selection changes only update the action after
        // initialize has run.
        owner.addListener("TABLE_ROW_SELECTION", new CrearCxpSelectionListener(this));
    }

    @Override
    protected void perform(ActionEvent ae) {
        owner.createPayable();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Enabled only with a ready session, a table and at least one selected row. Every selected
        // record must also pass: one that is Cancelado, already has a bank status, has a zero
        // total or is of type nomina disables the action for the whole selection. For example, two
        // selected rows where one is cancelled leave the action disabled.
        boolean available = false;
        if (owner.getSession().isReady() && owner.getTable() != null && owner.getTable().getSelectedRowCount() > 0) {
            available = true;
            for (EgresoDto r : owner.getSelectedDtos()) {
                if ("Cancelado".equals(r.getStatus()) || r.getStatusBanco() != null || NumericUtils.eqZero(r.getTotal()) || "nomina".equals(r.getTipoComprobante())) {
                    available = false;
                    break;
                }
            }
        }
        return available;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
