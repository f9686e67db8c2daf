/*
 * Offers editing the policy of one receivable through panel.editPoliza. The action is enabled only
 * for a single selected row that already has a liability policy.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class ModificarPolizaAction2 extends LicensedAction {

    final ReceivablesPanel panel;

    ModificarPolizaAction2(ReceivablesPanel panel) {
        super(panel.getContext().getLicense());
        this.panel = panel;
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Modificar");
        putValue(Action.SHORT_DESCRIPTION, "Modificar alguna póliza creada de la cuenta por cobrar");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_edit.png"));
        setEnabled(isEnabledAfterAction());
        panel.getTable().getSelectionModel().addListSelectionListener(new AdjustingAuxSelectionListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Several or no selected rows give false. There is no session check.
        if (panel.getTable().getSelectedRowCount() == 1) {
            final CuentaPorCobrarDto cobrar = panel.getSelectedDto();
            // Only the liability policy id matters. A row that also has a cancellation policy
            // still enables editing, unlike the reversal action.
            return cobrar.getPolizaPasivoId() > 0;
        }
        return false;
    }

    @Override
    public void perform(ActionEvent e) {
        panel.editPoliza();
    }
}
