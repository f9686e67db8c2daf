/*
 * Licensed action that records a charge for every selected issued CFDI through
 * panel.chargeSelected. The license given to the constructor is passed on to LicensedAction.
 * initialize sets the label and tooltip and hooks a row-selection listener, and
 * isEnabledAfterAction decides whether the action is available.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class ChargeCfdiAction extends LicensedAction {
    final IngresosEmitidosPanel panel;

    ChargeCfdiAction(IngresosEmitidosPanel panel, LicenciaDto license) {
        super(license);
        this.panel = panel;
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Realizar Cobro por CFDI");
        putValue(Action.SHORT_DESCRIPTION, "Realizar cobro por cada CFDI seleccionado");
        panel.addListener("TABLE_ROW_SELECTION", new ActionAvailabilityListenerM8(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        if (panel.getAccessControl().isAllowed()) {
            var table = panel.getTable();
            if (table != null) {
                var selected = table.getSelectedRowCount();
                if (selected > 0) {
                    // No se debe de poder activar la función de
                    // Agregar cobro de ésta forma, en CFDI's que ya cuenten con
                    // un registro en control de cobranza
                    for (var cfdi : panel.getSelectedDtos()) {
                        // The first selected row with a bank status returns false. For example,
                        // three rows where one has a status disable the action, while rows that
                        // all have null statuses fall through to true.
                        if (cfdi.getStatusBanco() != null) {
                            return false;
                        }
                    }
                } else{ return false;}
            } else{ return false;}
        } else{ return false;}
        return true;
    }

    @Override
    public void perform(ActionEvent e) { panel.chargeSelected(); }
}
