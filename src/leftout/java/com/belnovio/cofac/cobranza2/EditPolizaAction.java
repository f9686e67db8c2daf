/*
 * Opens an existing liability poliza for editing through the panel's editarPoliza. The action is
 * enabled only when exactly one row is selected and that account already has a positive liability
 * poliza id. A listener installed in init recomputes this on each selection change.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class EditPolizaAction extends BaseAction {
    final CuentaPorPagarPanel owner;

    EditPolizaAction(CuentaPorPagarPanel owner, LicenseInfo license) {
        super(license);
        this.owner = owner;
    }


    @Override
    protected void init() {
        putValue(Action.NAME, "Modificar");
        putValue(Action.SHORT_DESCRIPTION, "Modificar alguna póliza creada de la cuenta por cobrar");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_edit.png"));
        setEnabled(checkEnabled());
        owner.getTable().getSelectionModel().addListSelectionListener(new EditPolizaSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        if(owner.getTable().getSelectedRowCount()==1) {
            // A poliza id of zero means nothing has been posted yet, so there is nothing to edit
            // and the action stays disabled.
            return ((CuentaPorPagarDto) owner.getSelectedDto()).getPolizaPasivoId()>0;
        } else return false;
    }

    @Override
    public void doAction(ActionEvent e) {
        owner.editarPoliza();
    }
}
