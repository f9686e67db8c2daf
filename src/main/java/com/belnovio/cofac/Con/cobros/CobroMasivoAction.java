/*
 * Enables a bulk-collection action on the receivables table only when several acceptable rows are
 * selected. When triggered, it hands the work to the panel's captureCobrosMasivos.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

class CobroMasivoAction extends DefaultAction {

    final ReceivablesPanel panel;

    CobroMasivoAction(ReceivablesPanel panel) {
        this.panel = panel;
    }

    protected void init() {
        putValue(Action.NAME, "Realizar Cobro por CxC Masivo");
        putValue(Action.SHORT_DESCRIPTION, "Realizar un cobro por cada cuenta seleccionada de forma masiva");
        // The listener is attached once, in init. The enabling rule is kept in checkEnabled below.
        panel.getTable().getSelectionModel().addListSelectionListener(
                new CheckEnabledSelectionListener(this)
        );
    }

    @Override
    protected boolean checkEnabled() {
        // The action needs a connected session and at least two selected rows. A single selected
        // row returns false, even if that account is otherwise acceptable.
        if (panel.getSession().isConnected() && panel.getTable().getSelectedRowCount() > 1) {
            List<CuentaPorCobrarDto> accounts = panel.getSelectedDtos();
            // One blocked row disables the whole selection. A row is blocked if its receipt type
            // is "egreso" or its status is "Cobrada". For example, three rows where one is
            // "Cobrada" gives false.
            for (CuentaPorCobrarDto account : accounts) {
                if ("egreso".equals(account.getIngresoTipoComprobante()) || "Cobrada".equals(account.getStatus())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public void doAction(ActionEvent e) {
        panel.captureCobrosMasivos();
    }
}
