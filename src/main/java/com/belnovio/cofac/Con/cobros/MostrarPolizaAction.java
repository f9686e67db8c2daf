/*
 * Defines an action that displays the liability póliza of one payable account. init() sets its
 * label and icon and registers a selection listener. checkEnabled requires one selected row with a
 * pasivo póliza, and doAction calls the owner's showPoliza.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class MostrarPolizaAction extends DefaultAction {
    final PayableAccountsPanel owner;

    MostrarPolizaAction(PayableAccountsPanel owner) {
        // The owner is set before super() so that it is in place if the superclass constructor
        // reaches init or checkEnabled.
        this.owner=owner;
    	super();
    }

    protected void init() {
        
        putValue(NAME,"Mostrar");
        putValue(SHORT_DESCRIPTION,"Mostrar alguna póliza creada de " +
        		                       "la cuenta por cobrar");
        putValue(SMALL_ICON,ResourceUtils.getImage("com/famfamfam/silk/application.png"));
        
        setEnabled(checkEnabled());
        owner.getTable().getSelectionModel().addListSelectionListener(
           new MostrarPolizaSelectionListener(this));
    }

    protected boolean checkEnabled() {
        // The action needs exactly one selected row whose polizaPasivoId is positive. Several
        // rows, or a row without a póliza, disable it.
        if (owner.getTable().getSelectedRowCount()==1) {
        	CuentaPorPagarDto dto = owner.getSelectedDto();
        	return dto.getPolizaPasivoId() > 0;
        } else {
            return false;
        }
    }

    public void doAction(ActionEvent ae) {
        owner.showPoliza();
    }        
}
