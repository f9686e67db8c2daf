/*
 * Action that has its SettlementCalcView print the selected settlement PDFs.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class PrintAction extends DefaultAction {
    
    final SettlementCalcView owner;
    
    PrintAction(SettlementCalcView owner) {
        this.owner = owner;
    }

    /**
     * This method must be called after construction, because the constructor sets neither the name
     * nor the enabled state.
     */
    public void init() {
        this.setEnabled(checkEnabled());
        this.putValue(Action.NAME, "Imprimir");
        this.putValue(Action.SHORT_DESCRIPTION, "Manda a imprimir los archicos PDF seleccionados");        
    }
    
    protected void doAction(ActionEvent evt) {
        this.owner.printSettlements();
    }
}
