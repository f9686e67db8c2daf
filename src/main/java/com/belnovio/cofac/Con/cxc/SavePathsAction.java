/*
 * Defines a save action for PathsConfigPanel with a disk icon and the label Guardar. When fired,
 * it calls savePaths on its owner, which writes the settings back and confirms.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class SavePathsAction extends DefaultAction {

    final PathsConfigPanel owner;

    SavePathsAction(final PathsConfigPanel owner) {
        super();
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "Guardar");
        putValue(SHORT_DESCRIPTION, "Guardar los cambios");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    protected void doAction(ActionEvent event) {
        owner.savePaths();
    }
}
