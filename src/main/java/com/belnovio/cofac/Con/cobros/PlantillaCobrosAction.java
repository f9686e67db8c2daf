/*
 * Menu action that asks the receivables panel to download the Excel template for creating several
 * collections.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class PlantillaCobrosAction extends DefaultAction {

    final ReceivablesPanel panel;

    PlantillaCobrosAction(ReceivablesPanel panel) {
        this.panel = panel;
    }

    /**
     * Only labels are set here. There is no listener and no checkEnabled override, so nothing in
     * this class ties the action to the selection or the session.
     */
    protected void init() {
        putValue(Action.NAME, "Varios Cobros Plantilla");
        putValue(Action.SHORT_DESCRIPTION, "Genera la plantilla en excel para la creación de varios cobros");
    }

    public void doAction(ActionEvent e) {
        panel.downloadExcelTemplate();
    }
}
