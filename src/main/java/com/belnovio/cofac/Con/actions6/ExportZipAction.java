/*
 * Menu entry that asks the SAT access panel to export its FIEL as a single zip file. It sets only
 * a name and a tooltip, with no icon, and does not touch its enabled state.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ExportZipAction extends DefaultAction {
    final SatAccessPanel owner;

    ExportZipAction(SatAccessPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        this.putValue(Action.NAME, "En un Archivo .zip");
        this.putValue(Action.SHORT_DESCRIPTION, "Exporta la Fiel en un solo archivo zip");
    }

    @Override
    protected void doAction(ActionEvent event) {
        owner.exportFielToZip();
    }
}
