/*
 * Action for a small '...' button that hands directory picking to
 * ExportFormatPanel.chooseDirectory. It sets only a name and a tooltip, with no icon of its own.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class SelectDirectoryAction2 extends DefaultAction {

    SelectDirectoryAction2(ExportFormatPanel owner1) {
        owner = owner1;
        super();
    }

    public void init() {
        putValue(NAME, "...");
        putValue(SHORT_DESCRIPTION, "Seleccionar directorio");
    }

    protected void doAction(ActionEvent evt) {
        owner.chooseDirectory();
    }

    final ExportFormatPanel owner;
}
