/*
 * Defines a licensed action that opens a liability póliza for editing. It is enabled only when
 * exactly one selected row already has a pasivo póliza. A selection listener keeps this state
 * current, and perform delegates to the owner's editPoliza.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

class ModificarPolizaAction3 extends LicensedAction {
    final PayableAccountsPanel owner;

    ModificarPolizaAction3(PayableAccountsPanel owner) {
        // The owner is set before super() so that it is in place if the superclass constructor
        // reaches initialize.
        this.owner=owner;
        super(owner.getContext().getLicense());
    }

    protected void initialize() {
        
        putValue(NAME,"Modificar");
        putValue(SHORT_DESCRIPTION,"Modificar alguna póliza creada de " +
        		                       "la cuenta por cobrar");
        putValue(SMALL_ICON,ResourceUtils.getImage("com/famfamfam/silk/application_edit.png"));
        
        setEnabled(isEnabledAfterAction());
        owner.getTable().getSelectionModel().addListSelectionListener(
           new ModificarPolizaSelectionListener(this));
    }

    protected boolean isEnabledAfterAction() {
        // Selecting two rows disables the action even if both have pólizas. A single row with
        // polizaPasivoId 0 also disables it.
        if (owner.getTable().getSelectedRowCount() == 1) {
        	return (owner.getSelectedDto().
        	         getPolizaPasivoId() > 0);
        } else {
            return false;
        }
    }

    public void perform(ActionEvent e) {
        owner.editPoliza();
    }        
}
