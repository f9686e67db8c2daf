/*
 * Exports the AnnualSalaryExport panel's data to Excel, and it is built with that panel's license
 * through LicensedAction. initialize sets the label, tooltip and spreadsheet icon and the starting
 * enabled state, then registers the action with the panel. Each later notification from the panel
 * re-reads the controller's readiness, so the action is enabled only while the controller is
 * ready.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ExcelExportAction2 extends LicensedAction implements Observer {
    final AnnualSalaryExport calcPanel;

    ExcelExportAction2(AnnualSalaryExport calcPanel) {
        super(calcPanel.getAppContext().getLicense());
        this.calcPanel = calcPanel;
    }

    @Override
    public void initialize() {
        this.setEnabled(this.isEnabledAfterAction());
        this.calcPanel.registerObserver(this);
        this.putValue(Action.NAME, "Excel");
        this.putValue(Action.SHORT_DESCRIPTION, "Exportar en excel");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/mimetypes/x-office-spreadsheet.png"));
    }

    @Override
    protected void perform(ActionEvent evt) {
        this.calcPanel.exportExcel();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return this.calcPanel.getController().isReady();
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(this.isEnabledAfterAction());
    }
}
