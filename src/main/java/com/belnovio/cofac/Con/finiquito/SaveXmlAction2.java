/*
 * Action that passes each activation to the FiniquitoNominaView's saveXmlFiles. init sets the
 * enabled state once from the inherited checkEnabled, then the label and tooltip. No observer or
 * listener is registered here, so that state is not recomputed later.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Saves the XML files of the selected severance calculations into a chosen directory.
 */
final class SaveXmlAction2 extends DefaultAction {
    final FiniquitoNominaView panel;

    SaveXmlAction2(FiniquitoNominaView panel) {
        this.panel = panel;
        super();
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Guardar");
        putValue(Action.SHORT_DESCRIPTION,"Guardar los archivos XML seleccionados");
    }

    protected void doAction(ActionEvent evt) {
        panel.saveXmlFiles();
    }
}
