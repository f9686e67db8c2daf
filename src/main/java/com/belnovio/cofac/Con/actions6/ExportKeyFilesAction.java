/*
 * Menu entry "En Archivos .cer y .key" that calls exportFielToFolder on its SatAccessPanel owner.
 * It sets no icon and no enabled-state logic.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ExportKeyFilesAction extends DefaultAction {

    final SatAccessPanel owner;

    ExportKeyFilesAction(final SatAccessPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        putValue(NAME, "En Archivos .cer y .key");
        putValue(SHORT_DESCRIPTION, "Exporta la Fiel en sus respectivos archivos");
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.exportFielToFolder();
    }

}
