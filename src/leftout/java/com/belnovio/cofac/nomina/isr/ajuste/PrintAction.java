/*
 * Swing action labelled Imprimir that prints the selected PDF files by delegating to the owning
 * PayrollCfdiDialog's printPdfs; it holds no state beyond that dialog.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class PrintAction extends DefaultAction {

    final PayrollCfdiDialog dialog;

    PrintAction(PayrollCfdiDialog dialog) {
        // Set before super() so the field is already assigned for anything the superclass
        // constructor runs.
        this.dialog = dialog;
        super();
    }

    public void init() {
        putValue(Action.NAME, "Imprimir");
        putValue(Action.SHORT_DESCRIPTION, "Manda a imprimir los archicos PDF seleccionados");
    }

    protected void doAction(ActionEvent e) {
        dialog.printPdfs();
    }
}
