/*
 * Exports the DIOT calculation of DiotReportPanel2 to an Excel workbook. It is enabled only while
 * licensed and while the owner's providers collection is non-empty. The check runs in initialize,
 * on each Observer update and on every "DiotGenerada" event from the owner.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Executes an export to an excel report with calculation details.
 *
 */
final class ExportarCalculoAction extends LicensedAction implements Observer {
    
    final DiotReportPanel2 owner;

    ExportarCalculoAction(DiotReportPanel2 owner) {
        // The license is read from the owner's session during construction, so that session must
        // exist before this action is created.
        super(owner.getSession().getLicense());
        this.owner = owner;
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Exportar");
        putValue(Action.SHORT_DESCRIPTION, "Exportar a excel el cálculo");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/mimetypes/x-office-spreadsheet.png"));
        owner.addListener("DiotGenerada", new OwnerEnabledListener(this));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.exportExcel();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Example: a licensed panel with no providers yet stays disabled.
        return(owner.getLicenseHolder().isLicensed() && owner.providers.size()>0);
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
