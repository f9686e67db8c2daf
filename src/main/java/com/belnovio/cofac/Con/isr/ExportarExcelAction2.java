/*
 * Export action for the business activity tax panel: on trigger it passes the triggering
 * ActionEvent to the owner's exportExcel. Its only enable condition is the owner's license,
 * applied in init and again on every Observer notification after it registers with the owner.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 *
 * Action to export the information on this form to an Excel file.
 *
 */
final class ExportarExcelAction2 extends DefaultAction implements Observer {

    final BusinessActivityTaxPanel owner;

    ExportarExcelAction2(BusinessActivityTaxPanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Exportar");
        putValue(Action.SHORT_DESCRIPTION, "Exportar a Excel el cálculo de impuestos");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/mimetypes/x-office-spreadsheet.png"));
    }

    protected void doAction(ActionEvent e) {
        // The event is forwarded as is, so the owner receives its source and modifiers.
        owner.exportExcel(e);
    }

    @Override
    protected boolean checkEnabled() {
        return(owner.getLicenseHolder().isLicensed());
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
