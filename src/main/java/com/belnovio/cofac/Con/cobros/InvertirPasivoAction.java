/*
 * Offers reversing the liability of one receivable through panel.createPolizaCancelacion. The
 * action is enabled only while that account has a liability policy and no cancellation policy yet.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class InvertirPasivoAction extends LicensedAction {

    final ReceivablesPanel panel;

    InvertirPasivoAction(ReceivablesPanel panel) {
        super(panel.getContext().getLicense());
        this.panel = panel;
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Invertir Pasivo");
        putValue(Action.SHORT_DESCRIPTION, "Crear póliza para invertir los movimientos del pasivo y cancelarla contablemente");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
        setEnabled(isEnabledAfterAction());
        panel.getTable().getSelectionModel().addListSelectionListener(
                new AdjustingAwareEnableListenerB(this)
        );
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Exactly one row must be selected. The session connection is not checked.
        if (panel.getTable().getSelectedRowCount() == 1) {
            final CuentaPorCobrarDto dto = panel.getSelectedDto();
            // For example, a liability policy id of 12 with cancellation id 0 gives true. A
            // cancellation id of 30 gives false, so a reversed account cannot be reversed again. A
            // liability policy id of 0 gives false.
            return dto.getPolizaPasivoId() > 0
                    && dto.getPolizaCancelacionId() == 0;
        }
        return false;
    }

    @Override
    public void perform(ActionEvent e) {
        panel.createPolizaCancelacion();
    }
}
