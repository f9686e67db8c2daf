/*
 * Exports the selected period's ISN calculation to a workbook. It is enabled only when licensed
 * and when the owner reports a calculation. That condition is set in initialize and re-evaluated
 * both on Observer updates and when the owner fires "CALCULO_REALIZADO".
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Exports a Workbook with the period records information.
 *
 */
final class ExportarPeriodoAction extends LicensedAction implements Observer {

    final IsnCalculationPanel owner;

    ExportarPeriodoAction(IsnCalculationPanel owner) {
        // The license is taken from the owner's session at construction time.
        super(owner.getSession().getLicense());
        this.owner = owner;
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        // The lambda ignores the event and re-runs the enable check, so the action turns on once a
        // calculation exists without waiting for an observer notification.
        owner.addListener("CALCULO_REALIZADO", event -> setEnabled(isEnabledAfterAction()));
        putValue(Action.NAME, "Exportar Periodo");
        putValue(Action.SHORT_DESCRIPTION, "Exportar a excel el cálculo del periodo seleccionado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/mimetypes/x-office-spreadsheet.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.exportIsnWorkbook();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return(owner.getLicenseHolder().isLicensed() && owner.hasCalculation());
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
