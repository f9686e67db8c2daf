/*
 * Prints the liability polizas of the selected accounts through the panel's mostrarPolizas. The
 * individual flag chooses the label and is passed through unchanged. The action is enabled only
 * when at least one row is selected and every selected account already has a poliza.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class PrintAction extends BaseAction {
    final CuentaPorPagarPanel owner;
    boolean individual;

    PrintAction(CuentaPorPagarPanel owner, boolean individual) {
        super(owner.getContext().getLicense(), false);
        this.owner = owner;
        this.individual = individual;
        // The constructor calls init itself, after owner and individual are assigned, because init
        // reads both fields.
        init();
    }

    @Override
    protected void init() {
        if (individual) {
            putValue(Action.NAME, "Imprimir Individuales (impresión directa)");
        } else {
            putValue(Action.NAME, "Imprimir");
        }
        putValue(Action.SHORT_DESCRIPTION, "Imprimir pólizas");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
        setEnabled(checkEnabled());
        owner.getTable().getSelectionModel().addListSelectionListener(new PrintSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        if (owner.getTable().getSelectedRowCount()>0) {
            for (CuentaPorPagarDto dto : owner.getSelectedDtos()) {
                // A single account with no poliza blocks printing, so poliza ids 12 and 0 give
                // false.
                if(dto.getPolizaPasivoId()==0) return false;
            }
            return true;
        } else return false;
    }

    @Override
    public void doAction(ActionEvent e) {
        owner.mostrarPolizas(individual);
    }
}
