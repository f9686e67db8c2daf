/*
 * Print action for the indemnity view that passes printing of the selected PDFs to the view's
 * printFiniquitos. It sets its enabled state only in init and registers no observer or selection
 * listener.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class PrintAction2 extends DefaultAction {
    PrintAction2(IndemnizacionView panel) {
        this.panel = panel;
        super();
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Imprimir");
        putValue(SHORT_DESCRIPTION, "Manda a imprimir los archivos PDF seleccionados");
    }

    protected void doAction(ActionEvent e) {
        panel.printFiniquitos();
    }

    final IndemnizacionView panel;
}
