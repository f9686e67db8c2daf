/*
 * Offers to create one liability policy per selected receivable by calling
 * panel.createPolizas(false). The action stays enabled only while none of the selected rows
 * already has a liability policy.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

class CrearPasivoPorCobrarAction extends LicensedAction {

    final ReceivablesPanel panel;

    CrearPasivoPorCobrarAction(ReceivablesPanel panel) {
        // The license is taken from the panel's context and passed to LicensedAction before the
        // panel field is assigned.
        super(panel.getContext().getLicense());
        this.panel = panel;
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Crear Pasivo (Una Póliza por CxC)");
        putValue(Action.SHORT_DESCRIPTION, "Crear póliza del pasivo de la cuenta por cobrar");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
        // The enabled state is set from the current selection before the listener is attached, so
        // it is correct before the first selection change.
        setEnabled(isEnabledAfterAction());
        panel.getTable().getSelectionModel().addListSelectionListener(
                new AdjustingEnabledSelectionListener(this)
        );
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // An empty selection gives false. The session is not checked here, only the rows.
        if (panel.getTable().getSelectedRowCount() > 0) {
            List<CuentaPorCobrarDto> selectedPojos
                    = panel.getTable().getSelectedPojos();
            // A single row with a positive getPolizaPasivoId disables the action. For example, ids
            // 0, 0 and 15 give false, while all zeros give true.
            for (CuentaPorCobrarDto dto : selectedPojos) {
                if (dto.getPolizaPasivoId() > 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void perform(ActionEvent e) {
        panel.createPolizas(false);
    }
}
