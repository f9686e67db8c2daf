/*
 * Action that saves the selected XML files by delegating to PayrollCfdiDialog.saveXmlFiles.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class SaveXmlAction extends DefaultAction {

    final PayrollCfdiDialog panel;

    SaveXmlAction(PayrollCfdiDialog panel) {
        this.panel = panel;
        super();
    }

    @Override
    public void init() {
        // checkEnabled is not overridden here and no listeners are registered, so the enabled
        // state set now comes from the inherited check alone.
        setEnabled(checkEnabled());
        putValue(NAME, "Guardar");
        putValue(SHORT_DESCRIPTION, "Guardar los archivos XML seleccionados");
    }

    @Override
    protected void doAction(ActionEvent e) {
        panel.saveXmlFiles();
    }
}
