/*
 * Exports the whole year's ISN calculation summary from an IsnCalculationPanel, and it is built
 * with the panel's license through LicensedAction. initialize sets the label, tooltip and
 * spreadsheet icon and the starting enabled state, then registers the action as a panel observer.
 * Every later notification re-reads the controller's readiness, which keeps the action disabled
 * until the controller is ready.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class YearExportAction extends LicensedAction implements Observer {
    final IsnCalculationPanel panel;

    YearExportAction(IsnCalculationPanel panel) {
        super(panel.getAppContext().getLicense());
        this.panel = panel;
    }

    @Override
    public void initialize() {
        this.setEnabled(this.isEnabledAfterAction());
        this.panel.registerObserver(this);
        this.putValue(Action.NAME, "Exportar Año");
        this.putValue(Action.SHORT_DESCRIPTION, "Exportar a excel el cálculo de todos los meses del año");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/mimetypes/x-office-spreadsheet.png"));
    }
    @Override
    protected void perform(ActionEvent e) {
        this.panel.exportYearSummary();
    }
    @Override
    protected boolean isEnabledAfterAction() {
        return this.panel.getController().isReady();
    }
    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(this.isEnabledAfterAction());
    }
}
