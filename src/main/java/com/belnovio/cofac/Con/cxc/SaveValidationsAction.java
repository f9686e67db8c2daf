/*
 * Defines a save action for ValidationConfigPanel with a disk icon and the label Guardar. When
 * fired, it calls saveValidations on its owner, which writes every check-box flag back and
 * confirms.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class SaveValidationsAction extends DefaultAction {

    final ValidationConfigPanel owner;

    SaveValidationsAction(final ValidationConfigPanel owner) {
        super();
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "Guardar");
        putValue(SHORT_DESCRIPTION, "Guardar los cambios");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    protected void doAction(ActionEvent event) {
        owner.saveValidations();
    }
}
