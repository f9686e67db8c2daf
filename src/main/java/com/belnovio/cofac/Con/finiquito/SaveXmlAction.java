/*
 * Action with a label and tooltip but no icon that passes each activation to the
 * IndemnizacionView's exportFilesXml. It registers no observers or listeners and never sets its
 * own enabled state.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Saves the XML files of the selected indemnizations into a chosen directory.
 */
final class SaveXmlAction extends DefaultAction {
    final IndemnizacionView panel;

    SaveXmlAction(IndemnizacionView panel) {
        this.panel = panel;
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Guardar");
        putValue(Action.SHORT_DESCRIPTION, "Guardar los archivos XML seleccionados");
    }

    @Override
    protected void doAction(ActionEvent e) {
        panel.exportFilesXml();
    }
}
