/*
 * Action that builds an accounts-payable record from the selected issued CFDIs through
 * panel.crearCuentaPorPagarNomina. init registers it as a panel observer and attaches a
 * row-selection listener. Each notification or selection change then re-runs checkEnabled and
 * updates the enabled state.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class CreatePayableAction extends DefaultAction implements Observer {
    final IngresosEmitidosPanel panel;

    protected CreatePayableAction(IngresosEmitidosPanel panel) {
        this.panel = panel;
    }

    public void init() {
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue(Action.NAME, "Crear CxP");
        putValue(Action.SHORT_DESCRIPTION, "Crear Cuenta por Pagar de los CFDI's seleccionados");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_yen.png"));
        panel.addListener("TABLE_ROW_SELECTION", new ActionEnablerListener9(this));
    }

    protected void doAction(ActionEvent e) { panel.crearCuentaPorPagarNomina(); }

    @Override
    protected boolean checkEnabled() {
        if (panel.getAccessControl().isAllowed()) {
            var table = panel.getTable();
            if (table != null) {
                var selected = table.getSelectedRowCount();
                if (selected > 0) {
                    for (var dto : panel.getSelectedDtos()) {
                        // A row qualifies only if it is not cancelled, has no bank status, has a
                        // nonzero total and belongs to the payroll category. The first row that
                        // fails any of these returns false, so one bad row disables the action for
                        // the whole selection.
                        if (!"Cancelado".equals(dto.getStatus()) && dto.getStatusBanco() == null && !NumericUtils.eqZero(dto.getTotal()) && "Nómina".equals(dto.getCategoria())) {
                            continue;
                        }
                        return false;
                    }
                } else{ return false;}
            } else{ return false;}
        } else{ return false;}
        // Reached only when access is allowed, the table exists and every selected row qualified.
        return true;
    }

    @Override
    public void update(Observable o, Object arg) { setEnabled(checkEnabled()); }
}
