/*
 * Defines a licensed action that creates a póliza reversing a liability's movements. It is enabled
 * only for one selected row whose pasivo póliza exists but has not yet been cancelled. A selection
 * listener keeps that state current, and perform delegates to the owner's createPolizaCancelacion.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

class InvertirPasivoAction2 extends LicensedAction {
    final PayableAccountsPanel owner;

    InvertirPasivoAction2(PayableAccountsPanel owner) {
        // The owner is set before super() so that it is in place if the superclass constructor
        // reaches initialize.
        this.owner=owner;
        super(owner.getContext().getLicense());
    }

    protected void initialize() {
        
        putValue(NAME,"Invertir Pasivo");
        putValue(SHORT_DESCRIPTION,"Crear póliza para invertir los " +
        		"movimientos del pasivo y cancelarla contablemente");
        putValue(SMALL_ICON,ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
        
        setEnabled(isEnabledAfterAction());
        owner.getTable().getSelectionModel().addListSelectionListener(
           new InvertirPasivoSelectionListener(this));
    }

    protected boolean isEnabledAfterAction() {
        // One row with pasivo id 15 and cancellation id 0 enables the action. The same row with
        // cancellation id 22 disables it, as does selecting zero rows or two rows.
        if (owner.getTable().getSelectedRowCount() == 1) {
        	CuentaPorPagarDto cpp = owner.getSelectedDto(); 
        	return (cpp.getPolizaPasivoId() > 0 && cpp.getPolizaCancelacionId()==0);
        } else {
            return false;
        }
    }

    public void perform(ActionEvent e) {
        owner.createPolizaCancelacion();
    }        
}
