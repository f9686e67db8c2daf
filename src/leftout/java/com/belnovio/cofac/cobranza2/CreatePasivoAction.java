/*
 * Builds one combined liability poliza for several selected accounts payable through the panel's
 * contabilizarUnificada. The action is enabled only for a selection of two or more rows where no
 * account already has a liability poliza, all share one beneficiary, and none has the CFDI type
 * "ingreso" or "traslado". A selection listener added in init re-checks these conditions on each
 * change.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

class CreatePasivoAction extends BaseAction {
    final CuentaPorPagarPanel owner;

    CreatePasivoAction(CuentaPorPagarPanel owner, LicenseInfo license) {
        super(license);
        this.owner = owner;
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Crear Pasivo (Una Sola Póliza)");
        putValue(Action.SHORT_DESCRIPTION, "Crear una sola póliza de todas las CxP seleccionadas");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
        setEnabled(checkEnabled());
        owner.getTable().getSelectionModel().addListSelectionListener(new CreatePasivoSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // One or zero selected rows disable the action, so a single-row selection returns false.
        if(owner.getTable().getSelectedRowCount()>1) {
            List<CuentaPorPagarDto> dtos = owner.getTable().getSelectedPojos();
            // The first selected row's beneficiary is the reference: with beneficiary ids 7, 7, 9
            // the third row returns false.
            int beneficiario_id = dtos.get(0).getBeneficiarioId();
            for (CuentaPorPagarDto dto : dtos) {
                // A positive liability poliza id means the account is already posted, so it cannot
                // be folded into a new combined poliza.
                if(dto.getPolizaPasivoId()>0) return false;
                if(dto.getBeneficiarioId()!=beneficiario_id) return false;
                if("ingreso".equals(dto.getCfdiTipoComprobante()) || "traslado".equals(dto.getCfdiTipoComprobante())) return false;
            }
            return true;
        } else return false;
    }

    @Override
    public void doAction(ActionEvent e) {
        owner.contabilizarUnificada();
    }
}
