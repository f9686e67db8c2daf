/*
 * Lets the user record several charges for one selected CFDI, handing the work to the panel's
 * cobrarPorCFDI; the panel and license are fixed at construction.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Licensed action whose availability comes from isEnabledAfterAction. It is re-evaluated on each
 * row selection change.
 */
class MultiChargeAction extends LicensedAction {
    final IngresosEmitidosPanel panel;

    MultiChargeAction(IngresosEmitidosPanel panel, LicenciaDto license) {
        super(license);
        this.panel = panel;
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Realizar Varios Cobros");
        putValue(Action.SHORT_DESCRIPTION, "Realizar varios cobros que amparen el CFDI seleccionado");
        panel.addListener("TABLE_ROW_SELECTION", new ActionAvailabilityListener8(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Access is checked first, so without permission the action stays off whatever is
        // selected.
        if (panel.getAccessControl().isAllowed()) {
            var table = panel.getTable();
            if (table != null) {
                var selected = table.getSelectedRowCount();
                // An empty or multi-row selection disables it; only then is the single selected
                // DTO read.
                if (selected == 1) {
                    // Calling equals on the literal makes a null comprobante type give false
                    // instead of throwing.
                    return "ingreso".equals(panel.getSelectedDto().getTipoComprobante());
                } else{ return false;}
            } else{ return false;}
        } else{ return false;}
    }

    @Override
    public void perform(ActionEvent e) { panel.cobrarPorCFDI(); }
}
