/*
 * Exports the annual tax panel's calculation to Excel by calling the owner's exportToExcel, with
 * no event passed. It is enabled whenever the owner is licensed, whether or not anything has been
 * calculated. init sets this once, and each Observer update re-applies it.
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
final class ExportarImpuestosAction extends DefaultAction implements Observer {

    final AnnualTaxPanel owner;

    ExportarImpuestosAction(AnnualTaxPanel owner) {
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
        // Nothing here checks for calculated data first, because checkEnabled looks at the license
        // only.
        owner.exportToExcel();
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
