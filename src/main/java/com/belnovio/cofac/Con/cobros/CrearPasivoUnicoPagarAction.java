/*
 * Payables counterpart of the single-policy merge, and one of the entries in the "Contabilizar"
 * drop-down. It calls panel.createPolizaUnificada. It is enabled only when two or more payables
 * are selected, all share one beneficiary, and none already has a liability policy.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

class CrearPasivoUnicoPagarAction extends LicensedAction {

    final PayableAccountsPanel panel;

    CrearPasivoUnicoPagarAction(PayableAccountsPanel panel) {
        super(panel.getContext().getLicense());
        this.panel = panel;
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Crear Pasivo (Una Sola Póliza)");
        putValue(Action.SHORT_DESCRIPTION, "Crear una sola póliza de todas las CxP seleccionadas");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
        setEnabled(isEnabledAfterAction());
        panel.getTable().getSelectionModel().addListSelectionListener(
                new AdjustingAwareEnableListenerC(this)
        );
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Fewer than two selected rows gives false. No session check is made.
        if (panel.getTable().getSelectedRowCount() > 1) {
            List<CuentaPorPagarDto> selectedPojos
                    = panel.getTable().getSelectedPojos();
            // The first row's beneficiary id is the reference value. Index 0 exists because the
            // count is above one.
            int proveedorId = selectedPojos.get(0).getBeneficiarioId();

            // For example, beneficiaries 4, 4, 4 with no liability policy give true. Beneficiaries
            // 4 and 5 give false.
            for (CuentaPorPagarDto dto : selectedPojos) {
                if (dto.getPolizaPasivoId() > 0
                        || dto.getBeneficiarioId() != proveedorId
                        || ("ingreso".equals(dto.getCfdiTipoComprobante())
                        && "traslado".equals(dto.getCfdiTipoComprobante()))) {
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
