/*
 * Offers to merge several selected receivables into a single liability policy through
 * panel.createPolizaUnificada. The action is enabled only when two or more rows are selected, all
 * share one client, and none already carries a liability policy.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

class CrearPasivoUnicoCobrarAction extends LicensedAction {

    final ReceivablesPanel panel;

    CrearPasivoUnicoCobrarAction(ReceivablesPanel panel) {
        super(panel.getContext().getLicense());
        this.panel = panel;
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Crear Pasivo (Una Sola Póliza)");
        putValue(Action.SHORT_DESCRIPTION, "Crear una sola póliza de todas las CxC seleccionadas");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
        setEnabled(isEnabledAfterAction());
        panel.getTable().getSelectionModel().addListSelectionListener(
                new AdjustingAuxListener(this)
        );
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Fewer than two selected rows gives false. The session connection is not checked.
        if (panel.getTable().getSelectedRowCount() > 1) {
            List<CuentaPorCobrarDto> selectedPojos
                    = panel.getTable().getSelectedPojos();
            // The first selected row's client id is the reference every other row is compared
            // with. Index 0 exists here because at least two rows are selected.
            int clienteId = selectedPojos.get(0).getClienteId();

            // For example, client ids 7, 7, 9 return false at the third row. Client ids 7 and 7,
            // both with polizaPasivoId 0, return true.
            for (CuentaPorCobrarDto dto : selectedPojos) {
                if (dto.getPolizaPasivoId() > 0
                        || dto.getClienteId() != clienteId
                        || ("ingreso".equals(dto.getIngresoTipoComprobante())
                        && "traslado".equals(dto.getIngresoTipoComprobante()))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void perform(ActionEvent e) {
        panel.createPolizaUnificada();
    }
}
