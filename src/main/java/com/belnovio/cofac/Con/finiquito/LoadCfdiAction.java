/*
 * Licensed action that has the owning duplicates panel load an Excel file of CFDIs stamped in
 * another payroll system. Its enabled state mirrors the panel's permissions: it is set during
 * initialize and refreshed on each Observer notification after the action registers with the
 * panel.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class LoadCfdiAction extends LicensedAction implements Observer {

    final PayrollDuplicatesPanel owner;

    LoadCfdiAction(PayrollDuplicatesPanel owner) {
        // set first: the superclass constructor may already call back into this action
        this.owner = owner;
        super(owner.getContext().getLicense());
    }

    @Override
    public void initialize() {
        // Computed before registering, so the action is correct from the start even without any
        // notification.
        this.setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Cargar");
        putValue(Action.SHORT_DESCRIPTION, "Cargar el archivo de excel con CFDI's timbrados en otro sistema de nómina");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.importExcel();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return owner.getPermissions().isAllowed();
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(isEnabledAfterAction());
    }

}
