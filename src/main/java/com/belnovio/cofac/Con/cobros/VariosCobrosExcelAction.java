/*
 * Offers importing several collections for one receivable from Excel by calling
 * panel.importFactoraje. The action is enabled only for a single selected account that is neither
 * "egreso" nor "Cobrada".
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

class VariosCobrosExcelAction extends DefaultAction {

    final ReceivablesPanel panel;

    VariosCobrosExcelAction(ReceivablesPanel panel) {
        this.panel = panel;
    }

    protected void init() {
        putValue(NAME, "Varios Cobros a la CxC desde Excel");
        putValue(SHORT_DESCRIPTION, "Crear varios cobros a la cuenta seleccionada importados desde Excel");
        panel.getTable().getSelectionModel().addListSelectionListener(
                new SelectionEnableListenerC(this)
        );
    }

    @Override
    protected boolean checkEnabled() {
        // The session must be connected and exactly one row selected. Anything else gives false.
        if (panel.getSession().isConnected() && panel.getTable().getSelectedRowCount() == 1) {
            final CuentaPorCobrarDto dto = panel.getSelectedDto();
            // Both tests must pass. For example, an "Abonada" account with another receipt type
            // enables the action, while a "Cobrada" one does not.
            return !"egreso".equals(dto.getIngresoTipoComprobante()) && !"Cobrada".equals(dto.getStatus());
        }
        return false;
    }

    public void doAction(ActionEvent e) {
        panel.importFactoraje();
    }
}
