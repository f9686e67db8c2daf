/*
 * "Guardar" sub-action of the XML menu that delegates to the controller's saveXmlFiles. It
 * registers no listener, so its enabled state is set only in init.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class SaveXmlAction extends DefaultAction {
    final SeveranceView controller;

    SaveXmlAction(SeveranceView controller) {
        this.controller = controller;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Guardar");
        putValue(Action.SHORT_DESCRIPTION, "Guardar los archivos XML seleccionados");
    }

    protected void doAction(ActionEvent e) {
        controller.saveXmlFiles();
    }
}
