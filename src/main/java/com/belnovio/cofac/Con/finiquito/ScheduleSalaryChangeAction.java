/*
 * Toolbar action that starts scheduling a new salary change on a SalaryChangeReport. It re-checks
 * its enabled state in initialize, on each observer update from the report, and on
 * TABLE_ROW_SELECTION events through ScheduleEnabledListener. Performing it calls the report's
 * scheduleSalaryChange.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ScheduleSalaryChangeAction extends LicensedAction implements Observer {
    final SalaryChangeReport report;

    ScheduleSalaryChangeAction(SalaryChangeReport report) {
        super(report.getLicenseManager().getLicense());
        this.report = report;
    }

    @Override
    protected void initialize() {
        this.setEnabled(this.isEnabledAfterAction());
        this.report.registerObserver(this);
        this.putValue("Name", "Programar");
        this.putValue("ShortDescription", "Agregar/Programar nuevo cambio de salario");
        this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/calendar_add.png"));
        this.report.addListener("TABLE_ROW_SELECTION", new ScheduleEnabledListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Unlike the cancel action, no row selection is needed: a selected company and an existing
        // table are enough, because the employee is picked inside scheduleSalaryChange.
        return this.report.getCompanyContext().isCompanySelected() && this.report.getTable() != null;
    }

    @Override
    protected void perform(ActionEvent event) {
        this.report.scheduleSalaryChange();
    }

    @Override
    public void update(Observable observable, Object arg) {
        this.setEnabled(this.isEnabledAfterAction());
    }
}
