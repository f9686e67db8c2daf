/*
 * Save button action for TaxConfigPanel. It is built with the owner's license and takes its
 * enabled state from LicensedAction's isEnabledAfterAction. It shows a disk icon, and each trigger
 * calls the owner's saveData.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class LicenseSaveAction extends LicensedAction {
    final TaxConfigPanel owner;

    public LicenseSaveAction(TaxConfigPanel owner) {
        super(owner.getContext().getLicense());
        this.owner = owner;
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        putValue(Action.NAME, "Guardar");
        putValue(Action.SHORT_DESCRIPTION, "Guardar los cambios");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    @Override
    protected void perform(ActionEvent evt) {
        owner.saveData();
    }
}
