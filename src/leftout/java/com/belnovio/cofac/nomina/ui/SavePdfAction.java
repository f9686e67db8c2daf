/*
 * "Guardar" sub-action of the PDF menu that delegates to the view's savePdfFiles. It overrides no
 * checkEnabled and registers no listener.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class SavePdfAction extends DefaultAction {
    final SettlementCalcView panel;

    SavePdfAction(SettlementCalcView panel) {
        this.panel = panel;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Guardar");
        putValue(Action.SHORT_DESCRIPTION, "Guardar los archivos PDF seleccionados");
    }

    protected void doAction(ActionEvent e) {
        panel.savePdfFiles();
    }
}
