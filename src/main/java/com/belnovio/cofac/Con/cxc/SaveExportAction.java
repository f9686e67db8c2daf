/*
 * Save button action for ExportFormatPanel, labeled Guardar with a disk icon. Each invocation
 * calls the owner's saveSettings, and the event itself is ignored.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class SaveExportAction extends DefaultAction {

    SaveExportAction(ExportFormatPanel owner1) {
        // owner is set ahead of super(), so it is already assigned while the base constructor
        // runs.
        owner = owner1;
        super();
    }

    @Override
    public void init() {
        putValue(NAME, "Guardar");
        putValue(SHORT_DESCRIPTION, "Guardar los cambios para la exportación automática");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    protected void doAction(ActionEvent evt) {
        owner.saveSettings();
    }

    final ExportFormatPanel owner;
}
