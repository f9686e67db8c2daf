/*
 * Defines the licensed print action for pólizas of payable accounts. The individual flag chooses
 * the menu label and is passed to the owner's printPolicies. initialize() registers a selection
 * listener, so isEnabledAfterAction is checked again as the table selection changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class ImprimirPolizaAction extends 
LicensedAction
{
    boolean  individual;
    final PayableAccountsPanel owner;

    ImprimirPolizaAction(PayableAccountsPanel owner, boolean individual) {
        // The owner is assigned before super() because the license passed to super comes from it,
        // and so that any overridden method the superclass constructor reaches sees it set.
        this.owner=owner;
        super(owner.getContext().getLicense(),false);
        this.individual=individual;
        initialize();
    }

    protected void initialize() {
        if (individual) {
            putValue(NAME,"Imprimir Individuales (impresión directa)");
        } else {
            putValue(NAME,"Imprimir");
        }
        putValue(SHORT_DESCRIPTION,"Imprimir pólizas");
        putValue(SMALL_ICON,ResourceUtils.getImage(
            "com/famfamfam/silk/printer.png"));
        setEnabled(isEnabledAfterAction());
        owner.getTable().getSelectionModel().addListSelectionListener(
           new ImprimirPolizaSelectionListener(this));
    }
    
    protected boolean isEnabledAfterAction() {
        // The action is enabled only when at least one row is selected and every selected DTO
        // already has a pasivo póliza. For example, 3 selected rows where one has polizaPasivoId 0
        // disable it.
        if (owner.getTable().getSelectedRowCount() > 0) {
        	Iterator it = owner.getSelectedDtos().iterator();
        	while (it.hasNext()) {
        		CuentaPorPagarDto dto = (CuentaPorPagarDto) it.next();
        		if (dto.getPolizaPasivoId()==0) return false;
        	}
        	return true;
        } else {
            return false;
        }
    }

    public void perform(ActionEvent e) {
        owner.printPolicies(individual);
    }        
}
