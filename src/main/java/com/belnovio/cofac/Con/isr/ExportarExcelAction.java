/*
 * Swing action that asks IncorporacionFiscalPanel to export its tax calculation to Excel. It
 * carries no license and no period, only the panel. The panel supplies both the export itself and
 * the session whose company selection switches the action on or off.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Acción que exporta el cálculo de impuestos a Excel.
 */
final class ExportarExcelAction extends DefaultAction implements Observer {
    final IncorporacionFiscalPanel owner;

    ExportarExcelAction(final IncorporacionFiscalPanel x_) {
        owner = x_;
    }

    /**
     * Must run before the action reflects session changes, because the panel's notifications reach
     * update only after registerObserver here.
     */
    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Exportar");
        putValue(SHORT_DESCRIPTION, "Exportar a Excel el cálculo de impuestos");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/mimetypes/x-office-spreadsheet.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.exportToExcel();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getSession().hasCompanySelected();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Called by the panel's observable on each notification; the argument and source are
        // ignored and the check is simply re-run.
        setEnabled(checkEnabled());
    }

}
