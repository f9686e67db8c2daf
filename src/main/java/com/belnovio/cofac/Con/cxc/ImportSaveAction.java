/*
 * Save button action for the SAT automatic-import section of ImportSettingsPanel. init sets its
 * name, tooltip and disk icon, and each trigger calls the owner's saveAutoImportSettings, which
 * stores the settings, notifies the task listener and shows a confirmation.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ImportSaveAction extends DefaultAction {
    final ImportSettingsPanel owner;

    ImportSaveAction(ImportSettingsPanel owner) {
        super();
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Guardar");
        putValue(Action.SHORT_DESCRIPTION, "Guardar los cambios en la importación del SAT");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    protected void doAction(ActionEvent event) {
        owner.saveAutoImportSettings();
    }
}
