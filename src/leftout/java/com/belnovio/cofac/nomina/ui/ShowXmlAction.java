/*
 * Action that asks a SeveranceView to download its XML, enabled only with write access and exactly
 * one selected row.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ShowXmlAction extends DefaultAction {

    final SeveranceView panel;

    ShowXmlAction(SeveranceView p) {
        panel = p;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue("Name", "Mostrar");
        putValue("ShortDescription", "Abrir los archivos XML seleccionados");
        panel.addObserver("TABLE_ROW_SELECTION", new EnabledUpdateListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // getTable() is null-checked before the selection is counted, so the action stays disabled
        // while the view has no table.
        return panel.getSession().hasWriteAccess() && panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent e) {
        panel.downloadXml();
    }
}
