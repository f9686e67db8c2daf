/*
 * Swing action labelled Guardar that saves the selected PDF files by calling savePdfFiles on the
 * owning PayrollCfdiDialog; it holds no state beyond that dialog.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class SaveAction extends DefaultAction {
    final PayrollCfdiDialog dialog;

    SaveAction(PayrollCfdiDialog dialog) {
        // Set before super() so the field is already assigned for anything the superclass
        // constructor runs.
        this.dialog = dialog;
        super();
    }

    public void init() {
        putValue(Action.NAME, "Guardar");
        putValue(Action.SHORT_DESCRIPTION, "Guardar los archivos PDF seleccionados");
    }

    protected void doAction(ActionEvent e) {
        dialog.savePdfFiles();
    }
}
