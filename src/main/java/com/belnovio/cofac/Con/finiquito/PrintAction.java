/*
 * Action labelled Imprimir that hands printing of the selected severance calculations to the
 * view's printFiniquitos. Its enabled state is set from checkEnabled once, when init runs.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Prints the PDFs of the selected severance calculations.
 */
final class PrintAction extends DefaultAction {
    final FiniquitoNominaView panel;

    PrintAction(FiniquitoNominaView panel) {
        this.panel = panel;
        super();
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Imprimir");
        putValue(Action.SHORT_DESCRIPTION,"Imprimir los archivos PDF seleccionados");
    }

    /**
     * All printing work happens in the view, and the event itself is not read.
     */
    protected void doAction(ActionEvent evt) {
        panel.printFiniquitos();
    }
}
