/*
 * Save action on FiniquitoNominaView that calls the panel's savePdfFiles(); its enabled state is
 * set by this class only once, in init(), with no observer or listener.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class SavePdfAction extends DefaultAction {
    final FiniquitoNominaView panel;

    SavePdfAction(FiniquitoNominaView panel) {
        this.panel = panel;
        super();
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Guardar");
        putValue(Action.SHORT_DESCRIPTION,"Guardar los archivos PDF seleccionados");
    }

    protected void doAction(ActionEvent evt) {
        panel.savePdfFiles();
    }
}
