/*
 * Action that exports the DIOT panel's rows to the batch upload file. It is enabled only while
 * licensed and while the owner holds at least one row.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Export the information in this form in the batch upload format.
 *
 */
final class CargaBatchAction extends LicensedAction implements Observer {
    
    final DiotReportPanel owner;

    CargaBatchAction(DiotReportPanel owner) {
        // The license is read from the owner's session during construction, so the owner must
        // already have a session when this action is built.
        super(owner.getSession().getLicense());
        this.owner = owner;
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Carga Batch");
        putValue(Action.SHORT_DESCRIPTION, "Exportar en formato para la carga batch");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
        // Besides observer updates, enablement is also re-checked whenever the owner fires
        // "DiotGenerada".
        owner.addListener("DiotGenerada", 
                new ExportOwnerEnabledListener(this));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.exportBatchFile();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Example: licensed with 0 rows gives false, and licensed with 3 rows gives true.
        return(owner.getLicenseHolder().isLicensed() && owner.rows.size()>0);
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
